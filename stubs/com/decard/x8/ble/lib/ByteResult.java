/*
 * Stand-in for the card reader's SDK (no registry serves it; behind it is a device): the buffer
 * that a reader call fills with its answer.
 */
package com.decard.x8.ble.lib;

public class ByteResult {
    public byte[] byteArr;
}
