/*
 * Stand-in for the card reader's SDK (no registry serves it; behind it is a device): bytes to
 * contiguous upper-case hex and back.
 */
package com.decard.x8.ble.lib.util;

public class HexDump {
    public static String toHexString(byte[] array) {
        StringBuilder hex = new StringBuilder();
        for (byte b : array) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] array = new byte[hex.length() / 2];
        for (int i = 0; i < array.length; i++) {
            array[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return array;
    }
}
