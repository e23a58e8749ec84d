/*
 * Stand-in for the card reader's SDK (no registry serves it; behind it is a device): one Bluetooth
 * reader with a contact CPU card slot, a keypad and an LCD. A run or a test puts a card in with
 * putCard and types keys with typeKeys; the LCD and the buzzer print on standard output.
 * A card is a properties file:
 *   atr             its answer to reset, in hex
 *   df              the DFs it has, of 3F00, 3F01 and 3F02, separated by spaces
 *   ef.DF.EF        the contents of EF EF (such as 0001) under DF DF, in hex
 *   internal        what it answers to INTERNAL AUTHENTICATE, in hex
 *   external.KEY    the data that EXTERNAL AUTHENTICATE with key KEY (its P2, such as 07) accepts
 */
package com.decard.x8.hangzhou.citizencard;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.decard.x8.ble.lib.ByteResult;
import com.decard.x8.ble.lib.util.HexDump;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

public class CardReader {
    /** The SDK's code for a card call with no card in the slot. */
    private static final int NO_CARD = -21;
    /** The SDK's code for a failed operation. */
    private static final int FAILED = -20;
    private static Properties card;
    private static boolean poweredOn;
    private static String currentDf;
    private static final StringBuilder typedKeys = new StringBuilder();
    private boolean opened;

    public CardReader(Context context) {
    }

    /** Puts the card of that file into the slot, or takes the card out when file is null. */
    public static void putCard(String file) throws IOException {
        card = null;
        poweredOn = false;
        if (file != null) {
            Properties loaded = new Properties();
            try (Reader in = new FileReader(file)) {
                loaded.load(in);
            }
            card = loaded;
        }
    }

    /** Keys that the user types on the reader, taken in order by the key calls. */
    public static void typeKeys(String keys) {
        typedKeys.append(keys);
    }

    public int openWithAddress(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return -3;
        }
        opened = true;
        return 0;
    }

    public boolean isOpened() {
        return opened;
    }

    public void close() {
        opened = false;
    }

    public int icCpuCardPowerOn(ByteResult result) {
        if (card == null) {
            return NO_CARD;
        }
        poweredOn = true;
        currentDf = "3F00";
        result.byteArr = HexDump.hexStringToByteArray(card.getProperty("atr"));
        return 0;
    }

    public int icCpuCardPowerOff() {
        if (card == null) {
            return NO_CARD;
        }
        poweredOn = false;
        return 0;
    }

    public int icCpuCardAPDU(byte[] apdu, ByteResult result) {
        result.byteArr = new byte[0];
        String command = HexDump.toHexString(apdu);
        String answer;
        if (command.startsWith("FF70")) {
            // The reader's own slot state: 01 with a card in, 00 without.
            answer = (card == null ? "00" : "01") + "9000";
        } else if (card == null) {
            return NO_CARD;
        } else if (!poweredOn) {
            return FAILED;
        } else {
            answer = cardAnswer(apdu, command);
        }
        result.byteArr = HexDump.hexStringToByteArray(answer);
        return 0;
    }

    /** The card's answer: data, if any, then the status word. */
    private String cardAnswer(byte[] apdu, String command) {
        // READ and UPDATE BINARY name the EF by its short id in P1 (0x80 + id) and the offset in P2.
        String ef = "ef." + currentDf + "." + String.format("%04X", apdu[2] & 0x1F);
        int offset = 2 * (apdu[3] & 0xFF);
        int length = 2 * (apdu[4] & 0xFF);
        String data = command.substring(10);
        String contents = card.getProperty(ef);
        switch (apdu[1]) {
            case (byte) 0xA4:
                if (Arrays.asList(card.getProperty("df", "").split(" ")).contains(data)) {
                    currentDf = data;
                    return "9000";
                }
                return card.getProperty("ef." + currentDf + "." + data) != null ? "9000" : "6A82";
            case (byte) 0xB0:
                if (contents == null) {
                    return "6A82";
                }
                return offset + length > contents.length() ? "6B00" : contents.substring(offset, offset + length) + "9000";
            case (byte) 0xD6:
                if (contents == null) {
                    return "6A82";
                }
                if ((apdu[0] & 0x04) != 0) {
                    // Its last 4 bytes are the MAC, which this card has no key to check.
                    data = data.substring(0, data.length() - 8);
                }
                if (offset + data.length() > contents.length()) {
                    return "6B00";
                }
                card.setProperty(ef, contents.substring(0, offset) + data + contents.substring(offset + data.length()));
                return "9000";
            case (byte) 0x84:
                byte[] challenge = new byte[length / 2];
                new SecureRandom().nextBytes(challenge);
                return HexDump.toHexString(challenge) + "9000";
            case (byte) 0x88:
                String internal = card.getProperty("internal");
                return internal == null ? "6A88" : internal + "9000";
            case (byte) 0x82:
                return data.equals(card.getProperty("external." + String.format("%02X", apdu[3]))) ? "9000" : "6300";
            default:
                return "6D00";
        }
    }

    public int icPassKeyValue(byte timeout, ByteResult result) {
        return takeKeys(1, result);
    }

    public int icGetInputPass(byte timeout, byte length, ByteResult result) {
        return takeKeys(length, result);
    }

    /** This reader has no key to encrypt a PIN with: it answers the typed keys as they are. */
    public int icGetEnPass(byte timeout, byte[] pan, ByteResult result) {
        return takeKeys(typedKeys.length(), result);
    }

    /** Up to count typed keys, or -1, a timeout, when none were typed. */
    private static int takeKeys(int count, ByteResult result) {
        if (typedKeys.length() == 0) {
            return -1;
        }
        count = Math.min(count, typedKeys.length());
        result.byteArr = typedKeys.substring(0, count).getBytes();
        typedKeys.delete(0, count);
        return 0;
    }

    public int icBeep(long milliseconds) {
        System.out.println("reader: beep " + milliseconds + " ms");
        return 0;
    }

    public int icLcdClearScreen(byte line) {
        System.out.println("reader: LCD line " + line + " cleared");
        return 0;
    }

    public int icShowInfo(byte info) {
        System.out.println("reader: LCD shows preset message " + info);
        return 0;
    }

    public int icDispInfo(byte line, byte offset, String text) {
        System.out.println("reader: LCD line " + line + " at " + offset + ": " + text);
        return 0;
    }
}
