/*
 * Sends hex-encoded data frames over BLE through the shared BluetoothLeService, and keeps session
 * state (connection flag, address, current meter id, lock bytes and a reply Handler) in one
 * process-wide instance. Read requests and single write requests build one packet with makePacket
 * and send it at once. writeData instead cuts a long hex string into 34-character frames built
 * with makePacket1 and sends only the first one itself. Each later frame, or a resend, is
 * triggered by result() when the BluetoothControl given to setBluetoothControl reports back.
 * count, strings, data and commond carry that chunking state between calls, so a second writeData
 * before the first finishes overwrites it.
 */
package com.syveto.app.plugin.dbcz.ble.utils;

import android.os.Handler;
import android.util.Log;

import com.syveto.app.plugin.dbcz.ble.manager.BluetoothControl;
import com.syveto.app.plugin.dbcz.ble.service.BluetoothLeService;

public class BluetoothControlUtil implements BluetoothControl.OnSendResultListener {
    /**
     * Action names and extra keys kept as string constants; this class itself reads none of them.
     */
    public static final String ACTION_ADCONNECT = "ADCONNECT";
    public static final String ACTION_CONNECT = "CONNECT";
    public static final String ACTION_DISCONNECT = "DISCONNECT";
    public static final String ACTION_LOCK_BEGIN = "LockBegin";
    public static final String ACTION_UNLOCK_BEGIN = "UnLockBegin";
    public static final String ACTION_UPDATE_KEY_BEGIN = "UpdateKeyBegin";
    public static final String ACTION_READ_ID_BEGIN = "ReadIdBegin";
    public static final String LOCK_ID = "LockId";
    public static final String ZONE_KEY = "ZoneKey";
    public static final String ZONE_ID = "ZoneId";

    public static final String ADDRESS = "ADDRESS";

    public static final int SYJE = 102;
    public static final int ZYDL = 101;


    public static final String ACTION_WRITE_ID_BEGIN = "WriteIdBegin";
    public static final String LID = "Lid";
    public static final String LOCK_SAFE = "LockSafe";
    public static final int DY = 103;
    public static final int DL = 104;
    public static final int GL = 105;
    public static final int GDCS = 106;
    public static final int SYYD = 107;
    public static final int BYYD = 108;
    public static final int J = 109;
    public static final int F = 110;
    public static final int P = 111;
    public static final int G = 112;

    /**
     * 读取电表
     */
    public static final int READ_AMMETERING = 113;
    /**
     * 读端信息返回
     */
    public static final int READ_AMMETER_RESULT = 114;
    /**
     * A plain flag that callers set and read; nothing in this class changes it.
     */
    private boolean connectState = false;
    private String currentAddress;

    protected BluetoothControlUtil() {
    }


    private BluetoothControl mBluetoothControl;

    public void setCurrentAmmeter(String currentAmmeter) {
        this.currentAmmeter = currentAmmeter;
    }

    public String getCurrentAmmeter() {
        return currentAmmeter;
    }

    /**
     * Holds a fixed twelve-digit string until setCurrentAmmeter replaces it.
     */
    private String currentAmmeter = "834128040018";

    public boolean getConnectState() {
        return connectState;
    }

    public void setConnectState(boolean connectState) {
        this.connectState = connectState;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(String currentAddress) {
        this.currentAddress = currentAddress;
    }

    private static volatile BluetoothControlUtil bluetoothControlUtil = null;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads that both saw null from
     * each creating one.
     */
    public static BluetoothControlUtil getInstance() {
        if (bluetoothControlUtil == null) {
            synchronized (BluetoothControlUtil.class) {
                if (bluetoothControlUtil == null) {
                    bluetoothControlUtil = new BluetoothControlUtil();
                }
            }
        }
        return bluetoothControlUtil;
    }

    /**
     * Stored and returned by reference, not copied, so a caller that changes the array changes the
     * held value.
     */
    private byte[] lock_id;
    private byte[] lock_safe;

    public byte[] getLock_id() {
        return lock_id;
    }

    public void setLock_id(byte[] lock_id) {
        this.lock_id = lock_id;
    }

    public byte[] getLock_safe() {
        return lock_safe;
    }

    public void setLock_safe(byte[] lock_safe) {
        this.lock_safe = lock_safe;
    }


    /**
     * Registers this instance as the send-result listener, so result() is only called after this
     * has run; a null argument throws on the listener call.
     */
    public void setBluetoothControl(BluetoothControl bluetoothControl) {
        mBluetoothControl = bluetoothControl;
        mBluetoothControl.setOnSendResultListener(this);
    }

    public Handler getmHandler() {
        return mHandler;
    }

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Stored for other code to fetch through getmHandler; this class never posts to it.
     */
    private Handler mHandler;

    /**
     * 开始读取电表
     */
    public void readAmmeterData(byte[] bytes, Handler handler) {
        setmHandler(handler);
        // The header byte is fixed at 0x3A here, while writeAmmeterData lets the caller pick it.
        byte[] packet = mDataProcessUtil.makePacket((byte) 0x3A, bytes);
        BluetoothLeService.getInstance().writeRXCharacteristic(packet);
    }

    /**
     * 开始写入电表
     */
    public void writeAmmeterData(byte head, byte[] bytes, Handler handler) {
        setmHandler(handler);
        byte[] packet = mDataProcessUtil.makePacket(head, bytes);
        BluetoothLeService.getInstance().writeRXCharacteristic(packet);
    }

    private DataProcessUtil mDataProcessUtil = DataProcessUtil.getInstance();
    private byte commond;
    private String strings;
    private String data;

    public void writeData(String string, Handler handler) {
        setmHandler(handler);
        // Up to 34 hex characters (17 bytes) go as one frame with header 0xC0, and an odd length
        // gets a leading 0 so the hex pairs line up, e.g. "ABC" becomes "0ABC". Longer input is
        // kept in data and only its first frame is sent; result() sends the rest. An empty string
        // matches neither branch, so the strings and commond left by an earlier call are sent.
        if (string.length() <= 34 && string.length() > 0) {//一次发送的情况
            strings = string;
            if (strings.length() % 2 == 1) {
                strings = "0" + strings;
            }
            commond = (byte) 0xC0;
        } else if (string.length() > 34) {
            data = string;
            count = 0;
            //要截取的索引
            strings = string.substring(count * 17 * 2, (count + 1) * 17 * 2);
            commond = (byte) 0x80;
        }
        // Conversion or send exceptions are printed and swallowed, and the caller gets no sign
        // that the frame was not sent.
        try {
            writeAmmeterData(commond, DataProcessUtil.getInstance().hexStr2Bytes(strings));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String TAG = getClass().getSimpleName();

    /**
     * 判断发送的strings还是否要递归调用
     */
    private int count = 0;

    /**
     * Private overload used only for chunked writes; it builds the packet with makePacket1, not
     * the makePacket used by the public methods.
     */
    private void writeAmmeterData(byte head, byte[] bytes) {
        byte[] packet = mDataProcessUtil.makePacket1(head, bytes);
        BluetoothLeService.getInstance().writeRXCharacteristic(packet);
    }

    /**
     * If isSuccess is false, the same frame is sent again. If isSuccess is true and isEnd is false,
     * the next frame is sent. If both are true, the write is finished. For 80 characters:
     * 0-33 go with 0x80, 34-67 with 0x01, then 68-79 with 0x42, and count returns to 0.
     */
    @Override
    public void result(boolean isSuccess, boolean isEnd) {
        Log.e("TAG", "result: result = " + isSuccess);
        Log.e("TAG", "result: end = " + isEnd);
        if (isSuccess) {
            if (!isEnd) {
                //计数++，发送分包的命令
                count++;
                // For 35 characters the first frame took 0 to 33 with 0x80. Here count is 1 and 35
                // - 34 = 1 remains, so the last frame is the single character at index 34, padded
                // to two digits, and it is sent with 0x41.
                if ((data.length() - count * 34) <= 34 && (data.length() - count * 34) > 0) {//这里是where是否传完了
                    strings = data.substring(count * 17 * 2, data.length());
                    if (strings.length() % 2 == 1) {
                        strings = "0" + strings;
                    }
                    commond = (byte) (0x40 + count);
                    // Resetting count here lets the next writeData start from zero, while strings
                    // and commond still hold this last frame in case a failure asks for it again.
                    count = 0;
                } else if ((data.length() - count * 34) > 34) {
                    strings = data.substring(count * 17 * 2, (count + 1) * 17 * 2);
                    // Middle frames carry their own index as the header: 0x01, 0x02 and so on.
                    commond = (byte) (0x00 + count);
                }
                writeAmmeterData(commond, DataProcessUtil.getInstance().hexStr2Bytes(strings));
            } else {
                Log.e(TAG, "发送成功");
            }
        } else {
            writeAmmeterData(commond, DataProcessUtil.getInstance().hexStr2Bytes(strings));
        }
    }


}
