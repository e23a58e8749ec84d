/*
 * Drives the plugin end to end through CordovaHost: each test makes a fresh host with BLE, calls
 * actions as JavaScript would, and plays the user's and the reader's steps. It then checks what
 * JavaScript receives, which toasts show and what the simulated reader prints. Most tests first
 * run connect, which walks through the check, the permission and Bluetooth answers, the scan and
 * the dialog in the order those requests arise. Cards come from example/lk-card.properties,
 * altered by putCard, and keys are queued with CardReader.typeKeys before the action that reads
 * them.
 */
package com.syveto.cardreaderutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.decard.x8.hangzhou.citizencard.CardReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Each job as JavaScript calls it through Cordova, then the rules and error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderUtilTest {
    static final String READER = "00:15:83:00:6A:01";
    /**
     * Authentication data as plus-separated fields; the tests change single fields of it to make
     * the card refuse.
     */
    static final String AUTH = "0000+01+02+1A2B3C4D5E6F7081+0102030405060708+1112131415161718+2122232425262728";
    /**
     * Write data for the lk card; its two %s slots take the purchase amount and the count, as the
     * write test fills them.
     */
    static final String WRITE = "0+0+000012345678901200/02/00000000000012345678/%s/%s/100/50/1000/1/0+AABBCCDD+11223344";
    static final List<String> SUCCESS = List.of("success: success");
    CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        host.hasBle(true);
    }

    /** The sample lk card, with each pair of arguments replacing one of its properties (null drops it). */
    static void putCard(String... replaced) throws Exception {
        Properties card = new Properties();
        try (Reader in = new FileReader("example/lk-card.properties")) {
            card.load(in);
        }
        // Arguments come in name and value pairs; with none, the sample card is used unchanged.
        for (int i = 0; i < replaced.length; i += 2) {
            if (replaced[i + 1] == null) {
                card.remove(replaced[i]);
            } else {
                card.setProperty(replaced[i], replaced[i + 1]);
            }
        }
        // The altered card goes through a temporary file because CardReader.putCard takes a path.
        File file = File.createTempFile("card", ".properties");
        file.deleteOnExit();
        try (Writer out = new FileWriter(file)) {
            card.store(out, null);
        }
        CardReader.putCard(file.getPath());
    }

    /**
     * The order matters: answerPermission answers the last permission request, and answerBluetooth
     * answers the next activity started for a result, and each of these exists only after the step
     * before it.
     */
    private void checkWithBluetoothOn() throws Exception {
        host.exec("ACTION_CHECK", "[]");
        host.answerPermission(true);
        host.answerBluetooth(true);
    }

    private void connect() throws Exception {
        checkWithBluetoothOn();
        host.advertise(READER, "DC-X8");
        host.tapRow(0);
        host.tapButton("连接");
        // Reading the toasts here uses up the connect toast, so a test's own toasts call sees only
        // its own toasts.
        host.toasts();
    }

    private JSONObject readJson() throws Exception {
        // The first result is expected to be a success carrying the card as JSON.
        String result = host.exec("ACTION_READ_CARD_GET_JSON", "[]").get(0);
        return new JSONObject(result.substring("success: ".length()));
    }

    /** What the reader prints while the call runs, then what JavaScript receives. */
    private List<String> onReader(String action, String args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped during the call because the simulated reader prints its actions
        // there; the finally block restores it even when exec throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        List<String> results;
        try {
            results = host.exec(action, args);
        } finally {
            System.setOut(out);
        }
        List<String> lines = new ArrayList<>();
        // Blank lines are dropped, and the reader's lines come before the results JavaScript
        // receives.
        for (String line : printed.toString("UTF-8").split("\\R")) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        lines.addAll(results);
        return lines;
    }

    @Test
    public void checkAsksForLocationThenForBluetoothThenScans() throws Exception {
        // The check answers nothing at once; it continues through the permission and Bluetooth
        // requests.
        assertEquals(List.of(), host.exec("ACTION_CHECK", "[]"));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermission(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(host.activity).peekNextStartedActivityForResult().intent.getAction());
        host.answerBluetooth(true);
        // With Bluetooth on, the check has started an LE scan.
        assertFalse(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanListsNamedReadersForTenSecondsAndConnectsTheTappedOne() throws Exception {
        checkWithBluetoothOn();
        // Ten seconds end the scan the check started, so no scan callback remains.
        host.waitSeconds(10);
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
        host.exec("ACTION_SCAN", "[]");
        // The unnamed device is left out of the dialog; the named one shows as its name and
        // address.
        host.advertise("00:15:83:00:6A:02", null);
        host.advertise(READER, "DC-X8");
        assertEquals(List.of("DC-X8 " + READER), host.dialogRows());
        host.tapRow(0);
        host.tapButton("连接");
        assertEquals(List.of("连接成功"), host.toasts());
        // Connecting closes the dialog.
        assertNull(host.dialogRows());
    }

    @Test
    public void enableBluetoothAsksTheUserAgainAfterARefusal() throws Exception {
        host.exec("ACTION_CHECK", "[]");
        host.answerPermission(true);
        host.answerBluetooth(false);
        // A refusal shows a toast and starts no scan.
        assertEquals(List.of("连接读卡器需要打开蓝牙"), host.toasts());
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
        host.exec("ACTION_ENABLE_BLUETOOTH", "[]");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void locationDeniedStopsTheCheck() throws Exception {
        host.exec("ACTION_CHECK", "[]");
        host.answerPermission(false);
        assertEquals(List.of("获取权限失败"), host.toasts());
        // After a denied check, reader actions answer init error.
        assertEquals(List.of("error: init error"), host.exec("ACTION_DEVICES_BEEP", "[200]"));
    }

    @Test
    public void readCardAnswersSuccessWithACardAndErrorWithout() throws Exception {
        connect();
        // Without a card, the read answers error and shows a toast.
        assertEquals(List.of("error: error"), host.exec("ACTION_READ_CARD", "[]"));
        assertEquals(List.of("无卡"), host.toasts());
        putCard();
        assertEquals(SUCCESS, host.exec("ACTION_READ_CARD", "[]"));
    }

    @Test
    public void readCardAsJsonGivesTheLkCardWithItsMeterCard() throws Exception {
        connect();
        putCard();
        JSONObject card = readJson();
        assertEquals("123456789012", card.getString("khbh"));
        assertEquals("购电卡", card.getString("klx"));
        assertEquals("12345678", card.getString("dbbh-y"));
        // gdl and czcs-y come from the card's first data file, whose sample holds 000004D2, which
        // is 1234 hundredths, and 00000003.
        assertEquals("12.34", card.getString("gdl"));
        assertEquals("3", card.getString("czcs-y"));
        assertEquals("100.00", card.getString("bjdl"));
        assertEquals("50.00", card.getString("tzdl"));
        assertEquals("1000.00", card.getString("tjdl"));
        assertEquals("25.00", card.getString("sydl"));
        assertEquals("300.00", card.getString("ljgdl"));
        assertEquals("275.00", card.getString("ljydl"));
        assertEquals("000012345678", card.getString("dbbh-f"));
        assertEquals("无效", card.getString("dlzt"));
    }

    @Test
    public void readCardAsJsonWithoutMeterCardAndForOtherCards() throws Exception {
        connect();
        // File 2 of all FF, the state the write test also leaves, gives zero remaining, meter
        // number 00000000 and a different dlzt, while the values from file 1 stay the same.
        putCard("ef.3F01.0002", "FF".repeat(38));
        JSONObject card = readJson();
        assertEquals("0", card.getString("sydl"));
        assertEquals("00000000", card.getString("dbbh-f"));
        assertEquals("有效", card.getString("dlzt"));
        assertEquals("12.34", card.getString("gdl"));
        putCard("df", "3F00");
        // A card with only the 3F00 directory gets a plain success with no JSON.
        assertEquals(SUCCESS, host.exec("ACTION_READ_CARD_GET_JSON", "[]"));
    }

    @Test
    public void authenticateSendsTheExternalAuthenticationsOfAMatchingCk1() throws Exception {
        connect();
        putCard();
        host.exec("ACTION_READ_CARD", "[]");
        assertEquals(SUCCESS, host.exec("ACTION_CARD_AUTHENTICATE", "[\"lk\", \"" + AUTH + "\"]"));
    }

    @Test
    public void authenticateFailures() throws Exception {
        connect();
        putCard();
        // Authentication needs a prior read.
        assertEquals(List.of("error: error:请读卡"), host.exec("ACTION_CARD_AUTHENTICATE", "[\"lk\", \"" + AUTH + "\"]"));
        host.exec("ACTION_READ_CARD", "[]");
        // Empty authentication data gets its own error text.
        assertEquals(List.of("error: error:与加密机通讯失败"), host.exec("ACTION_CARD_AUTHENTICATE", "[\"lk\", \"\"]"));
        List<String> refused = List.of("success: error");
        // A changed field makes the card refuse, which reaches JavaScript as a success carrying
        // error rather than as an error.
        assertEquals(refused, host.exec("ACTION_CARD_AUTHENTICATE", "[\"lk\", \"" + AUTH.replace("7081", "7082") + "\"]"));
        assertEquals(refused, host.exec("ACTION_CARD_AUTHENTICATE", "[\"lk\", \"" + AUTH.replace("1718", "1719") + "\"]"));
        // Asking for an fk authentication of the lk card that was read gives an error.
        assertEquals(List.of("error: error"), host.exec("ACTION_CARD_AUTHENTICATE", "[\"fk\", \"" + AUTH + "\"]"));
        // A card that answers the internal authentication with its status word alone.
        putCard("internal", "");
        host.exec("ACTION_READ_CARD", "[]");
        assertEquals(refused, host.exec("ACTION_CARD_AUTHENTICATE", "[\"lk\", \"" + AUTH + "\"]"));
    }

    @Test
    public void writeDataBuildsFile1FromTheWriteDataAndFillsFile2() throws Exception {
        connect();
        putCard();
        host.exec("ACTION_READ_CARD", "[]");
        // Amount 1234.56 is 123456 hundredths, 0x1E240, written as 0001E240 in place of the
        // sample's 000004D2; count 255 becomes 000000FF in place of 00000003.
        assertEquals(SUCCESS, host.exec("ACTION_CARD_WRITE_DATA", "[\"lk\", \"" + String.format(WRITE, "1234.56", "255") + "\"]"));
        JSONObject card = readJson();
        // Amount 1234.56 as hex hundredths, count 255 in hex, then the check code and 16.
        assertEquals("68022900001234567890120002000000000000123456780001E240000000FF000100000000500000100000017A169000",
                card.getString("lkData1"));
        assertEquals("1234.56", card.getString("gdl"));
        assertEquals("255", card.getString("czcs-y"));
        // File 2 is filled with 38 FF bytes; read back, each file carries the 9000 status word at
        // its end.
        assertEquals("FF".repeat(38) + "9000", card.getString("lkData2"));
    }

    @Test
    public void cardSlotStateTellsWhetherACardIsIn() throws Exception {
        connect();
        // The first byte is 00 without a card and 01 with one, followed by 9000.
        assertEquals(List.of("success: 009000"), host.exec("ACTION_DEVICES_CARD_SLOT_STATE", "[]"));
        putCard();
        assertEquals(List.of("success: 019000"), host.exec("ACTION_DEVICES_CARD_SLOT_STATE", "[]"));
    }

    @Test
    public void beepSoundsOnTheReader() throws Exception {
        connect();
        assertEquals(List.of("reader: beep 200 ms", "success: success"), onReader("ACTION_DEVICES_BEEP", "[200]"));
    }

    @Test
    public void clearLcdClearsTheLine() throws Exception {
        connect();
        assertEquals(List.of("reader: LCD line 2 cleared", "success: success"), onReader("ACTION_DEVICES_CLEAR_LCD", "[2]"));
    }

    @Test
    public void promptMessageShowsAPresetOrText() throws Exception {
        connect();
        assertEquals(List.of("reader: LCD line 1 cleared", "reader: LCD shows preset message 3", "success: success"),
                onReader("ACTION_DEVICES_PROMPT_MSG", "[3]"));
        assertEquals(List.of("reader: LCD line 2 cleared", "reader: LCD line 2 at 7: 请插入电卡后按确认", "success: success"),
                onReader("ACTION_DEVICES_PROMPT_MSG", "[2, 9, \"请插入电卡后按确认\"]"));
        // An offset of 0 with 17 characters goes past 16, so the call fails before the reader
        // prints anything.
        assertEquals(List.of("error: 字符串和偏移量总长度超过16个字符"),
                onReader("ACTION_DEVICES_PROMPT_MSG", "[2, 0, \"12345678901234567\"]"));
    }

    @Test
    public void singleKeyValueIsTheKeyTyped() throws Exception {
        connect();
        // Keys are queued before the call, which beeps for 250 ms and then takes them.
        CardReader.typeKeys("5");
        assertEquals(List.of("reader: beep 250 ms", "success: 5"), onReader("ACTION_DEVICES_GET_SINGLE_KEY_VALUE", "[10]"));
        // No key typed before the timeout.
        assertEquals(List.of("reader: beep 250 ms", "error: error"), onReader("ACTION_DEVICES_GET_SINGLE_KEY_VALUE", "[10]"));
    }

    @Test
    public void groupKeyValueIsTheKeysTyped() throws Exception {
        connect();
        CardReader.typeKeys("1234");
        assertEquals(List.of("reader: beep 250 ms", "success: 1234"), onReader("ACTION_DEVICES_GET_GROUP_KEY_VALUE", "[10, 4]"));
    }

    @Test
    public void pwdIsWhatTheReaderGivesForThePinTyped() throws Exception {
        connect();
        CardReader.typeKeys("8888");
        // The PIN typed comes back as the result, with the card number passed beside the timeout.
        assertEquals(List.of("success: 8888"), host.exec("ACTION_DEVICES_GET_PWD", "[10, \"6222020000000000\"]"));
    }

    @Test
    public void powerOnAndOffWorkBeforeAnyRead() throws Exception {
        connect();
        putCard();
        // Power on works without a prior read and answers success with the card's reply after a
        // bar.
        assertEquals(List.of("success: success|3B6D000000867300010203040506070809"), host.exec("ACTION_APDU_CARD_POWERON", "[]"));
        assertEquals(SUCCESS, host.exec("ACTION_APDU_CARD_POWEROFF", "[]"));
        // Each of the two calls shows a toast.
        assertEquals(List.of("操作成功", "操作成功"), host.toasts());
    }

    @Test
    public void readerActionsNeedCheckThenAConnectedReader() throws Exception {
        String[][] calls = {{"ACTION_DEVICES_BEEP", "[200]"}, {"ACTION_DEVICES_CLEAR_LCD", "[1]"},
                {"ACTION_DEVICES_PROMPT_MSG", "[3]"}, {"ACTION_DEVICES_GET_SINGLE_KEY_VALUE", "[10]"},
                {"ACTION_DEVICES_GET_GROUP_KEY_VALUE", "[10, 4]"}, {"ACTION_DEVICES_GET_PWD", "[10, \"0\"]"}};
        // Before a check, each reader action answers init error; after a check but without a
        // connected reader, each answers error.
        for (String[] call : calls) {
            assertEquals(call[0], List.of("error: init error"), host.exec(call[0], call[1]));
        }
        checkWithBluetoothOn();
        for (String[] call : calls) {
            assertEquals(call[0], List.of("error: error"), host.exec(call[0], call[1]));
        }
        assertEquals(List.of("error: error"), host.exec("ACTION_APDU_CARD_POWERON", "[]"));
        assertEquals(List.of("error: error"), host.exec("ACTION_APDU_CARD_POWEROFF", "[]"));
        // An action the plugin doesn't handle answers Invalid action.
        assertEquals(List.of("error: Invalid action"), host.exec("ACTION_GET_CARD_SERIAL_NUMBER", "[]"));
    }
}
