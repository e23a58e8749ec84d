/*
 * Static string helpers for hex values: hex and decimal conversion, fixed-width digit formatting,
 * random digit strings, a byte-sum check code, and map to JSON. Money amounts are handled in
 * hundredths: parseFloatToHex scales a decimal amount by 100 into an eight-digit hex string, and
 * getMoneyFormHex and getMoneyFormDec divide by 100 again and print two decimals. formatNumber is
 * the shared pad-or-cut step for getRandom7 and parseFloatToHex.
 */
package com.syveto.app.plugin.dbcz.commonUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Pattern "0" rounds to a whole number with DecimalFormat's default half-even rounding.
     */
    private static DecimalFormat dfF2H = new DecimalFormat("0"); // 格式化小数
    private static DecimalFormat df = new DecimalFormat("0.00");

    /**
     * 16进制转10进制..
     * @param s
     *            String 16进制值
     * @return long 10进制值
     */


    public static long parseHexToDec(String s) {
        // Null or empty input gives -1 instead of throwing.
        if (s == null || s.length() == 0) {
            return -1;
        }
        long sum = 0;
        // Walks from the right, weighting each digit by 16 to the power of its distance from the
        // end, e.g. "1A" gives 10 + 1*16 = 26.
        for (int i = s.length() - 1; i >= 0; i--) {
            String c = s.substring(i, i + 1);
            if (c.equals("A") || c.equals("a")) {
                sum += 10 * Math.pow(16, (s.length() - i - 1));
                continue;
            }
            if (c.equals("B") || c.equals("b")) {
                sum += 11 * Math.pow(16, (s.length() - i - 1));
                continue;
            }
            if (c.equals("C") || c.equals("c")) {
                sum += 12 * Math.pow(16, (s.length() - i - 1));
                continue;
            }
            if (c.equals("D") || c.equals("d")) {
                sum += 13 * Math.pow(16, (s.length() - i - 1));
                continue;
            }
            if (c.equals("E") || c.equals("e")) {
                sum += 14 * Math.pow(16, (s.length() - i - 1));
                continue;
            }
            if (c.equals("F") || c.equals("f")) {
                sum += 15 * Math.pow(16, (s.length() - i - 1));
                continue;
            }
            // Any character that is neither a hex letter nor a digit makes parseInt throw
            // NumberFormatException.
            sum += Integer.parseInt(c) * Math.pow(16, (s.length() - i - 1));
        }

        return sum;
    }

    /**
     * 10进制转16进制
     * @param s
     *            String 10进制值
     * @return String 16进制值
     */

    public static String parseDecToHex(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        String sum = "";
        try {
            // Output is lowercase, e.g. "255" gives "ff"; non-numeric input is printed and an
            // empty string is returned.
            sum = Long.toHexString(Long.parseLong(s));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sum;
    }

    /**
     * Only the lengths of f's integer and fraction parts matter, not its digits. The integer part
     * of v is left-padded with zeros or cut to its rightmost digits, and the fraction is
     * right-padded or cut from the right, e.g. f "00.0" and v "123.45" give "23.4". If f has no
     * dot, the fraction is dropped: f "0000" and v "12.345" give "0012".
     */
    public static String formatNumber(String f, String v) {
        String[] sf = f.split("\\." , -1);
        String[] sv = v.split("\\." , -1);

        String[] tf = new String[2];

        tf[0] = sv[0];
        if(sv.length == 1){
            tf[1] = "";
        }else{
            tf[1] = sv[1];
        }
        if(sf[0].length() > tf[0].length() ){
            while(tf[0].length() < sf[0].length()){
                tf[0] = "0" + tf[0];
            }
        }else if(sf[0].length() < tf[0].length()){
            tf[0] = tf[0].substring(tf[0].length()-sf[0].length(), tf[0].length());
        }

        if(sf.length > 1){
            if(sf[1].length() > tf[1].length() ){
                while(tf[1].length() < sf[1].length()){
                    tf[1] = tf[1] + "0";
                }
            }else if(sf[1].length() < tf[1].length()){
                tf[1] = tf[1].substring(0, sf[1].length());
            }
        }
        return sf.length == 1 ? tf[0] : tf[0] + "." + tf[1];
    }
    /**
     * 生成7位随机数字串
     */
    public static String getRandom7(){
        // nextInt gives 0 to 9999998, padded to seven digits, e.g. 42 becomes "0000042", and those
        // same digits are then shuffled.
        int i = new Random().nextInt(9999999);
        String v = formatNumber("0000000", (""+i));
        String r = randomString(v);
        return r;
    }
    public static String randomString(String randomStr){
        char[] c = randomStr.toCharArray();
        List<Character> lst = new ArrayList<Character>();
        for(int i = 0; i < randomStr.length(); i++){
            lst.add(c[i]);
        }
        Collections.shuffle(lst);
        String result = "";
        for(int i = 0; i < randomStr.length(); i++){
            result += String.valueOf(lst.get(i));
        }
        return result;
    }

    /**
     * 将float转为16进制HEX
     */
    public static String parseFloatToHex(String money){
        // Example: "12.34" becomes 1234, hex "4d2", padded to "000004d2"; values longer than eight
        // hex digits keep only the rightmost eight.
        String v = dfF2H.format(Double.valueOf(money) * 100);
        if(v.contains(",")){
            v = v.replace(",", "");
        }
        v = formatNumber("00000000", parseDecToHex(v));
        return v;
    }

    /**
     * 将16进制HEX转为float
     */
    public static String getMoneyFormHex(String hexmoney){
        // Example: "000004d2" gives 1234, which prints as "12.34"; empty input yields -1 and so
        // "-0.01".
        double v = parseHexToDec(hexmoney) / 100d;

        return df.format(v);
    }

    /**
     * 将10进制dec转为float
     */
    public static String getMoneyFormDec(String decmoney){
        // Throws NumberFormatException for null or non-numeric input.
        double v = Double.valueOf(decmoney)/100;

        return df.format(v);
    }

    /**
     * 校验码
     */
    public static String getCheckCode(String str) {
        // Adds the hex byte pairs but leaves out the final pair, then keeps the low byte of the
        // sum, e.g. "0102FF00" sums 01 + 02 + FF = 0x102 and returns "02".
        int sum = 0;
        for (int i = 0; i < str.length() - 2; i+=2) {
            String tmp = str.substring(i, i+2);
            int value = Integer.valueOf(tmp, 16);
            sum = sum + value ;
        }
        // 转换为16进制
        String A = Integer.toHexString(sum);
        // 不足两位时补0
        if (A.length() < 2) {
            // A sum under 16 gives one hex digit, e.g. 10 becomes "a", then "0a", then "0A".
            A = "0" + A;
        }
        // 取最后两个
        return A.substring(A.length() - 2, A.length()).toUpperCase();
    }

    /**
     * Entries with a null key are skipped and null values become empty strings. The key order
     * follows the HashMap's iteration order, not the order in which entries were put in.
     */
    public static String mapToJson(HashMap<String, String> map){
        JSONObject ret = new JSONObject();
        Iterator<HashMap.Entry<String, String>> it = map.entrySet().iterator();
        while(it.hasNext()){
            HashMap.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            if(key != null){
                if(value == null){
                    value = "";
                }
                try {
                    ret.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret.toString();
    }
}
