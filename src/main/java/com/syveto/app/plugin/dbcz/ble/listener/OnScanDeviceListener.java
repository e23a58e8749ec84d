/*
 * Callback that receives each device and its signal strength reported during a BLE scan.
 */
package com.syveto.app.plugin.dbcz.ble.listener;

import android.bluetooth.BluetoothDevice;

/**
 *function 扫描到蓝牙设备后的回调
 */

public interface OnScanDeviceListener {
    void onScanDevice(BluetoothDevice device, int rssi);
}
