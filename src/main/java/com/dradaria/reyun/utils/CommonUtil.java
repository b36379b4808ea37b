/*
 * Static helpers for an analytics SDK that read device and app facts (identifiers, network type,
 * screen size, version, screen and tablet state), hash and gzip strings, wrap values into a
 * {"data": [...]} JSON object, and store or prune records through ReYunDatabaseUtil. Several
 * methods share the SharedPreferences file named by ReYunConst.REYUN_STORE_PREFERENCE, which holds
 * the generated UUID and the "lastDay" value. Every log helper writes only when ReYunSDKManager
 * reports the IS_DEBUG policy, so permission warnings stay silent in release. The device ID is
 * looked up in this order: ANDROID_ID, then a telephony device ID long enough to pass the check,
 * then the caller's name, then a persisted random UUID.
 */
package com.dradaria.reyun.utils;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import cn.dradaria.analytic.util.NeoLog;

import com.dradaria.reyun.sdk.ReYunSDK;
import com.dradaria.reyun.sdk.ReYunSDKManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

    /**
     * Borrowing ReYunSDK's simple name makes these helpers log under the same tag as the SDK
     * itself.
     */
    private static final String TAG = ReYunSDK.class.getSimpleName();

    /**
     * Maps the telephony network type to a label, and is only reached from getConnectType once
     * mobile data is connected. Types not listed here, such as HSPAP, keep the default "UNKOWN"
     * spelling, so callers must compare against that exact string.
     */
    private static String getNetworkType(Context context) {

        String cMobile = "UNKOWN";
        TelephonyManager telManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int cType = telManager.getNetworkType();

        if (cType == TelephonyManager.NETWORK_TYPE_CDMA) {
            cMobile = "2G";
        } else if (cType == TelephonyManager.NETWORK_TYPE_EDGE) {
            cMobile = "2G";
        } else if (cType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            cMobile = "3G";
        } else if (cType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            cMobile = "3G";
        } else if (cType == TelephonyManager.NETWORK_TYPE_GPRS) {
            cMobile = "2G";
        } else if (cType == TelephonyManager.NETWORK_TYPE_HSDPA) {
            cMobile = "3G";
        } else if (cType == TelephonyManager.NETWORK_TYPE_HSPA) {
            cMobile = "HSPA";
        } else if (cType == TelephonyManager.NETWORK_TYPE_HSUPA) {
            cMobile = "HSUPA";
        } else if (cType == TelephonyManager.NETWORK_TYPE_UMTS) {
            cMobile = "3G";
        } else if (cType == TelephonyManager.NETWORK_TYPE_LTE) {
            cMobile = "4G";
        } else if (cType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            cMobile = "UNKOWN";
        }
        return cMobile;
    }

    /**
     * Asks the package manager whether this app holds the permission. A missing permission goes
     * through loge, so it is logged only under the IS_DEBUG policy.
     */
    public static boolean checkPermissions(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        boolean bool =
                (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        if (!bool) {
            loge(TAG, "Required permission [" + permission + "]");
        }
        return bool;
    }

    /**
     * Subtracts the zone and DST offsets in effect at that instant. For example, with an 8-hour
     * offset and no DST, 28,800,000 becomes 0.
     */
    public static long getUTCTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar
                .add(Calendar.MILLISECOND, -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)));
        return calendar.getTimeInMillis();
    }

    /**
     * The result is end minus start as a decimal string, which is negative when end comes before
     * start.
     */
    public static String getMillisSecondsString(long start, long end) {
        long duration = end - start;
        StringBuilder sb = new StringBuilder();
        sb.append(duration);
        return sb.toString();
    }

    /**
     * Integer division drops minutes and ignores DST: +5:30 gives 19,800,000/1000/3600 = 5, so
     * "+5", while -3:30 gives "-3". The '+' is added only for positive values, and zero yields
     * "0".
     */
    public static String getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        int diff = tz.getRawOffset() / 1000 / 3600;
        StringBuilder sb = new StringBuilder();
        if (diff > 0) {
            sb.append("+");
        }
        sb.append(diff);
        return sb.toString();
    }

    /**
     * name only matters when getDevice finds nothing. If name is then null or blank too, the
     * persisted UUID is returned, so the result is never empty.
     */
    public static String getDeviceID(Context context, String name) {
        String id = getDevice(context);
        if (!isNullOrEmpty(id)) {
            name = id;
        }
        if (isNullOrEmpty(name)) {
            name = getUUID(context);
        }
        return name;
    }

    /**
     * A UUID is generated on the first call and stored under KEY_UUID, and later calls return the
     * same value. A stored value that is blank is replaced. apply() writes asynchronously, so a
     * call made right after still reads the in-memory value.
     */
    public static String getUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ReYunConst.REYUN_STORE_PREFERENCE, Context.MODE_PRIVATE);
        String uuid = sp.getString(ReYunConst.KEY_UUID, "");
        if (isNullOrEmpty(uuid)) {
            uuid = UUID.randomUUID()
                    .toString();
            sp.edit()
                    .putString(ReYunConst.KEY_UUID, uuid)
                    .apply();
        }
        return uuid;
    }

    /**
     * ANDROID_ID is preferred. The telephony ID is used only when that is empty and is dropped to
     * "" unless it passes isImeiValid.
     */
    private static String getDevice(Context context) {
        String result = getAndroidId(context);
        if (isNullOrEmpty(result)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result = tm.getDeviceId();
            if (!isImeiValid(result)) {
                result = "";
            }
        }
        return result;
    }

    /**
     * Returns the raw telephony device ID without the length check used by getDevice, so it may be
     * null or short.
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Valid means non-blank and at least 14 characters long; nothing else about the content is
     * checked.
     */
    private static boolean isImeiValid(String imei) {
        boolean isValid = false;
        if (!isNullOrEmpty(imei) && imei.length() >= 14) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Hashes the bytes in the platform default charset. Each byte is masked to 0..255 and padded
     * to two hex digits, so 0x0A becomes "0a", and the 32-character result is uppercased.
     */
    public static String MD5(String text) {

        byte[] name = text.getBytes();
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.update(name, 0, name.length);
        byte[] md_b = digest.digest();
        StringBuilder str = new StringBuilder();
        for (byte i : md_b) {
            int temp = i & 0xFF;

            if (temp <= 0XF) {
                str.append('0');
            }
            str.append(Integer.toHexString(temp));
        }

        return str.toString()
                .toUpperCase(Locale.getDefault());
    }

    /**
     * One fixed ANDROID_ID value is treated as absent and returned as "". A null setting is passed
     * through as null.
     */
    public static String getAndroidId(Context context) {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.equals("9774d56d682e549c")) {
            return "";
        } else {
            return androidId;
        }
    }

    /**
     * Unlike the one-argument overload, this does no filtering; defaultId is used only when the
     * setting is null.
     */
    public static String getAndroidId(Context context, String defaultId) {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            return androidId;
        } else {
            return defaultId;
        }
    }

    /**
     * The caller's name is replaced only when READ_PHONE_STATE is granted and the operator name is
     * non-blank.
     */
    public static String getSimOperatorName(Context context, String name) {
        String simOperatorName;
        if (checkPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simOperatorName = telManager.getSimOperatorName();

            if (!isNullOrEmpty(simOperatorName)) {
                name = simOperatorName;
            }
        }
        return name;
    }

    /**
     * Formats the default display's pixel size as width*height, for example "1080*1920".
     */
    public static String getPhoneResolution(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);

        StringBuilder sb = new StringBuilder();
        sb.append(dm.widthPixels)
                .append("*")
                .append(dm.heightPixels);
        return sb.toString();
    }

    /**
     * Same check as checkPermissions, but without logging.
     */
    public static boolean checkPhoneState(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the OS release string only when READ_PHONE_STATE is granted, and null otherwise.
     */
    public static String getSdkVersion(Context context) {
        String result = null;
        if (checkPhoneState(context)) {
            result = Build.VERSION.RELEASE;
            if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.IS_DEBUG)) {
                Log.e("android_osVersion", "OsVerson" + result);
            }
        } else {
            if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.IS_DEBUG)) {
                Log.e("android_osVersion", "OsVerson get failed");
            }
        }
        return result;
    }

    /**
     * Returns versionName, or "" when it is null, empty, or the lookup throws.
     */
    public static String getCurVersion(Context context) {
        String curVersion = "";
        try {
            curVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            if ((curVersion != null) && (curVersion.length() > 0)) {
                return curVersion;
            }

            curVersion = "";
        } catch (Exception e) {
            if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.IS_DEBUG)) {
                Log.e("VersionInfo", "Exception", e);
            }
        }
        return curVersion;
    }

    /**
     * Only tests that the sensor service exists; no particular sensor is checked.
     */
    public static boolean isHaveGravity(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null;

    }

    /**
     * Requires INTERNET. The active network's type name is uppercased and compared to "WIFI", and
     * a null or unavailable network gives false.
     */
    public static boolean isNetworkTypeWifi(Context context) {
        boolean result = false;

        if (checkPermissions(context, Manifest.permission.INTERNET)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if ((info != null) && info.isAvailable() && info.getTypeName()
                    .toUpperCase(Locale.getDefault())
                    .equals("WIFI")) {
                result = true;
            }
        } else {
            if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.IS_DEBUG)) {
                loge(TAG, "lost----> " + Manifest.permission.INTERNET);
            }
        }

        return result;
    }

    /**
     * Wi-Fi wins when both Wi-Fi and mobile are connected, and mobile is labeled by
     * getNetworkType. "unknown" is returned when neither is connected or INTERNET is missing.
     */
    public static String getConnectType(Context context) {
        String type = "unknown";
        if (checkPermissions(context, Manifest.permission.INTERNET)) {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if ((wifi != null) && wifi.isAvailable() && wifi.isConnected()) {
                type = "WIFI";
            } else if ((mobile != null) && mobile.isAvailable() && mobile.isConnected()) {
                type = getNetworkType(context);
            }
        } else {
            loge(TAG, "lost----> " + Manifest.permission.INTERNET);
        }
        return type;
    }

    /**
     * Same result as getCurVersion; failures go through loge instead.
     */
    public static String getVersion(Context context) {
        String version = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;

            if ((version == null) || (version.length() <= 0)) {
                version = "";
            }
        } catch (Exception e) {
            loge(TAG, "Exception:" + e.getMessage());
        }
        return version;
    }

    /**
     * All four log helpers drop the message unless the IS_DEBUG policy is set.
     */
    public static void logd(String tag, String str) {
        if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.IS_DEBUG)) {
            Log.d(tag, str);
        }
    }

    public static void logi(String tag, String str) {
        if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.IS_DEBUG)) {
            Log.i(tag, str);
        }
    }

    public static void logw(String tag, String str) {
        if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.IS_DEBUG)) {
            Log.w(tag, str);
        }
    }

    public static void loge(String tag, String str) {
        if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.IS_DEBUG)) {
            Log.e(tag, str);
        }
    }

    /**
     * The screen-size values are ordered, so comparing with >= LARGE also counts XLARGE as a
     * tablet.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources()
                .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns true as soon as any network reports CONNECTED. It runs no permission check of its
     * own.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean flag = false;
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo anInfo : info) {
                    if (NetworkInfo.State.CONNECTED == anInfo.getState()) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Whitespace-only strings count as empty because the string is trimmed first.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.trim()
                .length() == 0;
    }

    /**
     * The warning is logged whenever the result equals the default, even if data itself held that
     * value. A null defaultValue throws NullPointerException at the equals call.
     */
    public static String checkStringValue(String data, String defaultValue, String log) {
        String result = data;
        if (isNullOrEmpty(data)) {
            result = defaultValue;
        }
        if (defaultValue.equals(result)) {
            logw(TAG, log);
        }
        return result;
    }

    /**
     * name is used only when the package lookup fails. A null versionName is returned as null.
     */
    public static String getVersionName(Context context, String name) {
        String version = null;
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            version = packageInfo.versionName;
        } else {
            version = name;
        }

        return version;
    }

    /**
     * Encodes as UTF-8, gzips, and decodes with ISO-8859-1, which maps each byte to one char.
     * Encoding the result back with ISO-8859-1 therefore restores the exact gzip bytes.
     */
    public static String zip(String str) throws UnsupportedEncodingException, IOException {
        byte[] gzipBuffer = zip(str.getBytes("UTF-8"));
        return new String(gzipBuffer, "iso-8859-1");
    }

    /**
     * close() writes the gzip trailer, so the bytes must be read only after it.
     */
    private static byte[] zip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(out);
        gos.write(bytes);
        gos.close();
        return out.toByteArray();
    }

    /**
     * Gives the same encoding as zip, but a null or blank input is returned unchanged and the
     * input is streamed in chunks.
     */
    public static String compress(String jsonStr) throws IOException {
        if (!isNullOrEmpty(jsonStr)) {
            ByteArrayInputStream inputList = new ByteArrayInputStream(jsonStr.getBytes("utf-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            compress(inputList, out);
            jsonStr = new String(out.toByteArray(), "iso-8859-1");
        }
        return jsonStr;
    }

    /**
     * Reads up to 2096 bytes at a time until read returns -1. finish() completes the gzip stream
     * before close.
     */
    private static void compress(ByteArrayInputStream bis, ByteArrayOutputStream out) throws IOException {
        int count;
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        byte[] data = new byte[2096];
        while ((count = bis.read(data)) > 0) {
            gzip.write(data, 0, count);
        }
        gzip.finish();
        gzip.flush();
        gzip.close();
    }

    /**
     * Stores type as "what", content as "value" and the current epoch seconds as "priority". The
     * database is opened and closed around the insert. Returns the new row id, or -1 when anything
     * throws.
     */
    public static long addRecordToDbase(Context ctx, String type, byte[] content) {
        long id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("what", type);
            values.put("value", content);
            values.put("priority", (int) (System.currentTimeMillis() / 1000));

            ReYunDatabaseUtil mReYunDatabaseUtil = ReYunDatabaseUtil.getInstance(ctx);

            mReYunDatabaseUtil.open();
            id = mReYunDatabaseUtil.insertToGame(values);
            mReYunDatabaseUtil.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logi(TAG, "addRecordToDbase with id->" + id);
        return id;
    }

    /**
     * Opens, deletes the row with this id, and closes; failures are printed and swallowed.
     */
    public static void removeRecordFromDbase(Context ctx, String id) {
        try {
            ReYunDatabaseUtil mReYunDatabaseUtil = ReYunDatabaseUtil.getInstance(ctx);
            mReYunDatabaseUtil.open();
            mReYunDatabaseUtil.deleteFromGameById(id);
            mReYunDatabaseUtil.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * expiredSeconds is in seconds, matching ReYunConst.DATABASE_EXPIRED_SECONDS; errors are
     * swallowed as in removeRecordFromDbase.
     */
    public static void clearExpiredRecordFromDbase(Context ctx, int expiredSeconds) {
        try {
            ReYunDatabaseUtil mReYunDatabaseUtil = ReYunDatabaseUtil.getInstance(ctx);

            mReYunDatabaseUtil.open();
            mReYunDatabaseUtil.deleteFromGameByExpiredSeconds(expiredSeconds);
            mReYunDatabaseUtil.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each argument becomes one array element, in order: packData("a", 1) gives {"data":["a",1]}.
     */
    public static JSONObject packData(Object... datas) {
        JSONObject allJsonObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (Object data : datas) {
            jsonArray.put(data);
        }
        try {
            allJsonObj.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return allJsonObj;
    }

    /**
     * Same shape as the varargs overload. Passing a List<Object> selects this one, so its elements
     * are spread into the array instead of nesting the list. A null list throws.
     */
    public static JSONObject packData(List<Object> params) {
        JSONObject allJsonObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (Object param : params) {
            jsonArray.put(param);
        }
        try {
            allJsonObj.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return allJsonObj;
    }

    /**
     * Returns 0 when "lastDay" has never been stored through setLastDay.
     */
    public static int getLastDay(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ReYunConst.REYUN_STORE_PREFERENCE, Context.MODE_PRIVATE);
        return sp.getInt("lastDay", 0);
    }

    public static void setLastDay(Context context, int lastDay) {
        SharedPreferences sp = context.getSharedPreferences(ReYunConst.REYUN_STORE_PREFERENCE, Context.MODE_PRIVATE);
        sp.edit()
                .putInt("lastDay", lastDay)
                .apply();
    }

    /**
     * Returns the lowercase 40-character SHA-1 hex of the default-charset bytes, or "" if SHA-1 is
     * unavailable.
     */
    public static String checkSum(String param) {
        return SHA1(param);
    }

    private static String SHA1(String text) {
        String result = "";
        try {
            MessageDigest messagedigest;
            messagedigest = MessageDigest.getInstance("SHA-1");
            messagedigest.update(text.getBytes());
            byte[] cipherbyte = messagedigest.digest();
            StringBuffer buf = new StringBuffer();
            for (byte aCipherbyte : cipherbyte) {
                // Pads single-digit hex values with a leading 0 so every byte takes two
                // characters.
                String hex = Integer.toHexString(0xFF & aCipherbyte);
                if (hex.length() < 2) {
                    buf.append(0);
                }
                buf.append(hex);
            }
            result = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The threshold counts characters, not encoded bytes: 65,536 or more means true, and null
     * means false.
     */
    public static boolean isNeedGzip(String param) {
        boolean result = false;
        if (param != null) {
            int length = param.length();
            if (length >= 64 * 1024) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Math.random() is in [0, 1), so the truncated value lies between 0 and 1,999,999,998.
     */
    public static String getRid() {
        double temp = Math.random() * (2000000000 - 1);
        return String.valueOf((int) temp);
    }

    /**
     * Returns null when the package is not installed or the lookup throws, and callers check for
     * that.
     */
    private static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
            NeoLog.i("getPackageInfo:" + e.toString());
        }
        return packageInfo;
    }

    /**
     * Returns 1 only when that package is installed with versionCode of at least
     * STR_AES_TRAFFIC_VERSION_CODE (30), and 0 otherwise.
     */
    public static int canAesToTrafficControl(Context context) {
        int canDataTransferTotrafficControl = 0;
        try {
            PackageInfo pi = getPackageInfo(context, "cn.dradaria.trafficcontrol");
            if (pi != null && pi.versionCode >= ReYunConst.STR_AES_TRAFFIC_VERSION_CODE) {
                canDataTransferTotrafficControl = 1;
            }
        } catch (Exception e) {
            NeoLog.e("canTransferDataToTrafficControl:" + e.toString());
        }
        return canDataTransferTotrafficControl;
    }

    /**
     * Same pattern as canAesToTrafficControl, with a fixed threshold of versionCode 200 for a
     * different package.
     */
    public static int canAesToPush(Context context) {
        int pushAesToIPush = 0;
        try {
            final int pushVersionCode = 200;
            PackageInfo pi = getPackageInfo(context, "cn.dradaria.neopush");
            if (pi != null) {
                int versionCode = pi.versionCode;
                if (versionCode >= pushVersionCode) {
                    pushAesToIPush = 1;
                }
                NeoLog.i("canTransferDataToTrafficControl:" +
                        pushAesToIPush + ",pushCode:" + versionCode);

            }
        } catch (Exception e) {
            NeoLog.e("canTransferDataToTrafficControl:" + e.toString());
        }
        return pushAesToIPush;
    }

    /**
     * Builds a TelephonyManager through reflection with the application context. Both getImei
     * overloads are looked up before branching, so if either one is missing, nothing is collected.
     * On multi-SIM devices the slot from the global setting is read first, then the other slot (0
     * and 1 swap), skipping empty and duplicate values. Any exception returns whatever was
     * collected so far, possibly an empty list.
     */
    public static List<String> getAllImei(Context context) {
        List<String> imeis = new ArrayList<>();
        try {
            int primarySlot = Settings.Global.getInt(context.getContentResolver(), "config.pre_primary_slot", 0);
            NeoLog.i("Apputil", "primarySlot=" + primarySlot);
            //获取构造函数并使用
            Class<?> clz = Class.forName("android.telephony.TelephonyManager");
            NeoLog.i("Apputil", "clz=" + clz.getName());
            Class<?>[] ptypes = {Context.class};
            Object[] pvalues = {context.getApplicationContext()};
            Constructor<?> con = clz.getConstructor(ptypes);
            Object instance = con.newInstance(pvalues);
            NeoLog.i("Apputil", "instance=" + instance.getClass()
                    .toString());

            Method isMultiSimMethod = clz.getDeclaredMethod("isMultiSimEnabled");
            final boolean isMultiSim = (Boolean) isMultiSimMethod.invoke(instance);
            NeoLog.i("Apputil", "isMultiSimEnabled = " + isMultiSim);

            Method getimei = clz.getDeclaredMethod("getImei", int.class);

            Method getimei2 = clz.getDeclaredMethod("getImei");
            if (isMultiSim) {
                String imei1 = (String) getimei.invoke(instance, primarySlot);
                if (!TextUtils.isEmpty(imei1)) {
                    imeis.add(imei1);
                }
                String imei2 = (String) getimei.invoke(instance, primarySlot == 0 ? 1 : 0);
                if (!TextUtils.isEmpty(imei2) && !imeis.contains(imei2)) {
                    imeis.add(imei2);
                }
            } else {
                String imei = (String) getimei2.invoke(instance);
                if (!TextUtils.isEmpty(imei) && !imeis.contains(imei)) {
                    imeis.add(imei);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            NeoLog.i("Apputil", "exceoption=" + e.getMessage());
        }
        return imeis;
    }

    /**
     * Returns false if the power service call throws.
     */
    public static boolean isScreenOn(Context ctx) {
        boolean screenOn = false;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
            // 如果为true，则表示屏幕正在使用，false则屏幕关闭。
        } catch (Exception e) {

        }
        return screenOn;
    }

    /**
     * Returns "" only if the lookup throws; getLine1Number itself may return null.
     */
    public static String getTelNo(Context ctx) {
        String telNum = "";
        try {
            TelephonyManager phoneMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            telNum = phoneMgr.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return telNum;
    }

}
