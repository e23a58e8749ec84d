/*
 * Converts card-reader values between decimal, hexadecimal and money strings, pads or trims
 * numbers to fixed-width formats, computes a two-digit additive check code, shuffles digits into a
 * random string and turns a string map into JSON. Money amounts travel as hex counts of
 * hundredths: parseFloatToHex scales by 100 and pads to eight hex digits through parseDecToHex and
 * formatNumber, and getMoneyFormHex reverses this through parseHexToDec. The two static
 * DecimalFormat fields are shared by every call.
 */
package com.syveto.cardreaderutil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * The "0" pattern rounds to a whole number with no grouping, so the scaled amount becomes a
     * string that Long.parseLong can read.
     */
    private static DecimalFormat floatToHexFormat = new DecimalFormat("0");
    private static DecimalFormat moneyFormat = new DecimalFormat("0.00");

    /**
     * 16进制转换成10进制
     * @param hex 十六进制字符串
     * @return 十进制长整型
     */
    public static long parseHexToDec(String hex) {
        // -1 marks null or empty input. Digits are read from the right, each weighted by 16 to the
        // power of its position, so "1F" gives 15 + 1*16 = 31; any other non-digit character makes
        // Integer.parseInt throw.
        if (hex == null || hex.length() == 0) {
            return -1;
        }
        long gl = 0;
        for (int i = hex.length() - 1; i >= 0; i--) {
            String digit = hex.substring(i, i + 1);
            if (digit.equals("A") || digit.equals("a")) {
                digit = "10";
            } else if (digit.equals("B") || digit.equals("b")) {
                digit = "11";
            } else if (digit.equals("C") || digit.equals("c")) {
                digit = "12";
            } else if (digit.equals("D") || digit.equals("d")) {
                digit = "13";
            } else if (digit.equals("E") || digit.equals("e")) {
                digit = "14";
            } else if (digit.equals("F") || digit.equals("f")) {
                digit = "15";
            }
            gl += Integer.parseInt(digit) * Math.pow(16, hex.length() - i - 1);
        }
        return gl;
    }

    public static String parseDecToHex(String dec) {
       String hexValue = "";
        if(dec == null || dec.length() == 0){
            return "";
        }
        // Input that is not a number is caught and printed, leaving "" as the result; for example,
        // "1234" gives lowercase "4d2".
        try{
            hexValue = Long.toHexString(Long.parseLong(dec));
        }catch(Exception e){
            e.printStackTrace();
        }
        return hexValue;
    }

    /**
     *
     * @param fmt 格式规则
     * @param value 要格式化的数据
     * @return 格式化后的结果
     */
    public static String formatNumber(String fmt, String value) {
        // A limit of -1 keeps trailing empty parts, so "12." still yields an empty fraction part
        // rather than a single-element array.
        String[] fmtArr = fmt.split("\\.", -1);
        String[] valueArr = value.split("\\.", -1);
        String[] valueArrRet = new String[2];
        valueArrRet[0] = valueArr[0];
        if(valueArr.length == 1){
            valueArrRet[1] = "";
        } else {
            valueArrRet[1] = valueArr[1];
        }

        // 格式串int部分更长时，在前面补零；更短时截取后面的位
        if (fmtArr[0].length() > valueArrRet[0].length()) {
            while (valueArrRet[0].length() < fmtArr[0].length()) {
                valueArrRet[0] = "0" + valueArrRet[0];
            }
        } else if (fmtArr[0].length() < valueArrRet[0].length()) {
            // Keeps the low-order digits, so format "0000" with value "123456" gives "3456", while
            // "7" is padded to "0007".
            valueArrRet[0] = valueArrRet[0].substring(valueArrRet[0].length() - fmtArr[0].length(), valueArrRet[0].length());
        }

        if(fmtArr.length > 1){
            // 格式串dec部分更长时，在后面补零；更短时截取前面的位
            if (fmtArr[1].length() > valueArrRet[1].length()) {
                while (valueArrRet[1].length() < fmtArr[1].length()) {
                    valueArrRet[1] = valueArrRet[1] + "0";
                }
            } else if (fmtArr[1].length() < valueArrRet[1].length()) {
                // The fraction is truncated, not rounded, so format "0.00" with "3.14159" gives
                // "3.14".
                valueArrRet[1] = valueArrRet[1].substring(0, fmtArr[1].length());
            }
        }

        String ret = "";
        // With no dot in the format, any fraction in the value is dropped.
        if(fmtArr.length == 1){
            ret = valueArrRet[0];
        }else{
            ret = valueArrRet[0] + "." + valueArrRet[1];
        }


        return ret;
    }

    public static String getRandom7(){
        Random r = new Random();
        // nextInt gives 0 to 9999998, padded to seven digits and then shuffled, so leading zeros
        // can land anywhere.
        int rNum = r.nextInt(9999999);
        return randomString(formatNumber("0000000", rNum + ""));
    }

    public static String randomString(String org){
        char[] sourceChar = org.toCharArray();
        List<Character> tempList = new ArrayList<>();

        for(int i = 0; i < org.length(); i++){
            tempList.add(sourceChar[i]);
        }
        Collections.shuffle(tempList);
        String ret = "";
        for (int i = 0; i < org.length(); i++) {
            ret += tempList.get(i).toString();
        }
        return ret;
    }

    public static String parseFloatToHex(String f){
        // Scales by 100 and pads to eight hex digits, so 12.34 gives "000004d2", in lowercase.
        return formatNumber("00000000",parseDecToHex(floatToHexFormat.format(Double.valueOf(f).doubleValue() * 100)));
    }

    public static String getMoneyFormHex(String hex){
        // Converts hex hundredths to two decimals, so "4d2" gives 1234 / 100 = "12.34"; an empty
        // string gives -1 and "-0.01".
        return moneyFormat.format(parseHexToDec(hex) / 100d);
    }

    public static String getMoneyFormDec(String dec){
        return moneyFormat.format(Double.valueOf(dec) / 100);
    }

    public static String getCheckCode(String str){
        int CB = 0;
        // The bound stops before the final two characters, so "0102AA" sums only 01 and 02; an odd
        // trailing character is also skipped.
        for( int i = 0; i < str.length() - 2; i += 2){
            CB +=  Integer.valueOf(str.substring(i,i + 2),16);
        }
        String LrcCode = Integer.toHexString(CB);
        if (LrcCode.length() < 2) {
            LrcCode = "0" + LrcCode;
        }
        // Keeps only the low byte of the sum, so a total of 0x1A3 gives "A3".
        return LrcCode.substring(LrcCode.length()-2,LrcCode.length()).toUpperCase();
    }

    public static String mapToJson(HashMap<String,String> boh){
        JSONObject json = new JSONObject();
        Iterator<Map.Entry<String, String>> iterator = boh.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, String> temp = iterator.next();
            String key = temp.getKey();
            String val = temp.getValue();
            // Entries with null keys are skipped and null values are written as empty strings.
            if(key != null){
                val = val == null? "" : val;
                try {
                    json.put(key,val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json.toString();
    }



}
