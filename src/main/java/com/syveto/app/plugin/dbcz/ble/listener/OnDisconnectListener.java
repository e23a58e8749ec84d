/*
 * Callback that BluetoothControl invokes on the GATT disconnected broadcast, after it drops any
 * partly collected payload.
 */
package com.syveto.app.plugin.dbcz.ble.listener;

/**
 *function 蓝牙断开连接回调
 */

public interface OnDisconnectListener {
    void onDisconnect();
}
