package com.syveto.cardreaderutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The card type decision that the read actions rest on. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilTest {

    private BluetoothUtil util;

    @Before
    public void setUp() throws Exception {
        CordovaHost host = new CordovaHost();
        host.hasBle(true);
        util = new BluetoothUtil(host.activity);
        util.initBLE();
        util.mCardReader.openWithAddress(CardReaderUtilTest.READER);
    }

    private HashMap<String, String> read(String... card) throws Exception {
        CardReaderUtilTest.putCard(card);
        HashMap<String, String> map = new HashMap<>();
        util.readCard(map);
        assertEquals("true", map.get("readFlag"));
        return map;
    }

    @Test
    public void cardTypeIsLkFkOrNotRecognised() throws Exception {
        assertEquals("lk", read().get("cardType"));
        String[] fk = {"df", "3F00 3F01 3F02", "ef.3F02.0012", "00".repeat(16),
                "ef.3F01.0003", "0000000A00000002", "ef.3F01.0004", "00"};
        HashMap<String, String> fkCard = read(fk);
        assertEquals("fk", fkCard.get("cardType"));
        assertEquals("0000000A00000002", fkCard.get("fkData3"));
        assertNotNull(fkCard.get("sjs"));
        // A 3F02 whose file can't be read makes no fk card, and no lk card either.
        fk[3] = "00";
        assertEquals("", read(fk).get("cardType"));
        assertEquals("", read("ef.3F01.0002", null).get("cardType"));
        assertEquals("", read("df", "3F00").get("cardType"));
    }
}
