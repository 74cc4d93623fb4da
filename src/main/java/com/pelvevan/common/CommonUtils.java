/*
 * Shared helpers for the app: the GATT broadcast action names and the IntentFilter that listens
 * for them, an RSSI-to-distance estimate, SharedPreferences get and save on one private file,
 * HMAC-SHA256 tokens with hex encoding, request signing strings, a network check, and timestamp
 * formats. Everything is static and holds no instance state. The only mutable statics are
 * backgroundTask and cachedBytes.
 */
package com.pelvevan.common;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvevan.main.R;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtils {

    public static BackgroundTask backgroundTask;

    // GATT Service Broadcast Intents
    public static String ACTION_CONNECT_FAIL = "com.elocker.common.ACTION_CONNECT_FAIL";
    /**
     * Receivers match on these string values, not on the constant names, so a sender and
     * createIntentFilter must use the same constant.
     */
    public static String ACTION_DESCRIPTER_WRITE = "com.elocker.common.ACTION_DESCRIPTER_WRITE";
    public static String ACTION_GATT_DISCONNECTED = "com.elocker.common.ACTION_GATT_DISCONNECTED";
    public static String ACTION_READ_BATTERY_AND_DISCONNECTED = "com.elocker.common.ACTION_READ_BATTERY_AND_DISCONNECTED";
    public static String ACTION_GATT_CONNECTED = "com.elocker.common.ACTION_GATT_CONNECTED";
    public static String ACTION_GATT_SERVICE_DISCOVERED = "com.elocker.common.ACTION_GATT_SERVICE_DISCOVERED";
    public static String ACTION_READ_TIME_SUCCESS = "com.elocker.common.ACTION_READ_TIME_SUCCESS";

    public static String ACTION_READ_DATA_FAILED = "com.elocker.common.ACTION_READ_DATA_FAILDE";
    public static String ACTION_READ_DATA_SUCCESS = "com.elocker.common.ACTION_READ_DATA_SUCCESS";

    public static String ACTION_UPDATE_DATA_FAILED = "com.elocker.common.ACTION_UPDATE_DATA_FAILDE";

    /**
     * These are the standard Bluetooth 16-bit UUIDs 0x180F and 0x2A19, expanded on the Bluetooth
     * base UUID.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");//获取电池电量的服务
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");// battery level characteristic

    public static byte[] cachedBytes = null;
    public static String TAG = "Utils";

    /**
     * When rssi equals txPower the result is 0.89976 + 0.111 = 1.01076. A stronger signal such as
     * -30 against -60 gives ratio 0.5, and 0.5^10 is about 0.001. A reading of exactly 0 returns
     * -1.0.
     */
    protected static double calculateDistance(int txPower, double rssi) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        // Both values are negative dBm, so a weaker signal gives a ratio above 1 and selects the
        // curve-fit branch.
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return accuracy;
        }

    }

    public static BackgroundTask getBackgroundTask() {
        return backgroundTask;
    }

    public static String getPreference(Context context, String preference, String defaultValue) {
        // Reads from a private preferences file named after the app_name resource. savePreference
        // writes to the same file.
        SharedPreferences settings = context.getSharedPreferences(context.getResources()
                .getString(R.string.app_name), Context.MODE_PRIVATE);
        return settings.getString(preference, defaultValue);
    }

    /**
     * Uses the platform default charset for both strings. On success it returns 64 lowercase hex
     * characters from the 32-byte digest. If anything throws, it returns the empty initial value.
     */
    public static String computeHmacToken(String data, String key) {
        String token = "";

        try {
            byte[] keyBytes = key.getBytes();
            byte[] dataBytes = data.getBytes();
            byte[] digest = hmacSha("HmacSHA256", keyBytes, dataBytes);
            token = bytesToHex(digest).toLowerCase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return token;
    }

    public static String buildSignString(String action, String nonce, String epoch, String token) {
        // buildSignString("a", "n", "1", "t") gives "action=a&nonce=n&timestamp=1|t". The token
        // follows a pipe rather than a query parameter.
        String param = "action=" + action + "&nonce=" + nonce + "&timestamp=" + epoch + "|" + token;

        return param.trim();
    }

    public static String buildSignStringWithId(String action, String nonce, String epoch, String token, String deviceId) {
        // Identical to buildSignString except that id=deviceId sits between action and nonce. The
        // keys stay in alphabetical order.
        String param = "action=" + action + "&id=" + deviceId + "&nonce=" + nonce + "&timestamp=" + epoch + "|" + token;

        return param.trim();
    }

    protected static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Same uppercase encoding as BleScanner.bytesToHex. computeHmacToken lowercases the result.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns true only when Wi-Fi or mobile is connected or connecting, and checks that only if
     * at least one of them reports available. Other network types and a null context give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean mobNetAvl = false;
                if (mobNetInfo != null) {
                    mobNetAvl = mobNetInfo.isAvailable();
                }
                boolean mobConnected = false;
                boolean wifiAvl = false;
                if ((wifiNetInfo != null && wifiNetInfo.isAvailable())
                        || mobNetAvl) {
                    if (mobNetInfo != null) {
                        mobConnected = mobNetInfo.isConnectedOrConnecting();
                    }
                    if (wifiNetInfo != null) {
                        wifiAvl = wifiNetInfo.isConnectedOrConnecting();
                    }

                }

                isNetworkAvailable = wifiAvl || mobConnected;
            }

        }
        return isNetworkAvailable;
    }

    /**
     * Declares its checked exceptions so that computeHmacToken can catch them.
     */
    public static byte[] hmacSha(String algorithm, byte[] keyBytes, byte[] text)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac hmac;
        hmac = Mac.getInstance(algorithm);
        SecretKeySpec macKey = new SecretKeySpec(keyBytes, algorithm);
        hmac.init(macKey);
        return hmac.doFinal(text);
    }

    public static IntentFilter createIntentFilter() {
        // Covers every ACTION_ constant above. A new action must also be added here, or registered
        // receivers will not get it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonUtils.ACTION_CONNECT_FAIL);
        filter.addAction(CommonUtils.ACTION_GATT_CONNECTED);
        filter.addAction(CommonUtils.ACTION_GATT_DISCONNECTED);
        filter.addAction(CommonUtils.ACTION_GATT_SERVICE_DISCOVERED);
        filter.addAction(CommonUtils.ACTION_DESCRIPTER_WRITE);
        filter.addAction(CommonUtils.ACTION_READ_DATA_SUCCESS);
        filter.addAction(CommonUtils.ACTION_READ_DATA_FAILED);
        filter.addAction(CommonUtils.ACTION_UPDATE_DATA_FAILED);
        filter.addAction(CommonUtils.ACTION_READ_TIME_SUCCESS);
        filter.addAction(CommonUtils.ACTION_READ_BATTERY_AND_DISCONNECTED);
        return filter;
    }

    /**
     * 保存数据到本地
     *
     * @param key
     * @param values
     */
    public static void savePreference(Context mContext, String key, String values) {
        // commit writes synchronously, and its boolean result is ignored.
        try {
            SharedPreferences sharedPre = mContext.getSharedPreferences(
                    mContext.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPre.edit();
            editor.putString(key, values);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Returns milliseconds since the epoch as a decimal string, not seconds. The trim never
     * changes it.
     */
    public static String currentTimestamp() {
        //Get system timestamp long
        long epoch = System.currentTimeMillis();
        //Get system timestamp string
        String timestamp = String.valueOf(epoch);
        return timestamp.trim();
    }

    public static String currentDateTime() {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        // The output uses the default time zone and a 24-hour clock.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        String dateStr = formatter.format(date);
        return dateStr;
    }
}
