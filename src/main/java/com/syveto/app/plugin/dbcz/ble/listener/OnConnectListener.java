/*
 * Callback that BluetoothControl invokes with the device address taken from the GATT connected
 * broadcast.
 */
package com.syveto.app.plugin.dbcz.ble.listener;

/**
 *function 蓝牙连接回调
 */

public interface OnConnectListener {
    void onConnect(String address);
}
