/*
 * Callback that ScanLeImpl invokes each time stopLeScan runs, whether stopped by hand or by the
 * timeout.
 */
package com.syveto.app.plugin.dbcz.ble.listener;

/**
 *function 停止扫描后的回调
 */

public interface OnStopSelectDeviceListener {
    void onStopSelect();
}
