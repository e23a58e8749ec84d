/*
 * Callback that BluetoothControl invokes when the START_WRITE_SERVER local broadcast arrives.
 */
package com.syveto.app.plugin.dbcz.ble.listener;

/**
 *function 建立连接后的回调
 */

public interface OnWriteServiceListener {
    void onWriteService();
}
