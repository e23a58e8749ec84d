/*
 * Base class for BLE discovery. init checks that the device supports BLE, gets the adapter,
 * initializes the shared BluetoothLeService and sends every scan hit from the ScanLeImpl singleton
 * to the subclass's onFoundDevices. init must succeed first, because showToast, which startScan
 * calls, uses the activity that init stores.
 */
package com.syveto.app.plugin.dbcz.commonUtil;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.syveto.app.plugin.dbcz.ble.listener.OnScanDeviceListener;
import com.syveto.app.plugin.dbcz.ble.scanle.ScanLeImpl;
import com.syveto.app.plugin.dbcz.ble.service.BluetoothLeService;

/**
 * Ble蓝牙工具类
 */
public abstract class BleBluetoothUtil implements IBluetoothUtil {
    private Activity mActivity;
    private BluetoothAdapter mBluetoothAdapter;

    @Override
    public boolean init(Activity activity) {
        mActivity = activity;
        //判断手机是否支持蓝牙功能
        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast("不支持BLE");
            return false;
        }

        // The adapter is fetched once and reused when init is called again.
        if (mBluetoothAdapter == null) {
            // step1:初始化蓝牙适配器
            final BluetoothManager mBluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (null == mBluetoothAdapter) {
            showToast("不支持BLE");
            return false;
        }

        if (!BluetoothLeService.getInstance().initialize()) {
            showToast("不支持蓝牙设备");
            return false;
        }

        //如果是BLE蓝牙，通过蓝牙服务类扫描回调找到设备
        ScanLeImpl.getInstance().setOnScanDeviceListener(new OnScanDeviceListener() {
            @Override
            public void onScanDevice(BluetoothDevice device, int rssi) {
                BleBluetoothUtil.this.onFoundDevices(device, rssi, null);
            }
        });
        return true;
    }

    @Override
    public boolean isEnabled() {
        // Returns false before init, or when the device has no adapter.
        return mBluetoothAdapter == null ? false : mBluetoothAdapter.isEnabled();
    }

    @Override
    public boolean startScan() {
        showToast("正在寻找蓝牙设备");
        // Always reports true; whether the scan really started is not checked.
        ScanLeImpl.getInstance().scanLeDevice(true, 30);
        return true;
    }

    @Override
    public boolean stopScan() {
        ScanLeImpl.getInstance().stopLeScan();
        return true;
    }

    @Override
    public abstract void onFoundDevices(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * 提示消息
     */
    private void showToast(final String msg) {
        // Posts to the UI thread, so it can be called from any thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
