/*
 * Checks under Robolectric the Utils conversions between hex, decimal and money strings, the
 * fixed-width number format, the check code and the map-to-JSON writer, each by fixed inputs and
 * expected outputs.
 */
package com.syveto.cardreaderutil;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The hex, money and check-code helpers that reading and writing cards rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void hexAndDecimal() {
        assertEquals(1234, Utils.parseHexToDec("04d2"));
        // FFFFFFFF fits only in a long, so the expected result is 4294967295, not -1.
        assertEquals(0xFFFFFFFFL, Utils.parseHexToDec("FFFFFFFF"));
        assertEquals(-1, Utils.parseHexToDec(""));
        assertEquals("ff", Utils.parseDecToHex("255"));
        // A decimal with a fraction is not converted and gives an empty string.
        assertEquals("", Utils.parseDecToHex("12.5"));
    }

    @Test
    public void formatNumberPadsOrCutsEachPart() {
        assertEquals("00000012", Utils.formatNumber("00000000", "12"));
        // A value longer than the pattern keeps its last digits: 12345 in three places gives 345.
        assertEquals("345", Utils.formatNumber("000", "12345"));
        assertEquals("012.50", Utils.formatNumber("000.00", "12.5"));
        // With no fraction places in the pattern, the fraction is dropped, not rounded.
        assertEquals("12", Utils.formatNumber("00", "12.99"));
    }

    @Test
    public void money() {
        // Amounts become cents in eight hex digits: 12.34 is 1234 cents, which is 0x4D2.
        assertEquals("000004d2", Utils.parseFloatToHex("12.34"));
        assertEquals("00fffffd", Utils.parseFloatToHex("167772.13"));
        assertEquals("12.34", Utils.getMoneyFormHex("000004D2"));
        assertEquals("12.34", Utils.getMoneyFormDec("00001234"));
    }

    @Test
    public void checkCodeSumsAllButTheLastByteAndKeepsTheLowByte() {
        assertEquals("03", Utils.getCheckCode("0102FF"));
        // FF is the last byte and is left out; 0xFF + 0x02 = 0x101, whose low byte is 01.
        assertEquals("01", Utils.getCheckCode("FF0200"));
    }

    @Test
    public void mapToJsonWritesNullAsEmpty() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("khmc", null);
        assertEquals("", new JSONObject(Utils.mapToJson(map)).getString("khmc"));
    }
}
