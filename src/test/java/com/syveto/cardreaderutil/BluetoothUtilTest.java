/*
 * Tests BluetoothUtil's card reading against the simulated CardReader, using cards built from the
 * sample lk card by CardReaderUtilTest.putCard. Each test gets a fresh host with BLE and a reader
 * opened directly by address, so no scan or dialog is needed. readCard fills a map whose cardType
 * is lk, fk or empty. The data and APDU calls answer on a callback whose messages retrieve
 * collects.
 */
package com.syveto.cardreaderutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** The card type decision that the read actions rest on. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilTest {

    /**
     * Property name and value pairs that turn the sample lk card into an fk card. They add a 3F02
     * directory whose file 0012 holds 16 zero bytes, and set the contents of files 0003 and 0004
     * of 3F01.
     */
    private static final String[] FK = {"df", "3F00 3F01 3F02", "ef.3F02.0012", "00".repeat(16),
            "ef.3F01.0003", "0000000A00000002", "ef.3F01.0004", "00"};
    private CordovaHost host;
    private BluetoothUtil util;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        host.hasBle(true);
        util = new BluetoothUtil(host.activity);
        util.initBLE();
        util.mCardReader.openWithAddress(CardReaderUtilTest.READER);
    }

    private HashMap<String, String> read(String... card) throws Exception {
        CardReaderUtilTest.putCard(card);
        HashMap<String, String> map = new HashMap<>();
        util.readCard(map);
        // readFlag is true even when no type is recognised, so every case in these tests passes
        // this check.
        assertEquals("true", map.get("readFlag"));
        return map;
    }

    @Test
    public void cardTypeIsLkFkOrNotRecognised() throws Exception {
        assertEquals("lk", read().get("cardType"));
        // A copy, because index 3, the contents of the 3F02 file, is changed below while another
        // test reuses FK.
        String[] fk = FK.clone();
        HashMap<String, String> fkCard = read(fk);
        assertEquals("fk", fkCard.get("cardType"));
        assertEquals("0000000A00000002", fkCard.get("fkData3"));
        assertNotNull(fkCard.get("sjs"));
        // A 3F02 whose file can't be read makes no fk card, and no lk card either.
        fk[3] = "00";
        assertEquals("", read(fk).get("cardType"));
        // Dropping file 0002 of 3F01, or leaving only the 3F00 directory, also gives an empty
        // type.
        assertEquals("", read("ef.3F01.0002", null).get("cardType"));
        assertEquals("", read("df", "3F00").get("cardType"));
    }

    @Test
    public void cardDataReachesTheCallbackAFieldAtATime() throws Exception {
        read();
        util.readLKKData(host.callback());
        List<String> lk = host.retrieve();
        // One success message each for sjs, lkwj1Data and lkwj2Data, in that order.
        assertEquals(3, lk.size());
        assertTrue(lk.get(0).startsWith("success: sjs:"));
        assertEquals("success: lkwj1Data:6802290000123456789012000200000000000012345678000004D200000003000100000000500000100000013116", lk.get(1));
        assertEquals("success: lkwj2Data:6802260000250000000003000300000002750000000000000000000000000000123456784616", lk.get(2));
        read(FK);
        util.readFKKData(host.callback());
        List<String> fk = host.retrieve();
        assertEquals(2, fk.size());
        assertEquals("success: fkwj3Data:0000000A00000002", fk.get(1));
        // No readCard follows this card change, yet readLKKData still answers error for a card
        // with only 3F00.
        CardReaderUtilTest.putCard("df", "3F00");
        util.readLKKData(host.callback());
        assertEquals(List.of("error: error"), host.retrieve());
    }

    @Test
    public void withoutAReaderTheRandomNumberIsEmptyAndTheApduExchangeAnswersWhy() throws Exception {
        read();
        util.sendIcCpuCardAPDU("00A40000023F01", host.callback());
        assertEquals(List.of("success: success|9000"), host.retrieve());
        // An odd number of hex digits gives the format error.
        util.sendIcCpuCardAPDU("0B0", host.callback());
        assertEquals(List.of("error: " + BluetoothUtil.HEX_STRING_FORMAT_ERROR), host.retrieve());
        // Once the reader is closed, the random number is empty and APDUs fail with NOT_CONNECT.
        util.mCardReader.close();
        assertEquals("", util.getRandomNumber());
        util.sendIcCpuCardAPDU("0084000008", host.callback());
        assertEquals(List.of("error: " + BluetoothUtil.NOT_CONNECT), host.retrieve());
    }
}
