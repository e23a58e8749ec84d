/*
 * Base class for classic Bluetooth discovery. init checks the feature flag and caches the
 * BluetoothManager and adapter. startScan registers a receiver for ACTION_FOUND broadcasts and
 * starts adapter discovery, and each device found goes to the subclass's onFoundDevices with rssi
 * fixed at -100 and no scan record. stopScan unregisters the receiver and cancels discovery. init
 * should return true before scanning, since startScan and stopScan return false while the adapter
 * is null and the receiver is registered on the stored activity.
 */
package com.syveto.app.plugin.dbcz.commonUtil;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

public abstract class ClassicBluetoothUtil implements IBluetoothUtil {
    private String TAG = "ClassicBluetoothUtil";
    private Activity activity;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    @Override
    public boolean init(Activity activity) {
        this.activity = activity;
        // 判断手机是否支持蓝牙功能
        if (!this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            // Only logs, so the user sees no message when Bluetooth is missing.
            Log.e(TAG, "不支持蓝牙");
            return false;
        }
        // 获取BluetoothAdapter(蓝牙适配器)
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) this.activity
                    .getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (mBluetoothManager == null) {
            return false;
        }

        // The adapter is cached, so repeated init calls reuse it.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (null == mBluetoothAdapter) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isEnabled() {
        return mBluetoothAdapter == null ? false : mBluetoothAdapter.isEnabled();
    }

    @Override
    public boolean startScan() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        showToast("正在寻找蓝牙设备");
        // The receiver is registered before discovery starts so that early ACTION_FOUND broadcasts
        // are not missed.
        registerBluetoothReceiver();
        // Returns the adapter's own answer on whether discovery started.
        return mBluetoothAdapter.startDiscovery();
    }

    @Override
    public boolean stopScan() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        unregisterBluetoothReceiver();
        return mBluetoothAdapter.cancelDiscovery();
    }

    @Override
    public abstract void onFoundDevices(BluetoothDevice device, int rssi, byte[] scanRecord);


    /**
     * Reuses the receiver object already held, if there is one, instead of making a new one.
     */
    public void registerBluetoothReceiver() {
        // 监听蓝牙状态的 BroadcastReceiver
        if (mReceiver == null) {
            mReceiver = new BlueToothStateReceiver();
        }
        IntentFilter bluetoothFilter = new IntentFilter();
        // 发现远程设备
        bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
        activity.registerReceiver(mReceiver, bluetoothFilter);
    }

    public void unregisterBluetoothReceiver() {
        // Any exception, such as for a receiver that is not registered, is swallowed, so stopScan
        // can be called at any time; mReceiver stays set when that happens.
        try {
            activity.unregisterReceiver(mReceiver);
            mReceiver = null;
        } catch (Exception e) {
        }
    }

    /**
     * An inner, non-static class, so onReceive can call the outer instance's onFoundDevices.
     */
    class BlueToothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                // 发现了新设备，获得设备信息实例 BluetoothDevice
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, device.getAddress());
                // The RSSI extra of the broadcast is not read, so a fixed -100 is passed on.
                onFoundDevices(device, -100, null);
            }
        }
    }

    private BlueToothStateReceiver mReceiver;

    /**
     * 提示消息
     */
    private void showToast(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
