/*
 * Contract for the BLE and classic scanners: init with an activity, check the enabled state, start
 * or stop scanning, and receive devices through onFoundDevices.
 */
package com.syveto.app.plugin.dbcz.commonUtil;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

public interface IBluetoothUtil {
    boolean init(Activity activity);

    boolean isEnabled();

    boolean startScan();

    boolean stopScan();

    void onFoundDevices(BluetoothDevice device, int rssi, byte[] scanRecord);
}
