/*
 * A Cordova plugin that links JavaScript calls to a Bluetooth card reader. execute matches the
 * action name and passes the work to a BluetoothUtil instance, which ACTION_CHECK or ACTION_SCAN
 * must create first; replies go through the CallbackContext stored in a field. On Android 6 and
 * later, ACTION_CHECK first asks for coarse location, and the permission and Bluetooth-enable
 * results come back through onRequestPermissionResult and onActivityResult, which resume setup or
 * start a scan. Card reads fill a shared dataMap that later actions parse into named fields, and
 * the helpers build "!@!"-separated messages, post them over HTTP, and use the reply to
 * authenticate or write the card.
 */
package com.syveto.cardreaderutil;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.decard.x8.hangzhou.citizencard.CardReader;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CardReaderUtil extends CordovaPlugin {
    /**
     * Passed to cordova.requestPermission in checkBluetooth and matched in
     * onRequestPermissionResult, which then calls checkBluetooth again.
     */
    private static final int REQUESTCODE_COARSE_LOCATION = 2;//位置权限请求码
    private static final String PERMISSION_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Passed to startActivityForResult when asking the user to turn Bluetooth on; onActivityResult
     * matches it before reacting to the result code.
     */
    public static final int REQUEST_OPEN_BT_CODE = 1;//开启蓝牙请求码
    /**
     * Assigned in checkBluetooth only when initBLE reports low energy support.
     */
    private CardReader mCardReader;
    /**
     * Created lazily by checkBluetooth or scanDevices. Many actions dereference it without a null
     * check, so ACTION_CHECK or ACTION_SCAN has to run before them; only the device display, beep
     * and key actions test for null and reply "init error".
     */
    private BluetoothUtil bluetoothUtil;

    private static final String ACTION_CHECK = "ACTION_CHECK";
    private static final String ACTION_READ_CARD = "ACTION_READ_CARD";
    private static final String ACTION_READ_CARD_GET_JSON = "ACTION_READ_CARD_GET_JSON";
    private static final String ACTION_CARD_AUTHENTICATE = "ACTION_CARD_AUTHENTICATE";
    private static final String ACTION_CARD_WRITE_DATA = "ACTION_CARD_WRITE_DATA";
    private static final String ACTION_SCAN = "ACTION_SCAN";
    private static final String ACTION_ENABLE_BLUETOOTH = "ACTION_ENABLE_BLUETOOTH";

    private static final String ACTION_DEVICES_BEEP = "ACTION_DEVICES_BEEP";
    private static final String ACTION_DEVICES_CLEAR_LCD = "ACTION_DEVICES_CLEAR_LCD";
    private static final String ACTION_DEVICES_PROMPT_MSG = "ACTION_DEVICES_PROMPT_MSG";
    private static final String ACTION_DEVICES_CARD_SLOT_STATE = "ACTION_DEVICES_CARD_SLOT_STATE";
    private static final String ACTION_DEVICES_GET_SINGLE_KEY_VALUE = "ACTION_DEVICES_GET_SINGLE_KEY_VALUE";
    private static final String ACTION_DEVICES_GET_GROUP_KEY_VALUE = "ACTION_DEVICES_GET_GROUP_KEY_VALUE";
    private static final String ACTION_DEVICES_GET_PWD = "ACTION_DEVICES_GET_PWD";
    private static final String ACTION_DEVICES_GET_KEYBOARDING = "ACTION_DEVICES_GET_KEYBOARDING";

    private static final String ACTION_GET_CARD_SERIAL_NUMBER = "ACTION_GET_CARD_SERIAL_NUMBER";
    //APDU协议相关指令
    private static final String ACTION_APDU = "ACTION_APDU_CARD_POWERON";
    private static final String ACTION_APDU_CARD_POWERON = "ACTION_APDU_CARD_POWERON";
    private static final String ACTION_APDU_CARD_POWEROFF = "ACTION_APDU_CARD_POWEROFF";
    /**
     * Joins the fields of outgoing messages and splits the server reply. String.split treats it as
     * a regex, but it contains no metacharacters, so it matches literally.
     */
    private String _SPLIT = "!@!";
    /**
     * Shared between a read and the actions that follow it. The read actions create it lazily and
     * clear it before each read, and power on or off clears it. BluetoothUtil.readCard fills keys
     * such as readFlag, cardType, lkData1 and lkData2, which the parsing code and the send helpers
     * read back.
     */
    private HashMap<String, String> dataMap;
    /**
     * Compared with each entry of grantResults in onRequestPermissionResult.
     */
    private int PERMISSION_DENIED_ERROR = PackageManager.PERMISSION_DENIED;
    /**
     * Replaced on every execute call, so asynchronous replies (permission results, HTTP listeners)
     * answer whichever call came last.
     */
    CallbackContext callbackContext;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch so that checkBluetooth, re-entered from the permission callback,
        // and the HTTP listeners can still reach a callback.
        this.callbackContext = callbackContext;

        // The action names differ, so exactly one of these independent if blocks runs for a given
        // action.
        if (action.equals(ACTION_CHECK)) {
            checkBluetooth(callbackContext);
        }

        // Only asks for Bluetooth when it is off; this branch sends no reply to the callback.
        if (action.equals(ACTION_ENABLE_BLUETOOTH)) {
            if (!bluetoothUtil.isEnabled()) {
                bluetoothUtil.requestEnableBluetooth();
            }
        }

        // readCard fills dataMap; success needs readFlag to be exactly "true". A missing flag
        // counts as failure.
        if (action.equals(ACTION_READ_CARD)) {
            if (dataMap == null) {
                dataMap = new HashMap<>();
            }
            dataMap.clear();
            bluetoothUtil.readCard(dataMap);
            String falg = dataMap.get("readFlag");
            if (falg != null && falg.equals("true")) {
                callbackContext.success("success");
            } else {
                callbackContext.error("error");
            }
        }

        // Same read as ACTION_READ_CARD, then for "lk" cards decodes the hex strings by character
        // offset (two characters per byte) into named keys and returns the map as JSON.
        if (action.equals(ACTION_READ_CARD_GET_JSON)) {
            if (dataMap == null) {
                dataMap = new HashMap<>();
            }
            dataMap.clear();
            bluetoothUtil.readCard(dataMap);
            String falg = dataMap.get("readFlag");
            if (falg != null && falg.equals("true")) {
                //判断卡类型   lk是绿卡,fk是粉卡
                String cardType = dataMap.get("cardType");
                // lkData1 must be at least 86 characters long, or the substring calls below throw
                // StringIndexOutOfBoundsException.
                if (cardType.equals("lk")) {
                    String lkData1 = dataMap.get("lkData1");
                    String lkData2 = dataMap.get("lkData2");
                    dataMap.put("khbh", lkData1.substring(10, 22));
                    dataMap.put("khmc", "");
                    //新装开户：01  补卡：04  购电卡：02
                    String klx = lkData1.substring(24, 26);
                    if (klx.equals("01")) {
                        dataMap.put("klx", "新装开户");
                    } else if (klx.equals("02")) {
                        dataMap.put("klx", "购电卡");
                    } else if (klx.equals("04")) {
                        dataMap.put("klx", "补卡");
                    }
                    // gdl is read as hex, czcs-y is converted from hex to decimal, and bjdl, tzdl
                    // and tjdl go through the decimal money formatter, each from an
                    // eight-character slice.
                    dataMap.put("dbbh-y", lkData1.substring(38, 46));
                    //购电量
                    dataMap.put("gdl", Utils.getMoneyFormHex(lkData1.substring(46, 54)));
                    //购电次数
                    dataMap.put("czcs-y", Utils.parseHexToDec(lkData1.substring(54, 62)) + "");

                    //本金电量
                    dataMap.put("bjdl", Utils.getMoneyFormDec(lkData1.substring(62, 70)));

                    //透支电量
                    dataMap.put("tzdl", Utils.getMoneyFormDec(lkData1.substring(70, 78)));
                    //铁架电量
                    dataMap.put("tjdl", Utils.getMoneyFormDec(lkData1.substring(78, 86)));
                    //表况次数
                    dataMap.put("bkcs-y", "0");
                    //判断是否插有表卡：全为F后接9000表示无表卡，68开头表示有表卡
                    if (lkData2.matches("^[F]*9000$")) {
                        // No-meter case: lkData2 is only F characters followed by 9000, for
                        // example "FFFF9000", so every meter field gets a zero or default value.
                        dataMap.put("sydl", "0");
                        dataMap.put("czcs-f", "0");
                        dataMap.put("ljgdl", "0");
                        dataMap.put("ljydl", "0");
                        dataMap.put("gldl", "0");
                        dataMap.put("ffckcs", "0");
                        dataMap.put("dbzt", "正常");
                        //电表编号
                        dataMap.put("dbbh-f", "00000000");
                        //表况次数
                        dataMap.put("bkcs-f", "0");
                        //开关状态
                        dataMap.put("dlzt", "有效");
                    } else if (lkData2.matches("^68[\\W\\w]*9000$")) {
                        //剩余电量
                        dataMap.put("sydl", Utils.getMoneyFormDec(lkData2.substring(6, 14)));
                        // Read with Integer.valueOf in base 10, not as hex, so "00000012" gives
                        // 12. A slice holding A to F would throw NumberFormatException.
                        dataMap.put("czcs-f", Integer.valueOf(lkData2.substring(14, 22)) + "");
                        //累计购电量
                        dataMap.put("ljgdl", Utils.getMoneyFormDec(lkData2.substring(22, 30)));
                        //累计用电量
                        dataMap.put("ljydl", Utils.getMoneyFormDec(lkData2.substring(30, 38)));
                        //过零电量
                        dataMap.put("gldl", Utils.getMoneyFormDec(lkData2.substring(38, 46)));
                        //非法插卡次数
                        dataMap.put("ffckcs", Integer.valueOf(lkData2.substring(46, 50)) + "");
                        //电表状态
                        dataMap.put("dbzt", "正常");
                        //电表编号
                        dataMap.put("dbbh-f", lkData2.substring(60, 72));
                        //表况次数
                        dataMap.put("bkcs-f", "0");
                        //开关状态
                        dataMap.put("dlzt", "无效");

                    }

                    // If lkData2 matches neither pattern, the meter keys (sydl, dbbh-f and the
                    // rest) stay absent from the map sent back.
                    callbackContext.success(Utils.mapToJson(dataMap));
                } else {
                    // Non-"lk" cards, such as "fk", get a plain "success" with no parsed fields.
                    callbackContext.success("success");
                }
            } else {
                callbackContext.error("error");
            }
        }

        // args[0] is the card type and args[1] the authentication data. Only "lk" is handled;
        // authLkCard also receives dataMap from the last read and the callback.
        if (action.equals(ACTION_CARD_AUTHENTICATE)) {
            String cardType = args.getString(0);
            String authData = args.getString(1);
            if (cardType != null && cardType.equals("lk")) {
                if (cardType.equals("lk")) {
                    boolean isAuth = bluetoothUtil.authLkCard(authData, dataMap, callbackContext);
                    if (isAuth) {
                        // A failed authentication is still sent through success, with the text
                        // "error", so the JavaScript side has to check the message.
                        callbackContext.success("success");
                    } else {
                        callbackContext.success("error");
                    }
                }
            } else {
                callbackContext.error("error");
            }
        }
        // args[0] is the card type and args[1] the '/'-separated write string parsed by writeCard,
        // which also sends the reply.
        if (action.equals(ACTION_CARD_WRITE_DATA)) {
            String cardType = args.getString(0);
            String writeData = args.getString(1);
            writeCard(cardType, writeData);
        }

        if (action.equals(ACTION_DEVICES_CARD_SLOT_STATE)) {
            // Sends a fixed command string through the reader and returns the raw reply; a null or
            // empty reply becomes an error.
            String soltState = bluetoothUtil.sendIcCpuCardAPDU("FF700400020002");
            if (soltState == null || "".equals(soltState)) {
                callbackContext.error("error");
            } else {
                callbackContext.success(soltState);
            }
        }

        if (action.equals(ACTION_DEVICES_BEEP)) {
            // args[0] is passed to deviceBeep as the duration; deviceBeep answers the callback.
            int time = args.getInt(0);
            if (bluetoothUtil == null) {
                callbackContext.error("init error");
                // Returning false after the error reply also tells Cordova that the action was not
                // handled.
                return false;
            }
            bluetoothUtil.deviceBeep(time, callbackContext);
        }
        if (action.equals(ACTION_DEVICES_CLEAR_LCD)) {
            int line = args.getInt(0);
            if (bluetoothUtil == null) {
                callbackContext.error("init error");
                return false;
            }
            bluetoothUtil.clearLCD(line, callbackContext);
        }
        // A single argument selects a preset message by flag; otherwise args[0], args[1] and
        // args[2] give the line, offset and text.
        if (action.equals(ACTION_DEVICES_PROMPT_MSG)) {
            if (bluetoothUtil == null) {
                callbackContext.error("init error");
                return false;
            }
            if (args.length() == 1) {
                int flag = args.getInt(0);
                bluetoothUtil.showInfoByFlag(flag, callbackContext);
            } else {
                int line = args.getInt(0);
                int offset = args.getInt(1);
                String text = args.getString(2);
                bluetoothUtil.showInfo(line, offset, text, callbackContext);
            }
        }
        if (action.equals(ACTION_DEVICES_GET_SINGLE_KEY_VALUE)) {
            if (bluetoothUtil == null) {
                callbackContext.error("init error");
                return false;
            }
            // args[0] is the timeout handed to the key-reading call, which replies through the
            // callback.
            int timeout = args.getInt(0);
            bluetoothUtil.getSingleKeyValue(timeout, callbackContext);
        }
        if (action.equals(ACTION_DEVICES_GET_GROUP_KEY_VALUE)) {
            if (bluetoothUtil == null) {
                callbackContext.error("init error");
                return false;
            }
            // args[0] is the timeout and args[1] the number of keys to collect.
            int timeout = args.getInt(0);
            int len = args.getInt(1);
            bluetoothUtil.getGroupKeyValue(timeout, len, callbackContext);
        }
        if (action.equals(ACTION_DEVICES_GET_PWD)) {
            if (bluetoothUtil == null) {
                callbackContext.error("init error");
                return false;
            }
            // args[0] is the timeout and args[1] the account string handed to getPWD.
            int timeout = args.getInt(0);
            String account = args.getString(1);
            bluetoothUtil.getPWD(timeout, account, callbackContext);
        }
        if (action.equals(ACTION_SCAN)) {
            // Starts a scan and creates bluetoothUtil if needed; no reply is sent here.
            scanDevices();
        }
        if (action.equals(ACTION_APDU_CARD_POWERON)) {
            // dataMap exists once a read action has run. Clearing it forces the card to be read
            // again after a power change.
            if (dataMap != null) dataMap.clear();
            bluetoothUtil.icCpuCardPowerOn(callbackContext);
        }
        if (action.equals(ACTION_APDU_CARD_POWEROFF)) {
            if (dataMap != null) dataMap.clear();
            bluetoothUtil.icCpuCardPowerOff(callbackContext);
        }
        // Any other action is left to Cordova, which answers it with its invalid action error.
        return Arrays.asList(ACTION_CHECK, ACTION_ENABLE_BLUETOOTH, ACTION_READ_CARD, ACTION_READ_CARD_GET_JSON,
                ACTION_CARD_AUTHENTICATE, ACTION_CARD_WRITE_DATA, ACTION_DEVICES_CARD_SLOT_STATE, ACTION_DEVICES_BEEP,
                ACTION_DEVICES_CLEAR_LCD, ACTION_DEVICES_PROMPT_MSG, ACTION_DEVICES_GET_SINGLE_KEY_VALUE,
                ACTION_DEVICES_GET_GROUP_KEY_VALUE, ACTION_DEVICES_GET_PWD, ACTION_SCAN, ACTION_APDU_CARD_POWERON,
                ACTION_APDU_CARD_POWEROFF).contains(action);
    }

    /**
     * Decides whether to ask the server for authentication. For an "lk" card, lkData2 without its
     * last four characters is checked: only F characters (for example "FFFF9000" leaves "FFFF")
     * means no meter card, so it only logs. An "lk" card with meter data, or any "fk" card, goes
     * to sendAuth. Other card types do nothing.
     */
    private void checkCard(final String host, HashMap<String, String> datamap, CallbackContext callbackContext) {
        String cardType = datamap.get("cardType");
        if ("lk".equals(cardType)) {
            //只有用户卡、无表卡时不发送认证
            String lkData2 = datamap.get("lkData2");
            // An lkData2 of exactly four characters leaves an empty prefix, which also matches
            // ^[F]*$.
            if (lkData2.substring(0, lkData2.length() - 4).matches("^[F]*$")) {
                System.out.println("未插表，未插表，未插表，未插表，未插表，未插表，未插表，未插表");
            } else {
                sendAuth(host, datamap);
            }
        } else if ("fk".equals(cardType)) {
            sendAuth(host, datamap);
        }
    }

    /**
     * writeData is split on '/': fields 0 and 9 are further split on '+', field 0 part 2 is hh,
     * field 9 parts 1 and 2 are the two MAC values, and fields 1 to 8 hold the card kind, meter
     * number, amounts and control number. The -1 limit keeps trailing empty fields, so the indexes
     * stay fixed.
     */
    private void writeCard(String cardType, String writeData) {
        if (cardType != null && cardType.equals("lk")) {
            String MAC1 = writeData.split("/", -1)[9].split("\\+", -1)[1];
            String MAC2 = writeData.split("/", -1)[9].split("\\+", -1)[2];
            //写卡数据
            String hh = writeData.split("/", -1)[0].split("\\+", -1)[2];
            String icCardType = writeData.split("/", -1)[1];

            String dbh = writeData.split("/", -1)[2];
            String gdl = Utils.parseFloatToHex(writeData.split("/", -1)[3]);
            String gdcs = Utils.formatNumber("00000000", Utils.parseDecToHex(writeData.split("/", -1)[4]));
            // These amounts are whole decimal numbers multiplied by 100 before padding against the
            // eight-zero pattern, so "12" becomes "1200". Text such as "12.5" makes
            // Integer.valueOf throw.
            String bjdl1 = Utils.formatNumber("00000000", String.valueOf(Integer.valueOf(writeData.split("/", -1)[5]) * 100));
            String bjdl2 = Utils.formatNumber("00000000", String.valueOf(Integer.valueOf(writeData.split("/", -1)[6]) * 100));
            String tjdl = Utils.formatNumber("00000000", String.valueOf(Integer.valueOf(writeData.split("/", -1)[7]) * 100));
            String kxh = Utils.formatNumber("00", Utils.parseDecToHex(writeData.split("/", -1)[8]));
            Utils.formatNumber("0", Utils.parseDecToHex(writeData.split("/", -1)[9].split("\\+", -1)[0]));

            //绿卡文件1的格式为： 68+HH（2byte）+IC卡种类（1byte）+表计编号（4byte）+购电量（4byte）+购电次数（4byte）+本金电量（4byte）+透支电量（4byte）+铁架电量（4byte）+控制号（1byte）+校验码（1byte）+16
            String tmpData = "0229" + hh + icCardType + dbh + gdl + gdcs + bjdl1 + bjdl2 + tjdl + kxh;
            // The check code covers everything between the leading "68" and the trailing "16",
            // which frame the file as in the format comment above.
            String jym = Utils.getCheckCode(tmpData);
            String fileData1 = "68" + tmpData + jym + "16";
            // Upper-casing keeps any lower-case hex letters from the helpers in upper case in the
            // data written to the card.
            fileData1 = fileData1.toUpperCase();
            System.out.println("fileData1:" + fileData1);
            //绿卡文件2全部填充FF
            String fileData2 = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

            // Two passes at most. File 2 is tried only after file 1 has been written, and a file
            // already written is not rewritten. For example, if file 1 fails in pass one and
            // succeeds in pass two, file 2 gets one attempt.
            boolean WRITELKDATA1 = false;
            boolean WRITELKDATA2 = false;
            int time = 2;
            while (time > 0) {
                if (!WRITELKDATA1) {
                    WRITELKDATA1 = bluetoothUtil.writeLkData1(fileData1, MAC1);
                }
                if (WRITELKDATA1) {
                    if (!WRITELKDATA2) {
                        WRITELKDATA2 = bluetoothUtil.writeLkData2(fileData2, MAC2);
                    }
                }
                time--;
            }

            // Both files have to be written for a success reply.
            if (WRITELKDATA1 && WRITELKDATA2) {
                //写入成功
                callbackContext.success("success");
            } else {
                //写入失败
                callbackContext.error("error");
            }
        } else {
            // Only "lk" cards can be written; any other type, or null, gets an error.
            callbackContext.error("error");
        }
    }

    /**
     * Builds a request with trade code "105": a header with a nine-digit body length, fixed branch
     * and teller fields, today's date and a random part, followed by nine body fields, each ending
     * in "!@!". It posts this as type=SET_QXPK. For "lk" cards, reply element 2 feeds authLkCard
     * and element 3 is stored as khmc.
     */
    private void sendAuth(final String host, final HashMap<String, String> dataMap) {
        String url = host + "/jsp/ElectricPowerNetInterface.jsp";
        String msgHeader = "";
        //交易码
        msgHeader += "105";
        String kplx;
        //卡类型 校验是否为fk卡
        if (dataMap.get("cardType").equals("fk")) {
            kplx = "1";
        } else {
            //卡类型 校验是否为fk卡
            kplx = "2";
        }
        //卡片序列号
        String shortNumber = dataMap.get("shortCardSerialNumber");
        // Drops the last four characters of the stored serial; a serial shorter than four
        // characters makes substring throw.
        String kpxlh = shortNumber.substring(0, shortNumber.length() - 4);
        //随机数
        String sjs = dataMap.get("sjs");
        //安全认证 校验是否为fk卡
        String authStr;
        if (dataMap.get("cardType").equals("fk")) {
            // "fk" cards send 32 zero characters here and "lk" cards send an empty string.
            authStr = "00000000000000000000000000000000";

        } else {
            //安全认证 校验是否为fk卡
            authStr = "";
        }
        //固定值
        String qflx = "1";
        String gdcs;
        String yhbh;
        String jlbh;
        String fxxx;
        //传输区分是否为fk卡
        if (dataMap.get("cardType").equals("fk")) {
            //购电次数 表编号 journalno 信息
            String fkData3 = dataMap.get("fkData3");
            if (fkData3 != null) {
                // Characters 8 to 16 of fkData3 are read as hex, turned into decimal and padded;
                // if the file was not read, the count is "0".
                gdcs = Utils.formatNumber("00000000", String.valueOf(Utils.parseHexToDec(fkData3.substring(8, 16))));
            } else {
                gdcs = "0";
            }
            String fkData1 = dataMap.get("fkData1");
            if (fkData1 != null) {
                // fkData1 must be at least 220 characters long for these slices; a missing file
                // gives "0" for both.
                yhbh = fkData1.substring(74, 86);
                jlbh = fkData1.substring(208, 220);
            } else {
                yhbh = "0";
                jlbh = "0";
            }
            // "fk" cards send this fixed detail string, not values read from the card.
            fxxx = "00041550/00000131/00041550/00000000/00000000/0000/00/00000000000000343893/000002010025706201/00";
        } else {

            String lkData1 = dataMap.get("lkData1");
            String lkData2 = dataMap.get("lkData2");
            // Joins slices of lkData2 (up to character 72) and lkData1 (up to character 88) with
            // '/'.
            fxxx = lkData2.substring(6, 14) + "/"
                    + lkData2.substring(14, 22) + "/"
                    + lkData2.substring(22, 30) + "/"
                    + lkData2.substring(30, 38) + "/"
                    + lkData2.substring(38, 46) + "/"
                    + lkData2.substring(46, 50) + "/"
                    + lkData2.substring(50, 52) + "/"
                    + lkData2.substring(52, 72) + "/"
                    + lkData1.substring(6, 24) + "/"
                    + lkData1.substring(86, 88);
            if (lkData1 != null) {
                gdcs = String.valueOf(Utils.parseHexToDec(lkData1.substring(54, 62)));
                yhbh = lkData1.substring(10, 22);
                jlbh = lkData1.substring(26, 46);
            } else {
                gdcs = "0";
                yhbh = "";
                jlbh = "";
            }
        }

        // Adds 9, one for each of the nine body fields, to the summed field lengths.
        int msgLength = kplx.length() + kpxlh.length() + sjs.length() + authStr.length() + yhbh.length() + jlbh.length() + fxxx.length() + qflx.length() + gdcs.length() + 9;
        // The length is padded against a nine-zero pattern to form the fixed-width length field.
        msgHeader += Utils.formatNumber("000000000", msgLength + "");

        msgHeader += "0003";
        //电费标识
        String dsfbh = "6";
        //网点号
        String wdh = "00000";
        //柜员号
        String gyh = "01000";
        //日期
        String rq = new SimpleDateFormat("yyyyMMdd").format(new Date());

        // Appends the identifier "6", branch "00000", teller "01000", the yyyyMMdd date and a
        // value from Utils.getRandom7.
        msgHeader += dsfbh + wdh + gyh + rq + Utils.getRandom7();
        msgHeader += "000";
        msgHeader += "12345678901234567890";


        //这里获取dataMap中的数据
        String data = msgHeader + _SPLIT
                + kplx + _SPLIT
                + kpxlh + _SPLIT
                + sjs + _SPLIT
                + authStr + _SPLIT
                + yhbh + _SPLIT
                + jlbh + _SPLIT
                + fxxx + _SPLIT
                + qflx + _SPLIT
                + gdcs + _SPLIT;

        System.out.println(url + "?type=SET_QXPK&parm=" + data);

        // The reply arrives asynchronously; the listener answers through the callbackContext field
        // as it stands when the reply comes.
        HttpUtils.sendPost(url, "type=SET_QXPK&parm=" + data, new HttpUtils.Listener<String>() {
            @Override
            public void callback(String result) {
                System.out.println(result);
                // A null or empty reply, or an HTML page, is treated as a failed request.
                if (result == null || result.equals("") || result.startsWith("<html>")) {
                    callbackContext.error("ERROR:请求认证失败");
                    return;
                }
                String[] split = result.split(_SPLIT, -1);
                // A reply without the separator is passed back as the error text unchanged.
                if (split.length == 1) {
                    callbackContext.error(result);
                } else {
                    // Only "lk" replies are acted on; for an "fk" card no reply is sent to the
                    // callback.
                    if (dataMap.get("cardType").equals("lk")) {
                        //绿卡认证
                        boolean isAuth = bluetoothUtil.authLkCard(split[2], dataMap, callbackContext);
                        if (isAuth) {
                            // On success, element 3 of the reply is stored as khmc before the
                            // whole map is returned as JSON.
                            dataMap.put("khmc", split[3]);
                            callbackContext.success(Utils.mapToJson(dataMap));
                        } else {
                            callbackContext.success("error");
                        }
                    }
                }
            }
        });
    }

    /**
     * Same message layout as sendAuth, but with trade code "802", identifier "H", seven body
     * fields and an empty authentication field for both card types. Reply element 2 carries the
     * same '/'-separated write string that writeCard parses, and the listener builds and writes
     * both card files from it.
     */
    private void sendEncrypt(final String host, final HashMap<String, String> dataMap) {
        String url = host + "/jsp/ElectricPowerNetInterface.jsp";
        String msgHeader = "";
        //交易码
        msgHeader += "802";

        String kplx;
        //卡类型 校验是否为fk卡
        if (dataMap.get("cardType").equals("fk")) {
            kplx = "1";
        } else {
            //卡类型 校验是否为fk卡
            kplx = "2";
        }
        //卡片序列号
        String shortNumber = dataMap.get("shortCardSerialNumber");
        // Drops the last four characters of the stored serial, as in sendAuth.
        String kpxlh = shortNumber.substring(0, shortNumber.length() - 4);
        //随机数
        String sjs = dataMap.get("sjs");
        //安全认证 校验是否为fk卡
        String authStr;
        if (dataMap.get("cardType").equals("fk")) {
            authStr = "";
        } else {
            //安全认证 校验是否为fk卡
            authStr = "";
        }
        String yhbh;
        String jlbh;
        String fxxx;
        //传输区分是否为fk卡
        if (dataMap.get("cardType").equals("fk")) {
            //表编号 journalno 信息

            String fkData1 = dataMap.get("fkData1");
            if (fkData1 != null) {
                yhbh = fkData1.substring(74, 86);
                jlbh = fkData1.substring(208, 220);
            } else {
                yhbh = "0";
                jlbh = "0";
            }
            fxxx = "00041550/00000131/00041550/00000000/00000000/0000/00/00000000000000343893/000002010025706201/00";
        } else {

            String lkData1 = dataMap.get("lkData1");
            String lkData2 = dataMap.get("lkData2");
            // Same slices as in sendAuth: lkData2 must reach character 72 and lkData1 character
            // 88.
            fxxx = lkData2.substring(6, 14) + "/"
                    + lkData2.substring(14, 22) + "/"
                    + lkData2.substring(22, 30) + "/"
                    + lkData2.substring(30, 38) + "/"
                    + lkData2.substring(38, 46) + "/"
                    + lkData2.substring(46, 50) + "/"
                    + lkData2.substring(50, 52) + "/"
                    + lkData2.substring(52, 72) + "/"
                    + lkData1.substring(6, 24) + "/"
                    + lkData1.substring(86, 88);
            if (lkData1 != null) {
                yhbh = lkData1.substring(10, 22);
                jlbh = lkData1.substring(26, 46);
            } else {
                yhbh = "0";
                jlbh = "0";
            }
        }

        // Adds 7, one for each of the seven body fields.
        int msgLength = kplx.length() + kpxlh.length() + sjs.length() + authStr.length() + yhbh.length() + jlbh.length() + fxxx.length() + 7;
        msgHeader += Utils.formatNumber("000000000", msgLength + "");
        msgHeader += "0003";
        //电费标识
        String dsfbh = "H";
        //网点号
        String wdh = "00000";
        //柜员号
        String gyh = "01000";
        //日期
        String rq = new SimpleDateFormat("yyyyMMdd").format(new Date());

        msgHeader += dsfbh + wdh + gyh + rq + Utils.getRandom7();
        msgHeader += "000";
        msgHeader += "12345678901234567890";


        //这里获取dataMap中的数据
        String data = msgHeader + _SPLIT
                + kplx + _SPLIT
                + kpxlh + _SPLIT
                + sjs + _SPLIT
                + authStr + _SPLIT
                + yhbh + _SPLIT
                + jlbh + _SPLIT
                + fxxx + _SPLIT;

        System.out.println(url + "?type=SET_QXPK&parm=" + data);

        HttpUtils.sendPost(url, "type=SET_QXPK&parm=" + data, new HttpUtils.Listener<String>() {
            @Override
            public void callback(String result) {
                System.out.println(result);
                // A reply without "!@!" is returned as the error text; otherwise element 2 must
                // hold at least ten '/' fields, and field 9 needs three '+' parts.
                String[] split = result.split(_SPLIT, -1);
                if (split.length == 1) {
                    callbackContext.error(result);
                } else {

                    String MAC1 = split[2].split("/", -1)[9].split("\\+", -1)[1];
                    String MAC2 = split[2].split("/", -1)[9].split("\\+", -1)[2];
                    //写卡数据
                    String hh = split[2].split("/", -1)[0].split("\\+", -1)[2];
                    String icCardType = split[2].split("/", -1)[1];

                    String dbh = split[2].split("/", -1)[2];
                    // Same field layout and scaling as in writeCard; for example, "12" in field 5
                    // becomes "1200" before padding.
                    String gdl = Utils.parseFloatToHex(split[2].split("/", -1)[3]);
                    String gdcs = Utils.formatNumber("00000000", Utils.parseDecToHex(split[2].split("/", -1)[4]));
                    String bjdl1 = Utils.formatNumber("00000000", String.valueOf(Integer.valueOf(split[2].split("/", -1)[5]) * 100));
                    String bjdl2 = Utils.formatNumber("00000000", String.valueOf(Integer.valueOf(split[2].split("/", -1)[6]) * 100));
                    String tjdl = Utils.formatNumber("00000000", String.valueOf(Integer.valueOf(split[2].split("/", -1)[7]) * 100));
                    String kxh = Utils.formatNumber("00", Utils.parseDecToHex(split[2].split("/", -1)[8]));
                    Utils.formatNumber("0", Utils.parseDecToHex(split[2].split("/", -1)[9].split("\\+", -1)[0]));
                    //绿卡文件1的格式为： 68+HH（2byte）+IC卡种类（1byte）+表计编号（4byte）+购电量（4byte）+购电次数（4byte）+本金电量（4byte）+透支电量（4byte）+铁架电量（4byte）+控制号（1byte）+校验码（1byte）+16
                    String tmpData = "0229" + hh + icCardType + dbh + gdl + gdcs + bjdl1 + bjdl2 + tjdl + kxh;
                    String jym = Utils.getCheckCode(tmpData);
                    // Framed with "68" and "16" around the data and its check code, then
                    // upper-cased, as in writeCard.
                    String fileData1 = "68" + tmpData + jym + "16";
                    fileData1 = fileData1.toUpperCase();
                    System.out.println("fileData1:" + fileData1);
                    //绿卡文件2全部填充FF
                    String fileData2 = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

                    boolean WRITELKDATA1 = false;
                    boolean WRITELKDATA2 = false;
                    int time = 2;
                    // Same two-pass write as in writeCard: file 2 is tried only once file 1 has
                    // been written.
                    while (time > 0) {
                        if (!WRITELKDATA1) {
                            WRITELKDATA1 = bluetoothUtil.writeLkData1(fileData1, MAC1);
                        }
                        if (WRITELKDATA1) {
                            if (!WRITELKDATA2) {
                                WRITELKDATA2 = bluetoothUtil.writeLkData2(fileData2, MAC2);
                            }
                        }
                        time--;
                        System.out.println(WRITELKDATA1 + "::::::::::::::::::::::::::::::" + WRITELKDATA2);
                    }

                    // The reply text states whether writing the card succeeded.
                    if (WRITELKDATA1 && WRITELKDATA2) {
                        //写入成功
                        callbackContext.success("写卡成功");
                    } else {
                        //写入失败
                        callbackContext.error("写卡失败");
                    }


                }
            }
        });
    }

    /**
     * On Android 6 and later without coarse location permission, it only requests the permission;
     * onRequestPermissionResult calls this method again once the permission is granted. Otherwise
     * it creates bluetoothUtil if needed and sets up BLE. If Bluetooth is off, it asks the user
     * through the system dialog, and onActivityResult scans on success. If Bluetooth is on but not
     * connected, it scans at once.
     */
    private void checkBluetooth(CallbackContext callbackContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !cordova.hasPermission(PERMISSION_COARSE_LOCATION)) { //获取位置权限
            cordova.requestPermission(this, REQUESTCODE_COARSE_LOCATION, PERMISSION_COARSE_LOCATION);
        } else {
            if (bluetoothUtil == null) {
                bluetoothUtil = new BluetoothUtil(cordova.getActivity());
            }

            if (bluetoothUtil.initBLE()) { //支持低功耗蓝牙
                mCardReader = new CardReader(cordova.getActivity());
                bluetoothUtil.initBleDeviceDialog();
            } else { //不支持低功耗蓝牙
                // Unsupported BLE only shows a toast; the enable check and the scan below still
                // run.
                showToast("Your device does not support ble");
            }

            if (!bluetoothUtil.isEnabled()) { //判断蓝牙是否打开
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);//直接打开蓝牙
                cordova.startActivityForResult(this, intent, REQUEST_OPEN_BT_CODE);

            } else {
                if (!bluetoothUtil.isConnected()) {
                    scanDevices();
                }
            }
        }
    }

    /**
     * 金额格式化，保留两位小数点
     */
    private String getMoneyString(String src) {
        // Delegates to Utils.getMoneyFormHex, so src is read as a hex string.
        return Utils.getMoneyFormHex(src);
    }

    /**
     * Needs a previous read that stored cardSerialNumber in dataMap. It powers the card on and
     * compares the returned value with that serial; on a mismatch it clears dataMap, so the next
     * check fails until the card is read again.
     */
    private boolean isCardReady() {
        boolean rt = false;
        if (dataMap.get("cardSerialNumber") == null) {
            showToast("请读卡");
        } else if (bluetoothUtil.cardPowerOn().equals(dataMap.get("cardSerialNumber"))) {
            rt = true;
        } else {
            showToast("卡片状态错误,请重新读卡");
            dataMap.clear();
        }
        return rt;
    }

    /**
     * Creates bluetoothUtil on first use, so a scan works even when ACTION_CHECK has not run.
     */
    private void scanDevices() {
        if (bluetoothUtil == null) {
            bluetoothUtil = new BluetoothUtil(cordova.getActivity());
        }
        bluetoothUtil.startScanBleDevice();
    }

    private void showToast(String msg) {
        // Uses the plugin's Activity as the context and a short display time.
        Toast.makeText(cordova.getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the Bluetooth-enable request is handled. initBLE already ran in checkBluetooth
        // before that request, so success goes straight to scanning.
        if (requestCode == REQUEST_OPEN_BT_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) { //resultCode为0，则为蓝牙打开失败或者用户点了取消
                showToast("连接读卡器需要打开蓝牙");
            } else if (resultCode == Activity.RESULT_OK) { //resultCode为-1, 则为蓝牙打开成功
                scanDevices();
            }
        }
    }

@Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        for (int r : grantResults) {
            if (r == PERMISSION_DENIED_ERROR) {
                showToast("获取权限失败");
                return;
            }
        }


        switch (requestCode) {
            case REQUESTCODE_COARSE_LOCATION:
                checkBluetooth(callbackContext);
                break;
        }


    }
}
