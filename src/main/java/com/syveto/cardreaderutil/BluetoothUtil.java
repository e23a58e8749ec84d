/*
 * Connects a contact CPU card reader over Bluetooth LE and exposes it to a Cordova plugin. A
 * low-energy scan fills deviceMap, notifyDataChange copies named devices into deviceList, and the
 * selection dialog shows that list through mBlueToothAdapter. Picking an entry sets currentDevice,
 * and the Connect button opens the reader with connect. Card work then goes through the
 * CardReader: power on, identify the card type by selecting files, and read, write or authenticate
 * with hex APDU strings; the same reader also drives the LCD, beeper and keypad. Results go back
 * as strings, as HashMap entries, or through a Cordova CallbackContext. initBLE must succeed
 * first, because isConnected and the card methods use the CardReader it creates, and
 * initBleDeviceDialog must run before showDialog.
 */
package com.syveto.cardreaderutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.decard.x8.ble.lib.ByteResult;
import com.decard.x8.ble.lib.util.HexDump;
import com.decard.x8.hangzhou.citizencard.CardReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class BluetoothUtil {
	/**
	 * Sent as the error message by the callback form of sendIcCpuCardAPDU when the APDU text fails
	 * checkHexString.
	 */
	public static final String HEX_STRING_FORMAT_ERROR = "Hex string format error";
	/**
	 * Sent as the error message by the callback form of sendIcCpuCardAPDU when the reader is not
	 * open.
	 */
	public static final String NOT_CONNECT = "There is no connection to the device";
	
	//蓝牙管理器
    BluetoothManager mBluetoothManager;
    //蓝牙适配器
    BluetoothAdapter mBluetoothAdapter;
    //跳转蓝牙开启权限请求
    public static final int REQUEST_OPEN_BT_CODE = 1;
    //蓝牙设备列表
    ArrayList<BluetoothDevice> deviceList = null;
    //读卡器
    CardReader mCardReader = null ;
    //连接蓝牙设备Dialog
    public Dialog mDialog;
    //当前选中的蓝牙设备
    BluetoothDevice currentDevice ;
    //搜索设备Adapter
    BlueToothAdapter mBlueToothAdapter;
    //扫描结果缓存
    ConcurrentHashMap<String, BluetoothDevice> deviceMap ;
    //蓝牙扫描最长耗时 
    private static final long SCAN_PERIOD = 10000;
    /**
     * Created on the constructing thread; used only to post the delayed scan stop in
     * startScanBleDevice.
     */
    private Handler mHandler;
    Activity activity;
    
    /**
     * Only sets up the device containers and the list adapter; the Bluetooth manager, adapter and
     * CardReader stay null until initBLE succeeds.
     */
    public BluetoothUtil(Activity activity){
    	this.activity = activity;
    	deviceList = new ArrayList<BluetoothDevice>();
		mHandler = new Handler();
		deviceMap = new ConcurrentHashMap<String,BluetoothDevice>() ;
		// The adapter is handed the same deviceList instance, so entries added or replaced in that
		// list show in the dialog once notifyDataSetChanged is called.
		mBlueToothAdapter = new BlueToothAdapter(activity, android.R.layout.select_dialog_singlechoice, deviceList);
    }
    
    public void requestEnableBluetooth(){
    	//请求开启蓝牙
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer goes to the activity's onActivityResult under REQUEST_OPEN_BT_CODE;
        // nothing in this class receives it.
        activity.startActivityForResult(enableBtIntent, REQUEST_OPEN_BT_CODE);
    }
    
    /**
     * Each byte needs two hex characters, so empty or odd-length text is rejected before any
     * character is checked. For example, "0A1" fails on length and "0a1F" passes; a null argument
     * throws on length().
     */
    public boolean checkHexString(String paramtersStr) {
		if (paramtersStr.length() == 0 || paramtersStr.length() % 2 != 0) {
			return false;
		}
		for (int i = 0; i < paramtersStr.length(); i++) {
			char c = paramtersStr.charAt(i);
			boolean b = (c >= '0' && c <= '9') || 
					(c >= 'a' && c <= 'f') ||
					(c >= 'A' && c <= 'F');
			if (!b) {
				return false;
			}
		}
		return true;
	}
    
    //初始化
    public boolean initBLE(){
            // Returns false at the first thing that is missing: the LE feature, the system
            // manager, then the adapter. The manager and adapter are looked up only while their
            // fields are null and are kept across calls.
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {  
                 return false;
            }  
            //获取蓝牙管理器
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {  
                    return false;
                }  
            }  
            //获取蓝牙适配器
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    return false;
                }  
            }
            // Every call that gets this far assigns a new CardReader to the field, including
            // repeat calls.
            mCardReader = new CardReader(activity);

        return true;  
    }
    
    //蓝牙是否打开
    public boolean isEnabled(){
    	// Reports false until initBLE has filled both fields, even when the system radio is on.
    	if(mBluetoothManager == null || mBluetoothAdapter == null) {  
    		return false;
    	}
    	return mBluetoothAdapter.isEnabled();
    }  
    
    //开始扫描设备  
    public boolean scanLeDevice() {  
        if (mBluetoothAdapter == null) {  
            return false;  
        }  
         // The scan keeps running until stopLeDevice is called; startScanBleDevice is the entry
         // point that adds the time limit.
         return mBluetoothAdapter.startLeScan(mLeScanCallback);  
    }  
  
    //停止扫描设备  
    public void stopLeDevice(){  
        if (mBluetoothAdapter != null) {  
        	// Stops the scan by passing the same callback object that started it, so
        	// mLeScanCallback must stay the same instance.
        	mBluetoothAdapter.stopLeScan(mLeScanCallback);  
        }  
    }
    
    
    //读取卡内主要信息（卡序列号、卡种、CPU随机数）
	public void readCard(HashMap<String, String> map) {
		//检查是否连接上蓝牙设备
		if (isConnected()) {
			//CPU卡上电
			ByteResult powerOnByteObject = new ByteResult();// buffer to
															// hold
															// the
															// result
			int returnCode = mCardReader.icCpuCardPowerOn(powerOnByteObject);
			// check whether read the info of the IC card
			if (returnCode == 0) {
				// with the help of the util class 'HexDump' to
				// translate the
				// returned byte array to hex string
				map.put("cardSerialNumber", HexDump.toHexString(powerOnByteObject.byteArr));
				// Stored exactly as sendIcCpuCardAPDU returns it, status word included, or "" if
				// the exchange could not be sent.
				map.put("shortCardSerialNumber", sendIcCpuCardAPDU("00B0900108"));
				// getIcCpuCardType also writes the "rzsj" entry into the same map while it probes.
				map.put("cardType", getIcCpuCardType(map));
				// The type is never null because getIcCpuCardType returns "" when nothing matches;
				// an unrecognised card reads no files here.
				if (map.get("cardType").equals("fk")) {
					readFkData(map);
				} else if (map.get("cardType").equals("lk")) {
					readLkData(map);
				}
				// Set whenever power-on succeeded, whatever the type probe and the file reads that
				// followed returned.
				map.put("readFlag", "true");
			} else{
				checkResult(returnCode);
				// When the reader is not connected, neither branch runs and the map gets no
				// readFlag key at all.
				map.put("readFlag", "false");
			}
		}
    }

	//读取IC上电返回的字符数组并返回
	public String cardPowerOn() {
		// Stays "" when the reader is not open or power-on fails; checkResult then only shows a
		// toast.
		String cardInfo = "";
		if (isConnected()) {
			// CPU卡上电
			ByteResult powerOnByteObject = new ByteResult();// buffer to
															// hold
															// the
															// result
			int returnCode = mCardReader.icCpuCardPowerOn(powerOnByteObject);
			// check whether read the info of the IC card
			if (returnCode == 0) {
				// with the help of the util class 'HexDump' to
				// translate the
				// returned byte array to hex string
				cardInfo = HexDump.toHexString(powerOnByteObject.byteArr);
			} else{
				checkResult(returnCode);
			}
		}
		return cardInfo;
    }

	//获取随机数
	public void getRandomNumber(HashMap<String, String> map) {
		// The reply ends in a four-character status word, which is removed. For example,
		// "1122334455667788" + "9000" stores sjs "1122334455667788". On any other reply, an
		// earlier sjs in the map is left in place.
		String rspRandomData = sendIcCpuCardAPDU("0084000008");
		if (rspRandomData.endsWith("9000")) {
			String sjs = rspRandomData.substring(0, rspRandomData.length() - 4);
			map.put("sjs", sjs);
		}
	}

	//获取随机数并返回
	public String getRandomNumber() {
		String rspRandomData = sendIcCpuCardAPDU("0084000008");
		if (rspRandomData.endsWith("9000")) {
			String sjs = rspRandomData.substring(0, rspRandomData.length() - 4);
			return sjs;
		}
		// "" covers both a failed reply and a reader that is not open.
		return "";
	}

	// 量控CPU卡读卡
	private void readLkData(HashMap<String, String> map) {
		// Selects 3F01 first; the later reads address files under whatever is currently selected.
		// sjs is stored here so that authStep1 can use it.
		if (sendIcCpuCardAPDU("00A40000023F01").equals("9000")) {
			// 获取随机数
			getRandomNumber(map);
			// 读量控卡文件1（选择文件为3F01下的0001文件），存入的是带状态字的完整返回
			String lkwj1DataResult = sendIcCpuCardAPDU("00B081002E");
			// Only the last four characters decide whether the read succeeded.
			if (lkwj1DataResult.substring(lkwj1DataResult.length() - 4).equals("9000")) {
				String lkwj1Data = lkwj1DataResult.substring(0, lkwj1DataResult.length() -
						4);
				System.out.println("lkData1:" + lkwj1Data);
				// Unlike the fkData entries, the value kept here still ends in its status word;
				// only the log line uses the stripped data.
				map.put("lkData1", lkwj1DataResult);
			}
			// 读量控卡文件2（选择文件 为3F01下的0002文件）
			String lkwj2DataResult = sendIcCpuCardAPDU("00B0820026");
			if (lkwj2DataResult.substring(lkwj2DataResult.length() - 4).equals("9000")) {
				String lkwj2Data = lkwj2DataResult.substring(0, lkwj2DataResult.length() -
						4);
				System.out.println("lkData2:" + lkwj2Data);
				map.put("lkData2", lkwj2DataResult);
			}
		}
	}

	// 写量控卡文件1
	public boolean writeLkData1(String dataSrc, String mac) {
		// The command is the fixed header followed directly by dataSrc and mac. If the joined text
		// is not even-length hex, sendIcCpuCardAPDU returns "" and this returns false. Success
		// requires a reply of exactly "9000", with no data before it.
		String rspWriteData = sendIcCpuCardAPDU("04D6810032" + dataSrc + mac);
		System.out.println("写量控卡文件1返回=====" + rspWriteData);
		if (rspWriteData.equals("9000")) {
			return true;
		} else {
			return false;
		}
	}

	// 写量控卡文件2
	public boolean writeLkData2(String dataSrc, String mac) {
		// Same rules as writeLkData1, with a different header for the second file.
		String rspWriteData = sendIcCpuCardAPDU("04D682002A" + dataSrc + mac);
		System.out.println("写量控卡文件2返回=====" + rspWriteData);
		if (rspWriteData.equals("9000")) {
			return true;
		} else {
			return false;
		}
	}
	
	//IC卡密钥认证 返回认证成功或者失败
	public boolean authLkCard(String authData, HashMap<String, String> map, CallbackContext callbackContext) {
		// An error callback is sent only by the three input checks. After them, the result is just
		// the returned boolean, and the caller reports it. An authData that does not start with
		// "0000" is passed back unchanged as the error text.
		if (authData == null || authData.equals("")) {
			callbackContext.error("error:与加密机通讯失败");
			return false;
		} else if (map == null) {
			callbackContext.error("error:请读卡");
			return false;
		} else if (!authData.startsWith("0000")) {
			callbackContext.error(authData);
			return false;
		} else {
			boolean status = false;
			// The split uses '+' with limit -1, so trailing empty fields are kept and positions
			// stay fixed. Fields 3 to 6 are read, so at least seven fields are expected, as in
			// "0000+a+b+<CK1>+<d4>+<d5>+<d6>".
			String addtionData[] = authData.split("\\+", -1);
			if (isConnected()) {
				if (authStep1(map)) {
					// Field 3 must match the CK1 value that authStep1 has just stored in the map.
					// The three commands that follow run in order, and the first reply other than
					// "9000" ends the chain with false.
					if (addtionData[3].equals(map.get("CK1"))) {
						String result1 = sendIcCpuCardAPDU("0082000708" + addtionData[4]);
						if (result1.equals("9000")) {
							String result2 = sendIcCpuCardAPDU("0082000808" + addtionData[5]);
							if (result2.equals("9000")) {
								String result3 = sendIcCpuCardAPDU("0082000608" + addtionData[6]);
								if (result3.equals("9000")) {
									status = true;
								}
							}
						}
					}
				}
				return status;
			} else {
				return false;
			}
		}
	}

	//密钥认证第一步
	private boolean authStep1(HashMap<String, String> map) {
		// Reselects 3F01, then appends the map's sjs to the command. readCard or
		// getRandomNumber(map) must have stored sjs first; if it is missing, the text becomes
		// "0088000408null", fails the hex check, comes back "", and the method returns false.
		if (isConnected()) {
			String response = sendIcCpuCardAPDU("00A40000023F01");
			if (response.equals("9000")) {
				String result1 = sendIcCpuCardAPDU("0088000408"
						+ map.get("sjs"));
				System.out.println("Step1:0088000408" + map.get("sjs") + 
						"==>>" + result1);
				// "CK1" is stored only when data precedes the "9000" status word. A bare "6108" or
				// "9000" still counts as success but leaves "CK1" unset, so the caller's comparison
				// with "CK1" fails.
				if (result1.length() > 4 && 
						result1.substring(result1.length() - 4).equals("9000")) {
					map.put("CK1", result1.substring(0, result1.length() - 4));
					return true;
				} else if (result1.equals("6108") || result1.equals("9000")) {
					return true;
				}
			}
		}
		return false;
	}
	
	// 发卡卡CPU卡读卡
	public void readFkData(HashMap<String, String> map) {
		if (sendIcCpuCardAPDU("00A40000023F01").equals("9000")) {
			// 获取随机数
			getRandomNumber(map);
			// 读发卡卡文件1（选择文件为3F01下的0001文件）
			String fkwj1Data = sendIcCpuCardAPDU("00B0810070");
			System.out.println("fk卡文件1数据:" + fkwj1Data);
			// Each file's check is independent, so a failed read skips only that file's key.
			if (fkwj1Data.substring(fkwj1Data.length() - 4).equals("9000")) {
				fkwj1Data = fkwj1Data.substring(0, fkwj1Data.length() -
						4);
				map.put("fkData1", fkwj1Data);
			}
			// 发卡卡文件2（选择文件 为3F01下的0002文件）
			String fkwj2Data = sendIcCpuCardAPDU("00B0820047");
			System.out.println("fk卡文件2数据:" + fkwj2Data);
			if (fkwj2Data.substring(fkwj2Data.length() - 4).equals("9000")) {
				fkwj2Data = fkwj2Data.substring(0, fkwj2Data.length() -
						4);
				map.put("fkData2", fkwj2Data);
			}
			// 发卡卡文件3（选择文件 为3F01下的0003文件）
			String fkwj3Data = sendIcCpuCardAPDU("00B0830008");
			System.out.println("fk卡文件3数据:" + fkwj3Data);
			if (fkwj3Data.substring(fkwj3Data.length() - 4).equals("9000")) {
				fkwj3Data = fkwj3Data.substring(0, fkwj3Data.length() -
						4);
				map.put("fkData3", fkwj3Data);
			}
			// 发卡卡文件4（选择文件 为3F01下的0004文件）
			String fkwj4Data = sendIcCpuCardAPDU("00B0840080");
			System.out.println("fk卡文件4数据:" + fkwj4Data);
			if (fkwj4Data.substring(fkwj4Data.length() - 4).equals("9000")) {
				fkwj4Data = fkwj4Data.substring(0, fkwj4Data.length() -
						4);
				map.put("fkData4", fkwj4Data);
			}
		}
	}
	
	//接触式CPU卡上电
	public void icCpuCardPowerOn(CallbackContext callbackContext) {
		//检查是否连接上蓝牙设备
		if (isConnected() ) {
			// A failed power-on is still delivered through success, as the string "error", so the
			// caller must inspect the text. checkResult then shows a toast for both outcomes,
			// including "操作成功" for 0.
			ByteResult powerOnByteObject = new ByteResult();//buffer to hold the result
			int returnCode = mCardReader.icCpuCardPowerOn(powerOnByteObject);
			//check whether read the info of the IC card
			if (returnCode == 0 ) {
				//with the help of the util class 'HexDump' to translate the 
				//returned byte array to hex string
				callbackContext.success("success" + "|" + HexDump.toHexString(powerOnByteObject.byteArr));
			}else{
				callbackContext.success("error");
			}
			checkResult(returnCode);
		}else{
			callbackContext.error("error");
		}
	}
	
	//判断接触式CPU卡上电是否成功，返回boolean
	public boolean icCpuCardPowerOn() {
		//检查是否连接上蓝牙设备
		if (isConnected() ) {
			ByteResult powerOnByteObject = new ByteResult();//buffer to hold the result
			int returnCode = mCardReader.icCpuCardPowerOn(powerOnByteObject);
			//check whether read the info of the IC card
			if (returnCode == 0 ) {
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	//接触式CPU卡下电
	public void icCpuCardPowerOff(CallbackContext callbackContext) {
		//检查是否连接上蓝牙设备
		if (isConnected() ) {
			// Reports through success with "success" or "error", like power-on; only a closed
			// reader goes to the error channel.
			int returnCode = mCardReader.icCpuCardPowerOff();
			if (returnCode == 0 ) {
				callbackContext.success("success");
			}else{
				callbackContext.success("error");
			}
			checkResult(returnCode);
		}else{
			callbackContext.error("error");
		}
	}
	
	//设备发声
	public void deviceBeep(int duration, CallbackContext callbackContext) {
		//检查是否连接上蓝牙设备
		if (isConnected() ) {
			// The reader's return value is not read, so success is sent whenever the reader is
			// open.
			mCardReader.icBeep(duration);
			
			callbackContext.success("success");
		}else{
			callbackContext.error("error");
		}
	}
	
	//设备LCD清屏
	public void clearLCD(int line, CallbackContext callbackContext) {
		//检查是否连接上蓝牙设备
		if (isConnected()) {
			byte ch = -1;
			switch (line) {
			case 0:
				ch = 0;
				break;
			case 1:
				ch = 1;
				break;
			case 2:
				ch = 2;
				break;
			case 3:
				ch = 3;
				break;
			}
			mCardReader.icLcdClearScreen(ch);
			callbackContext.success("success");
		}else{
			callbackContext.error("error");
		}
	}
	
	//设备LCD按标志显示预置信息
	public void showInfoByFlag(int info, CallbackContext callbackContext) {
		//检查是否连接上蓝牙设备
		if (isConnected()) {
			if(info > 9) info = 9;
			if(info < 1) info = 1;
			
			//清屏后使用ICShowInfo显示预置信息
			mCardReader.icLcdClearScreen((byte) 1);
			mCardReader.icShowInfo((byte) info);
			callbackContext.success("success");
		}else{
			callbackContext.error("error");
		}
	}
	
	//设备LCD指定行显示
	public void showInfo(int line, int index, String value, CallbackContext callbackContext) {
		//检查是否连接上蓝牙设备
		if (isConnected()) {
			// The index is capped before the length check. For example, index 10 becomes 7, and a
			// 10-character value then gives 17, which is over 16 and is refused. A null value
			// throws here.
			if(index > 7) index = 7;
			if((value.length())+index > 16){
				callbackContext.error("字符串和偏移量总长度超过16个字符");
				return;
			}
			
			//LCD显示信息 使用ICDispInfo显示指定行   
			mCardReader.icLcdClearScreen((byte) line);
			mCardReader.icDispInfo((byte) line, (byte) index, value);
			callbackContext.success("success");
		}else{
			callbackContext.error("error");
		}
	}
	
	//获取密码密文
	public void getPWD(int waitTime, String pan, CallbackContext callbackContext) {
		//检查是否连接上蓝牙设备
		if (isConnected()) {
			ByteResult pwByteObject = new ByteResult();//buffer to hold the result
			// waitTime is cast to a byte, so values above 127 wrap negative (200 becomes -56). The
			// pan bytes and the returned bytes both use the platform default charset.
			int returnCode = mCardReader.icGetEnPass((byte) waitTime, pan.getBytes(), pwByteObject);
			if (returnCode == 0 ) {
				callbackContext.success(new String(pwByteObject.byteArr));
			}else{
				callbackContext.error("error");
			}
		}else{
			callbackContext.error("error");
		}
	}
	
	//获取键盘单键值
	public void getSingleKeyValue(int time, CallbackContext callbackContext) {
		// Capped so the cast to byte keeps the value; negative values are not changed. The beep
		// only happens when the reader is open.
		if(time > 127) time = 127;
		
		//检查是否连接上蓝牙设备
		if (isConnected()) {
			mCardReader.icBeep(250);
			ByteResult pwByteObject = new ByteResult();//buffer to hold the result
			int returnCode = mCardReader.icPassKeyValue((byte) time, pwByteObject);
			if (returnCode == 0 ) {
				String passNumber = new String(pwByteObject.byteArr);
				callbackContext.success(passNumber);
			}else{
				callbackContext.error("error");
			}
		}else{
			callbackContext.error("error");
		}
	}
	
	//获取键盘组合键值
	public void getGroupKeyValue(int timeout, int len, CallbackContext callbackContext) {
		// Both values are capped at 127 before the byte casts. The beep on the next line runs
		// before the connection check.
		if(timeout > 127) timeout = 127;
		if(len > 127) len = 127;
		
		mCardReader.icBeep(250);
		//检查是否连接上蓝牙设备
		if (isConnected()) {
			ByteResult pwByteObject = new ByteResult();//buffer to hold the result
			int returnCode = mCardReader.icGetInputPass((byte) timeout, (byte) len, pwByteObject);
			if (returnCode == 0 ) {
				String passNumber = new String(pwByteObject.byteArr);
				callbackContext.success(passNumber);
			}else{
				callbackContext.error("error");
			}
		}else{
			callbackContext.error("error");
		}
	}

	//接触式CPU卡APDU指令交换(带回调)
	public void sendIcCpuCardAPDU(String apdu, CallbackContext callbackContext) {
		//检查输入参数是否为16进制的字符串
		if(!checkHexString(apdu)){
			showToast("输入参数不是合法的16进制字符串");
			callbackContext.error(HEX_STRING_FORMAT_ERROR);
			return;
		}
		//检查是否连接上蓝牙设备
		if (isConnected() ) {
			ByteResult apduByteObject =  new ByteResult();//buffer to hold the result
            //发送APDU指令，成功返回0
			int returnCode = mCardReader.icCpuCardAPDU(HexDump.hexStringToByteArray(apdu), apduByteObject);
            //判断发送是否成功
            if (returnCode == 0) { 
            	callbackContext.success("success" + "|" + HexDump.toHexString(apduByteObject.byteArr));
            }else{
            	// A failure from the reader goes through success as "error"; only bad hex and a
            	// closed reader use the error channel.
            	callbackContext.success("error");
            }
            checkResult(returnCode);
		}else{
			callbackContext.error(NOT_CONNECT);
		}
	}
	
	//接触式CPU卡APDU指令交换（返回字符串）
	public String sendIcCpuCardAPDU(String apdu) {
		//检查输入参数是否为16进制的字符串
		if(!checkHexString(apdu)){
			// Returns "" both for bad hex and for a closed reader, so callers cannot tell the two
			// apart by the result.
			showToast("输入参数不是合法的16进制字符串");
			return "";
		}
		//检查是否连接上蓝牙设备
		if (isConnected() ) {
			ByteResult apduByteObject =  new ByteResult();//buffer to hold the result
            //发送APDU指令，返回码不检查
			mCardReader.icCpuCardAPDU(HexDump.hexStringToByteArray(apdu), apduByteObject);
            return HexDump.toHexString(apduByteObject.byteArr);
		}
		return "";
	}
	
	//检查当前接触式CPU卡类型：
    //fk：发卡卡 lk：量控卡  空串：不能识别
	public String getIcCpuCardType(HashMap<String, String> map) {
		// Selects files to probe the card. If 3F02 selects, its file is read (the reply is stored
		// as "rzsj" whatever it was), and 3F00, 3F01 and 0001 to 0004 must all select for "fk". If
		// 3F02 does not select, 3F00, 3F01, 0001 and 0002 must select for "lk". Because &&
		// short-circuits, probing stops at the first failed select. A card that selects 3F02 but
		// fails later checks returns "" without trying the lk path.
		if (sendIcCpuCardAPDU("00A40000023F02").equals("9000")) {
			String cardInfo = sendIcCpuCardAPDU("04B0920010");
			map.put("rzsj", cardInfo);
			if (cardInfo.substring(cardInfo.length() - 4).equals("9000")) {
				if (sendIcCpuCardAPDU("00A40000023F00").equals("9000")
						&& sendIcCpuCardAPDU("00A40000023F01").equals("9000")
						&& sendIcCpuCardAPDU("00A40000020001").equals("9000")
						&& sendIcCpuCardAPDU("00A40000020002").equals("9000")
						&& sendIcCpuCardAPDU("00A40000020003").equals("9000")
						&& sendIcCpuCardAPDU("00A40000020004").equals("9000")) {
					return "fk";
				}
			}
		} else if (sendIcCpuCardAPDU("00A40000023F00").equals("9000")
				&& sendIcCpuCardAPDU("00A40000023F01").equals("9000")
				&& sendIcCpuCardAPDU("00A40000020001").equals("9000")
				&& sendIcCpuCardAPDU("00A40000020002").equals("9000")) {
			return "lk";
		}
		return "";
	}
	
	//检查当前接触式CPU卡类型（带回调）
	public void getIcCpuCardType(CallbackContext callbackContext) {
		// Uses the same probe order as the map form, but answers "success|FKK" or "success|LKK"
		// and stores nothing.
		if (sendIcCpuCardAPDU("00A40000023F02").equals("9000")) {
			String cardInfo = sendIcCpuCardAPDU("04B0920010");
			if (cardInfo.substring(cardInfo.length() - 4).equals("9000")) {
				if (sendIcCpuCardAPDU("00A40000023F00").equals("9000")
						&& sendIcCpuCardAPDU("00A40000023F01").equals("9000")
						&& sendIcCpuCardAPDU("00A40000020001").equals("9000")
						&& sendIcCpuCardAPDU("00A40000020002").equals("9000")
						&& sendIcCpuCardAPDU("00A40000020003").equals("9000")
						&& sendIcCpuCardAPDU("00A40000020004").equals("9000")) {
					callbackContext.success("success|" + "FKK");
					return;
				}
			}
		} else if (sendIcCpuCardAPDU("00A40000023F00").equals("9000")
				&& sendIcCpuCardAPDU("00A40000023F01").equals("9000")
				&& sendIcCpuCardAPDU("00A40000020001").equals("9000")
				&& sendIcCpuCardAPDU("00A40000020002").equals("9000")) {
			callbackContext.success("success|" + "LKK");
			return;
		}
		callbackContext.error("error|不能正确识别卡片");
	}

	//读取并解析接触式CPU量控卡数据
	public void readLKKData(CallbackContext callbackContext) {
		// Sends several results on one callback: successKeep for the random number and file 1,
		// then a final success for file 2, which is the result that closes the callback.
		if (sendIcCpuCardAPDU("00A40000023F01").equals("9000")) {
			String sjs = sendIcCpuCardAPDU("0084000008");
			if (sjs.substring(sjs.length() - 4).equals("9000")) {
				sjs = sjs.substring(0, sjs.length() - 4);
				// Each field goes out as its own labelled result, and the callback stays open for the
				// next; the last file closes it.
				successKeep(callbackContext, "sjs:" + sjs);
				Log.e("TAG", "sjs:" + sjs);
			}
			// 读量控卡文件1
			String lkwj1Data = sendIcCpuCardAPDU("00B081002E");
			if (lkwj1Data.substring(lkwj1Data.length() - 4).equals("9000")) {
				lkwj1Data = lkwj1Data.substring(0, lkwj1Data.length() - 4);
				successKeep(callbackContext, "lkwj1Data:" + lkwj1Data);
				Log.e("TAG", "lkwj1Data:" + lkwj1Data);
				// Offsets count hex characters, two per byte. For example, 6..24 is 18 characters,
				// so 9 bytes starting at byte 3; file 1 must be at least 88 characters long for
				// these logs.
				Log.e("TAG", "户号:" + lkwj1Data.substring(6, 24));
				Log.e("TAG", "IC卡类型:" + lkwj1Data.substring(24, 26));
				Log.e("TAG", "电表表号:" + lkwj1Data.substring(26, 46));
				Log.e("TAG", "购电量:" + lkwj1Data.substring(46, 54));
				Log.e("TAG", "购电次数:" + lkwj1Data.substring(54, 62));
				Log.e("TAG", "报警电量1:" + lkwj1Data.substring(62, 70));
				Log.e("TAG", "报警电量2:" + lkwj1Data.substring(70, 78));
				Log.e("TAG", "囤积电量:" + lkwj1Data.substring(78, 86));
				Log.e("TAG", "卡序号:" + lkwj1Data.substring(86, 88));
			}
			// 读量控卡文件2
			String lkwj2Data = sendIcCpuCardAPDU("00B0820026");
			if (lkwj2Data.substring(lkwj2Data.length() - 4).equals("9000")) {
				lkwj2Data = lkwj2Data.substring(0, lkwj2Data.length() - 4);
				callbackContext.success("lkwj2Data:" + lkwj2Data);
				Log.e("TAG", "lkwj2Data:" + lkwj2Data);
			}
		}else{
			callbackContext.error("error");
		}
	}

	//读取并解析接触式CPU发卡卡数据
	public void readFKKData(CallbackContext callbackContext) {
		// Same pattern as readLKKData over four files; the final success comes from file 4, and
		// the parse helpers only write to the log.
		if (sendIcCpuCardAPDU("00A40000023F01").equals("9000")) {
			String sjs = sendIcCpuCardAPDU("0084000008");
			if (sjs.substring(sjs.length() - 4).equals("9000")) {
				sjs = sjs.substring(0, sjs.length() - 4);
				successKeep(callbackContext, "sjs:" + sjs);
				Log.e("TAG", "sjs:" + sjs);
			}
			String fkwj1Data = sendIcCpuCardAPDU("00B0810070");
			if (fkwj1Data.substring(fkwj1Data.length() - 4).equals("9000")) {
				fkwj1Data = fkwj1Data.substring(0, fkwj1Data.length() - 4);
				successKeep(callbackContext, "fkwj1Data:" + fkwj1Data);
				Log.e("TAG", "fkwj1Data:" + fkwj1Data);
				parseDataFkData1(fkwj1Data);
			}
			
			String fkwj2Data = sendIcCpuCardAPDU("00B0820047");
			if (fkwj2Data.substring(fkwj2Data.length() - 4).equals("9000")) {
				fkwj2Data = fkwj2Data.substring(0, fkwj2Data.length() - 4);
				successKeep(callbackContext, "fkwj2Data:" + fkwj2Data);
				Log.e("TAG", "fkwj2Data:" + fkwj2Data);
				parseDataFkData2(fkwj2Data);
			}
			String fkwj3Data = sendIcCpuCardAPDU("00B0830008");
			if (fkwj3Data.substring(fkwj3Data.length() - 4).equals("9000")) {
				fkwj3Data = fkwj3Data.substring(0, fkwj3Data.length() - 4);
				successKeep(callbackContext, "fkwj3Data:" + fkwj3Data);
				Log.e("TAG", "fkwj3Data:" + fkwj3Data);
				parseDataFkData3(fkwj3Data);
			}
			String fkwj4Data = sendIcCpuCardAPDU("00B0840080");
			if (fkwj4Data.substring(fkwj4Data.length() - 4).equals("9000")) {
				fkwj4Data = fkwj4Data.substring(0, fkwj4Data.length() - 4);
				callbackContext.success("fkwj4Data:" + fkwj4Data);
				Log.e("TAG", "fkwj4Data:" + fkwj4Data);
				parseDataFkData4(fkwj4Data);
			}
		}else{
			callbackContext.error("error");
		}
	}

	//发送一个结果，回调保持打开
	private void successKeep(CallbackContext callbackContext, String message) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		// With keepCallback set, Cordova leaves the callback open so that later results from the
		// same read still reach the caller.
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	//解析发卡卡文件1数据
	private void parseDataFkData1(String data) {
		// Offsets are in hex characters: 6..8 is one byte, and 74..86 and 208..220 are six bytes
		// each, so the data must be at least 220 characters.
		String cardType = data.substring(6, 8);
		String yhbh = data.substring(74, 86);
		String dbbh = data.substring(208, 220);

		Log.e("TAG", "IC卡类型:" + cardType);
		Log.e("TAG", "用户编号:" + yhbh);
		Log.e("TAG", "电表编号:" + dbbh);
	}

	//解析发卡卡文件2数据
	private void parseDataFkData2(String data) {
		// An empty string or one made only of '0' characters logs "未插表".
		if (data.matches("^0*$")) {
			Log.e("TAG", "未插表");
		} else {
			Log.e("TAG", "已插表");
		}
	}

	//解析发卡卡文件3数据
	private void parseDataFkData3(String data) {
		// The first 8 hex characters, then the next 8, so at least 16 characters are required.
		String syje = data.substring(0, 8);
		String gdcs = data.substring(8, 16);

		// The first 8 hex characters are hundredths, formatted with two decimals by
		// Utils.getMoneyFormHex. A result of 1234 prints as "12.34".
		String ss = Utils.getMoneyFormHex(syje);
		Log.e("TAG", "剩余金额:" + ss);
		Log.e("TAG", "购电次数:" + Utils.parseHexToDec(gdcs));
	}

	private void parseDataFkData4(String data) {}
	
	
	//初始化连接蓝牙设备 Dialog
	public void initBleDeviceDialog() {
		// The dialog is built later on the UI thread, so mDialog stays null until this runnable
		// has run; showDialog must not be reached before then.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDialog = new AlertDialog.Builder(activity).setTitle("请选择读卡器")
						.setSingleChoiceItems(mBlueToothAdapter, -1, new
								DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							int which) {
								//停止扫描
								stopLeDevice();
								//设置当前选中设备
								currentDevice = deviceList.get(which);
							}
						}).setPositiveButton("连接", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int arg1) {
								//停止扫描
								stopLeDevice();
								// With nothing selected, the Connect button does nothing and the
								// dialog stays open.
								if (currentDevice != null) {
									connect(currentDevice.getAddress());
									d.dismiss();
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								stopLeDevice();
								d.dismiss();
							}
						}).create();
				// Loads any devices found before the dialog was built.
				notifyDataChange();
				mDialog.setCanceledOnTouchOutside(false);
			}

		});
	}
	
	
	//显示蓝牙连接dialog
	public void showDialog() {
		// The guard stops each new scan result from showing the dialog again while it is open; the
		// scan callback calls this on the UI thread.
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	//开始扫描蓝牙设备，超时后自动停止
	public void startScanBleDevice() {
		// Each call posts its own stop, so a second call made within SCAN_PERIOD can be cut short
		// by the first call's timer.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				stopLeDevice();
			}
		}, SCAN_PERIOD);
		this.scanLeDevice();
	}
	
	//连接蓝牙设备
	public void connect(String address) {
		System.out.println("connect1"+address);
		stopLeDevice();
		// A connection is attempted only when currentDevice is set, but the address that is opened
		// is the argument.
		if (currentDevice != null) {
			int i = mCardReader.openWithAddress(address);
			switch (i) {
				case 0:
					showToast("连接成功");
					break;
				case -8:
					showToast("发起寻找服务请求失败");
					break;
				case -7:
					showToast("发起连接请求失败");
					break;
				case -6:
					showToast("无法根据地址获取蓝牙设备");
					break;
				case -5:
					showToast("蓝牙未开启");
					break;
				case -4:
					showToast("初始化错误");
					break;
				case -3:
					showToast("蓝牙地址无效");
					break;
				case -2:
					showToast("连接超时");
					break;
				// Return codes not listed above, such as -1 or any positive value, all show the
				// generic failure message.
				default:
					showToast("连接失败");
			}
		}
	}
	
		   
	private LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Keyed by address, so repeated reports of the same device replace one entry. The list
			// refresh and the dialog are posted to the UI thread because the adapter and the
			// dialog are UI objects.
			deviceMap.put(device.getAddress(), device);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataChange();
					// 发现新的设备就显示出来
					showDialog();
				}
			});
		}
	}; 
		
		//返回值处理
	private void checkResult(int returnCode) {
		// Codes not listed here show no toast.
		switch (returnCode) {
		case 0:
			showToast("操作成功");
			break;
		case -1:
			showToast("指令超时");
			break;
		case -2:
			showToast("参数错误");
			break;
		case -20:
			showToast("操作失败");
			break;
		case -21:
			showToast("无卡");
			break;
		}
	}
	
	//判断是否连接上设备
	public boolean isConnected(){
		// Shows a toast on every false result. mCardReader must already exist, so initBLE has to
		// have succeeded first.
		if (!mCardReader.isOpened()) {
			showToast("未连接设备");
			return false;
		}
		return true;
	}
	
	//断开连接
	public void disconnect(){
		if(mCardReader!=null){
			mCardReader.close();
		}
	}
	
	//刷新设备列表
	public void notifyDataChange(){
		if(deviceMap!=null&&mBlueToothAdapter!=null&&deviceList!=null){
			
			// Copies the keys to an array first, so that scan results added meanwhile to the
			// concurrent map do not disturb this pass.
			String[] deviceArray = deviceMap.keySet().toArray(new String[0]);
			
			for (String deviceAddress : deviceArray) {
				String deviceName = deviceMap.get(deviceAddress).getName();
				String address = deviceMap.get(deviceAddress).getAddress();
				BluetoothDevice mDevice = deviceMap.get(deviceAddress);
				// Devices with no name are never listed, although they stay in deviceMap.
				if(deviceName != null){
					if(address != null&&mDevice!= null){
						int index = findBluetoothDevice(address, deviceList);
						if(index < 0){
							deviceList.add(mDevice);
						}else{
							
							// A device already in the list is replaced in place, so list positions
							// stay stable and a selected index still points to the same address.
							deviceList.set(index, mDevice);
						}
					}
				}
			}
			mBlueToothAdapter.notifyDataSetChanged();
		}
	}
	   
	/**
	 * A linear search that returns the first index with the same address, or -1 if there is none.
	 */
	public int findBluetoothDevice(String address, ArrayList<BluetoothDevice> deviceList) {
		int index = -1;
		for (int i = 0; i < deviceList.size(); i++) {
			
			BluetoothDevice device = deviceList.get(i);
			if(device.getAddress().equals(address)){ 
				
				index = i;
				break;
			}
		}
		return index;
	}
	
	//显示提示
	private void showToast(String msg){
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}
}
