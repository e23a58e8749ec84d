/*
 * Listens for local broadcasts from the BLE service and turns them into listener calls and parsed
 * frames. Connect and disconnect events reach their listeners, and service discovery turns on TX
 * notifications. Incoming 0x4B frames are decoded from bit flags in byte 1 into
 * OnSendResultListener results. Incoming 0x4A frames are acknowledged at once, and their payloads
 * are appended to the data field until a frame sets the 0x40 bit. The whole payload is then posted
 * as READ_RESULT to BluetoothControlUtil's handler. Callers pair registerLocalBroadcast with
 * unregisterLocalBroadcast, and listeners that are null are skipped.
 */
package com.syveto.app.plugin.dbcz.ble.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syveto.app.plugin.dbcz.ble.listener.OnConnectListener;
import com.syveto.app.plugin.dbcz.ble.listener.OnDisconnectListener;
import com.syveto.app.plugin.dbcz.ble.listener.OnWriteServiceListener;
import com.syveto.app.plugin.dbcz.ble.service.BluetoothLeService;
import com.syveto.app.plugin.dbcz.ble.utils.BluetoothControlUtil;
import com.syveto.app.plugin.dbcz.ble.utils.DataProcessUtil;

/**
 * function:控制蓝牙类
 */

public class BluetoothControl {
    private static final String TAG = "BluetoothControl";

    private DataProcessUtil mDataProcessUtil;
    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnWriteServiceListener mOnWriteServiceListener;
    private OnSendResultListener mOnSendResultListener;
    private BluetoothControlUtil mBluetoothControlUtil;
    /**
     * isSuccess is true when bit 0x10 of byte 1 is clear, and isEnd is true when bit 0x40 is set.
     */
    public interface OnSendResultListener {
        void result(boolean isSuccess,boolean isEnd);
    }

    /**
     * Extra key under which the connected broadcast carries the device address.
     */
    public static final String CURRENT_ADDRESS = "current_address";
    /**
     * Used as Message.what when a complete 0x4A payload is handed to BluetoothControlUtil's
     * handler.
     */
    public static final int READ_RESULT = 110;
    public static final int CONFIRM_RESULT = 111;
    /**
     * Collects payloads across 0x4A frames until one carries the 0x40 end bit; it is kept between
     * broadcasts, and dropped when the connection is lost.
     */
    private byte[] data;

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        mOnConnectListener = onConnectListener;
    }

    public void setOnDisconnectListener(OnDisconnectListener onDisconnectListener) {
        mOnDisconnectListener = onDisconnectListener;
    }

    public void setOnWriteServiceListener(OnWriteServiceListener onWriteServiceListener) {
        mOnWriteServiceListener = onWriteServiceListener;
    }

    /**
     * Only fetches the shared helpers; the receiver stays inactive until registerLocalBroadcast is
     * called.
     */
    public BluetoothControl() {
        mDataProcessUtil = DataProcessUtil.getInstance();
        mBluetoothControlUtil = BluetoothControlUtil.getInstance();
    }

    public void registerLocalBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(localBroadcastReceiver, getLocalIntentFilter());
    }

    /**
     * onReceive compares against these same action strings, so a new action must be added in both
     * places.
     */
    private static IntentFilter getLocalIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.xyw.action.START_WRITE_SERVER");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * function:蓝牙数据接收
     */
    private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
                // The address is stored in BluetoothControlUtil before the listener runs, so the
                // listener is called after the store is done.
                BluetoothControlUtil.getInstance().setCurrentAddress(intent.getStringExtra(CURRENT_ADDRESS));
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnect(intent.getStringExtra(CURRENT_ADDRESS));
                }
            } else if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                Log.e(TAG, "onReceive: 失去连接");
                // Dropping the partial payload keeps bytes from a lost connection from being
                // prepended to the first frame of the next one.
                data = null;

                if (mOnDisconnectListener != null) {
                    mOnDisconnectListener.onDisconnect();
                }
            } else if (action.equals("com.xyw.action.START_WRITE_SERVER")) {
                Log.e(TAG, "onReceive: 建立连接");
                if (mOnWriteServiceListener != null) {
                    mOnWriteServiceListener.onWriteService();
                }
            } else if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
                BluetoothLeService.getInstance().enableTXNotification();//开启TX通知
            } else if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
                byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                // Both frame branches read txValue[1], so frames shorter than two bytes are
                // ignored.
                if (txValue == null || txValue.length < 2) {
                    return;
                }
                Log.e(TAG, "onReceive: " + mDataProcessUtil.bytes2HexString(txValue));
                if (txValue[0] == 0x4B) {//写结果反馈，4B: 75的16进制
                    // For example, byte 1 equal to 0x70 gives 0x20 here, so the result is
                    // reported; 0x40 is set, so isEnd is true, and 0x10 is set, so isSuccess is
                    // false. If bit 0x20 is clear, no listener is called.
                    byte[] fx = {(byte) (txValue[1] & 0x20)};

                    if (fx[0] == 0x20) {//指令为上送，0x20: 32的16进制

                        boolean endState = false;
                        if ((byte) (txValue[1] & 0x40) == 0x40) {//0x40:64的16进制
                            endState = true;
                        }
                        byte[] st = {(byte) (txValue[1] & 0x10)};
                        if (st[0]==0x00){//下位机接收到命令后成功的状态

                            if (mOnSendResultListener != null) {
                                mOnSendResultListener.result(true,endState);
                            }
                        }
                        else if (st[0]==0x10 )//0x10:16的16进制
                        //下位机接收到命令后失败的状态
                            if (mOnSendResultListener != null) {
                                mOnSendResultListener.result(false,endState);
                            }
                    }
                }

                // This is a separate if, not an else branch, but byte 0 cannot match both values,
                // so at most one branch runs.
                if (txValue[0] == 0x4A) {//是发过来的，4A:74的16进制
                    // The acknowledgement echoes only bit 0x20 of the incoming byte 1. It is sent
                    // before the length check, so malformed frames are acknowledged too.
                    byte[] value = {0x4B, (byte) (txValue[1] & 0x20), 0};//0x4B:75的16进制
                    BluetoothLeService.getInstance().writeRXCharacteristic(value);

                    // Byte 2 is the payload length and must fit in the bytes after the 3-byte
                    // header. Bytes of 0x80 and above are negative in Java and are rejected. For
                    // example, for {0x4A, 0x60, 2, a, b}, 2 ≤ 5 − 3, so the frame passes.
                    if (txValue.length < 3 || txValue[2] < 0 || txValue[2] > txValue.length - 3) {
                        return;
                    }
                    byte[] buffer = new byte[txValue[2]];
                    byte[] bufferData = new byte[0];
                    if (data!=null){
                        bufferData=data;
                    }
                    // A fresh array is allocated for each frame, holding the old bytes followed by
                    // the new ones, so an array already posted is never changed.
                    data = new byte[bufferData.length + buffer.length];
                    for (int i = 0; i < buffer.length; i++) {
                        buffer[i] = txValue[i + 3];
                    }
                    System.arraycopy(bufferData, 0, data, 0, bufferData.length);
                    System.arraycopy(buffer, 0, data, bufferData.length, buffer.length);
                    // In the example, 0x60 & 0x40 is 0x40, so the collected bytes are sent, and
                    // data is cleared so the next message starts empty.
                    if ((byte) (txValue[1] & 0x40) == 0x40) {
                        Message msg = Message.obtain();
                        msg.what = READ_RESULT;
                        msg.obj = data;
                        BluetoothControlUtil.getInstance().getmHandler().sendMessage(msg);
                        data = null;
                    }

                }

            }
        }
    };

    public void setOnSendResultListener(OnSendResultListener onSendResultListener) {
        mOnSendResultListener = onSendResultListener;
    }

    /**
     * Stops all callbacks from this object, including the pending payload delivery.
     */
    public void unregisterLocalBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localBroadcastReceiver);
    }

}
