/*
 * Singleton that runs BLE scans on the adapter obtained from BluetoothLeService. Each scan result
 * goes to OnScanDeviceListener. scanLeDevice(true) schedules stopScanRunable on a Handler and then
 * starts scanning, so the scan ends by itself after the delay. scanLeDevice(false) stops the scan
 * and cancels the timer. Every stop goes through stopLeScan, which notifies
 * OnStopSelectDeviceListener.
 */
package com.syveto.app.plugin.dbcz.ble.scanle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.syveto.app.plugin.dbcz.ble.listener.OnScanDeviceListener;
import com.syveto.app.plugin.dbcz.ble.listener.OnStopSelectDeviceListener;
import com.syveto.app.plugin.dbcz.ble.service.BluetoothLeService;

/**
 *function 扫描蓝牙设备
 */

public class ScanLeImpl implements ScanLe {
    private Handler mHandler;
    private OnScanDeviceListener mOnScanDeviceListener;
    private static volatile ScanLeImpl mScanLe;
    private OnStopSelectDeviceListener mOnStopSelectDeviceListener;

    public void setOnStopSelectDeviceListener(OnStopSelectDeviceListener onStopSelectDeviceListener) {

        mOnStopSelectDeviceListener = onStopSelectDeviceListener;
    }

    public void setOnScanDeviceListener(OnScanDeviceListener onScanDeviceListener) {
        mOnScanDeviceListener = onScanDeviceListener;
    }

    /**
     * Double-checked locking on the volatile field ensures that concurrent first calls create only
     * one instance.
     */
    public static ScanLeImpl getInstance() {
        if (mScanLe == null) {
            synchronized (ScanLeImpl.class) {
                if (mScanLe == null) {
                    mScanLe = new ScanLeImpl();
                }
            }
        }
        return mScanLe;
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so the first getInstance call must
     * come from a thread that has a Looper.
     */
    protected ScanLeImpl() {
        mHandler = new Handler();
    }


    /**
     * The default scan window is 30000 ms, or 30 seconds.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(stopScanRunable, 30000);
            startLeScan();
        } else {
            stopLeScan();
            mHandler.removeCallbacks(stopScanRunable);
        }
    }

    /**
     * time is in seconds; for example, time = 10 posts the stop after 10000 ms.
     */
    public void scanLeDevice(final boolean enable, int time) {
        if (enable) {
            mHandler.postDelayed(stopScanRunable, time * 1000);
            startLeScan();
        } else {
            stopLeScan();
            mHandler.removeCallbacks(stopScanRunable);
        }
    }

    @Override
    public void startLeScan() {
        BluetoothLeService.getInstance().getBluetoothAdapter().startLeScan(mLeScanCallback);
    }

    @Override
    public void stopLeScan() {
        // The pending timer is removed here only when a stop listener is set. scanLeDevice(false)
        // removes it anyway, so a manual stop cancels the timer either way.
        BluetoothLeService.getInstance().getBluetoothAdapter().stopLeScan(mLeScanCallback);
        if (mOnStopSelectDeviceListener != null) {
            mHandler.removeCallbacks(stopScanRunable);
            mOnStopSelectDeviceListener.onStopSelect();
        }
    }

    /**
     * When it fires, it goes through stopLeScan, so the stop listener sees timeouts as well as
     * manual stops.
     */
    private Runnable stopScanRunable = new Runnable() {

        @Override
        public void run() {
            stopLeScan();
        }
    };
    /**
     * The same callback instance is passed to both startLeScan and stopLeScan, which is how the
     * adapter knows which scan to stop.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new
            BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[]
                        bytes) {
                    // The scan record bytes are not forwarded; the listener gets only the device
                    // and its rssi.
                    if (mOnScanDeviceListener != null) {
                        mOnScanDeviceListener.onScanDevice(bluetoothDevice, rssi);
                    }
                }
            };

}
