/*
 * Static helpers that tell the push code about the device, installed packages and its own push
 * target. They also keep small pieces of state in three preference files: ticket info, the device
 * id and fingerprint, and counters and flags. Most lookups catch their own failures and turn them
 * into "", 0, false or null, so callers need no try blocks; saveCrashInfo instead declares its
 * errors. Two static fields carry state between calls: a per-thread StrictMode policy that
 * addWhiteList saves and resumeWhiteList restores, and a single wake lock that acqureLock takes
 * and releaseLock drops. Each pair must be called in that order.
 */
package cn.dradaria.neopush.commons;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.upgrade.util.CommonUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Device, package and push-target facts for the push client and service. String getters never
 * return null, since their values go into request forms.
 */
public class AppUtil {

    private static final String PUSH_PACKAGE = Constant.CONTROL_APP_PACKAGES_NAME;
    private static final String SERVICE_CLASS = "cn.dradaria.neopush.service.NeoPushService";
    /**
     * Keeps the policy that addWhiteList replaced for each thread, so resumeWhiteList restores it
     * only on the thread that relaxed it.
     */
    private static final ThreadLocal<StrictMode.ThreadPolicy> sPolicy = new ThreadLocal<StrictMode.ThreadPolicy>();
    /**
     * A single lock for the whole process, shared by acqureLock, isHasLock and releaseLock.
     */
    private static PowerManager.WakeLock sWakeLock;

    /**
     * Lets the current thread touch the disk (preferences) until resumeWhiteList.
     */
    public static void addWhiteList() {
        // allowThreadDiskWrites sets a looser policy and returns the previous one, which is kept
        // here to be restored later.
        sPolicy.set(StrictMode.allowThreadDiskWrites());
    }

    public static void resumeWhiteList() {
        StrictMode.ThreadPolicy policy = sPolicy.get();
        // Without an earlier addWhiteList on this thread nothing changes. Removing the saved
        // policy makes a second call do nothing.
        if (policy != null) {
            StrictMode.setThreadPolicy(policy);
            sPolicy.remove();
        }
    }

    /**
     * True when the separate push app is installed; it then serves every app. Otherwise each app
     * runs its own NeoPushService.
     */
    public static boolean shouldUseNubiaPush(Context context) {
        return isAppInstall(context, PUSH_PACKAGE);
    }

    public static ComponentName getPushServiceComponentName(Context context) {
        // The service class name is the same in both cases; only the package that hosts it
        // changes.
        return new ComponentName(shouldUseNubiaPush(context) ? PUSH_PACKAGE : context.getPackageName(), SERVICE_CLASS);
    }

    public static String getAppID(Context context) {
        return getTicketInfo(context, Constant.CLIENT_APPID);
    }

    public static String getAppKey(Context context) {
        return getTicketInfo(context, Constant.CLIENT_APPKEY);
    }

    public static String getAppPackName(Context context) {
        return getTicketInfo(context, Constant.CLIENT_PACKNAME);
    }

    private static String getTicketInfo(Context context, String key) {
        // MODE_MULTI_PROCESS makes the file be read again when another process has changed it. A
        // missing key gives "".
        return context.getSharedPreferences(Constant.SAVE_TICKET_INFO, Context.MODE_MULTI_PROCESS).getString(key, "");
    }

    public static int getPackageCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            // A failed lookup, such as a package that is not installed, gives 0.
            return 0;
        }
    }

    public static String getPackageVersionName(Context context, String packageName) {
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            // versionName is null when the package declares none.
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isAppInstall(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            // getPackageInfo throws for an absent package, and that is the false case here.
            return false;
        }
    }

    public static boolean isAppRuning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // When the service or the process list is missing, the package counts as not running.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matches the main process and its named sub-processes. For package "a.b", the
                // processes "a.b" and "a.b:push" count, but "a.bc" does not.
                if (info.processName != null && (info.processName.equals(packageName)
                        || info.processName.startsWith(packageName + ":"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Bitmap getAppIcon(Context context, String packageName) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
            // Drawables without an intrinsic size report -1. Clamping to 1 keeps createBitmap from
            // throwing on a size that is zero or negative.
            int width = Math.max(1, icon.getIntrinsicWidth());
            int height = Math.max(1, icon.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, width, height);
            icon.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getAppIconResourceId(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).icon;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * One notification id per package, notify id and message type, so a new message replaces the
     * one shown under the same triple.
     */
    public static int generateActualNotifyId(String packageName, int notifyId, int type) {
        // Example: ("a.b", 3, 1) hashes the text "a.b:3:1", and the same triple always gives the
        // same id.
        return (packageName + ":" + notifyId + ":" + type).hashCode();
    }

    /**
     * The returned list may be changed by the caller.
     */
    public static List<String> getAllImei(Context context) {
        return CommonUtils.getAllImei(context);
    }

    public static String getImei(Context context) {
        List<String> imeis = getAllImei(context);
        // With no IMEI reported the result is "", never null.
        return imeis.isEmpty() ? "" : imeis.get(0);
    }

    public static String getMEID(Context context) {
        return CommonUtils.getMEID(context);
    }

    /**
     * The user id of the phone maker's account, 0 without one.
     */
    public static long getNubiaId(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType(Constant.NUBIA_ACCOUNT_TYPE);
            if (accounts.length > 0) {
                // Only the first account of the type is read. A missing or non-numeric user id
                // makes parseLong throw; the catch below handles it and the result is 0.
                return Long.parseLong(AccountManager.get(context).getUserData(accounts[0],
                        Constant.NUBIA_ACCOUNT_FIELD_USER_ID));
            }
        } catch (Exception e) {
            NeoLog.i("getNubiaId " + e.getMessage());
        }
        return 0;
    }

    public static String getUiVersion() {
        return Build.DISPLAY == null ? "" : Build.DISPLAY;
    }

    public static String getDeviceInternal() {
        return getSystemProperty("ro.build.rom.internal.id");
    }

    public static String getDeviceManufature() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is not part of the public SDK, so it is reached by reflection, and
            // any failure there gives "".
            String value = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The id this device is known by on the push server: the saved one, else a new one (the
     * Android id, or a random UUID) that is saved.
     */
    public static String getDeviceId(Context context) {
        String deviceId = getHasSavedDeviceID(context);
        // Once an id is saved it is returned from then on, even if the Android id later changes.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                // ANDROID_ID can be null or empty, so a random UUID stands in.
                deviceId = UUID.randomUUID().toString();
            }
            // commit writes the id before returning, so the next call and isHasDeviceID already
            // see it.
            deviceIdPrefs(context).edit().putString(Constant.DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    public static boolean isHasDeviceID(Context context) {
        return !TextUtils.isEmpty(getHasSavedDeviceID(context));
    }

    public static String getHasSavedDeviceID(Context context) {
        return deviceIdPrefs(context).getString(Constant.DEVICE_ID, "");
    }

    public static String getSolidDeviceID(Context context) {
        // Gives the same value as getDeviceId and, like it, saves a new id on first use.
        return getDeviceId(context);
    }

    /**
     * True when maker, model, IMEI or system differ from what saveDeviceInfo stored last.
     */
    public static boolean isDeviceChange(Context context) {
        // Before the first saveDeviceInfo the stored value is "". The fingerprint always contains
        // four "|", so the two never match and the result is true.
        return !deviceInfo(context).equals(deviceIdPrefs(context).getString("device_info", ""));
    }

    public static void saveDeviceInfo(Context context) {
        deviceIdPrefs(context).edit().putString("device_info", deviceInfo(context)).commit();
    }

    private static String deviceInfo(Context context) {
        // Example: maker "Acme", model "X1", no IMEI, Android "9" and no internal id give
        // "Acme|X1||9|". A change in any one field changes the string.
        return getDeviceManufature() + "|" + getDeviceModel() + "|" + getImei(context) + "|" + getAndroidVersion()
                + "|" + getDeviceInternal();
    }

    private static SharedPreferences deviceIdPrefs(Context context) {
        // A separate file from the ticket preferences, opened private to this app.
        return context.getSharedPreferences(Constant.SaveDeviceID, Context.MODE_PRIVATE);
    }

    /**
     * The first IPv4 address of a network interface other than loopback, or "".
     */
    public static String getIpAddress(Context context) {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, and
            // IPv6 addresses are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            NeoLog.i("getIpAddress " + e.getMessage());
        }
        return "";
    }

    /**
     * The last known network or GPS fix, as "latitude" and "longitude"; null without one or
     * without the permission.
     */
    public static Map<String, Double> getLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The network provider is asked before GPS. The first provider with any fix wins, even
            // if the other one's fix is newer. A missing location service fails inside the try, so
            // the result is null.
            for (String provider : Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    Map<String, Double> map = new HashMap<String, Double>();
                    map.put(Constant.LATITUDE, location.getLatitude());
                    map.put(Constant.LONGITUDE, location.getLongitude());
                    return map;
                }
            }
        } catch (Exception e) {
            NeoLog.i("getLocation " + e.getMessage());
        }
        return null;
    }

    /**
     * Night runs from 23:00 to 06:00, when the morning wakeup alarm fires.
     */
    public static boolean isNight() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Example: 23:30 and 05:59 count as night, while 06:00 and 22:59 do not.
        return hour >= 23 || hour < 6;
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    public static boolean isNubiaRom(Context context) {
        return "nubia".equalsIgnoreCase(Build.MANUFACTURER) || "nubia".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 on; older releases use isScreenOn.
        return pm != null && (Build.VERSION.SDK_INT >= 20 ? pm.isInteractive() : pm.isScreenOn());
    }

    /**
     * A wake lock held from a ping alarm until the short connection it starts is dropped.
     */
    public static void acqureLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Dropping the earlier lock first keeps at most one lock held, so repeated pings do not
        // stack locks.
        releaseLock();
        sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "neopush:ping");
        // The 30-second timeout frees the lock by itself if releaseLock is never reached.
        sWakeLock.acquire(30 * 1000L);
    }

    public static boolean isHasLock() {
        return sWakeLock != null && sWakeLock.isHeld();
    }

    public static void releaseLock() {
        // Releasing a lock that is no longer held, for example after its timeout, throws.
        // isHasLock checks isHeld to avoid that.
        if (isHasLock()) {
            sWakeLock.release();
        }
        sWakeLock = null;
    }

    /**
     * Failed connections since the last success; after five the ticket is fetched anew.
     */
    public static void addCanNotConnect(Context context) {
        // Reads the count and writes it back one higher, so 4 becomes 5. apply updates memory at
        // once and writes to disk in the background.
        extraPrefs(context).edit().putInt(Constant.CAN_NOT_CONNECT_COUNT, getCanNotConnect(context) + 1).apply();
    }

    public static int getCanNotConnect(Context context) {
        return extraPrefs(context).getInt(Constant.CAN_NOT_CONNECT_COUNT, 0);
    }

    public static void clearCanNotConnect(Context context) {
        extraPrefs(context).edit().putInt(Constant.CAN_NOT_CONNECT_COUNT, 0).apply();
    }

    public static boolean isCanUpload(Context context) {
        // False until setCanUpload(true) is called; CanUploadResetTask sets it back to false.
        return extraPrefs(context).getBoolean("can_upload", false);
    }

    public static void setCanUpload(Context context, boolean canUpload) {
        extraPrefs(context).edit().putBoolean("can_upload", canUpload).apply();
    }

    private static SharedPreferences extraPrefs(Context context) {
        return context.getSharedPreferences(Constant.SP_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A JSON object's members as strings; empty for no or bad JSON.
     */
    public static Map<String, String> parseExtra(String extra) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            // optString turns each value into text: {"n":1,"o":{"k":2}} gives n as "1" and o as
            // the text {"k":2}.
            JSONObject object = new JSONObject(extra);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        } catch (Exception e) {
            NeoLog.i("parseExtra " + e.getMessage());
        }
        return map;
    }

    public static String getErrorinfo(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // The text includes the cause chain, as printStackTrace prints it.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Writes the crash text and the properties to a new file in the files directory.
     */
    public static void saveCrashInfo(Context context, String error, Properties info) throws Exception {
        // The name is the crash prefix followed by the current time in milliseconds; getCrashLogs
        // filters and sorts on it.
        File file = new File(context.getFilesDir(), Constant.CRASH_FILE_NAME_HEAD + System.currentTimeMillis());
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The caller's Properties object is changed here, since it gains an "error" entry.
            info.setProperty("error", error);
            info.store(out, null);
        } finally {
            // The stream is closed even when store throws, and the exception still reaches the
            // caller.
            out.close();
        }
    }

    /**
     * Names of the saved crash files, oldest first.
     */
    public static String[] getCrashLogs(Context context) {
        String[] names = context.getFilesDir().list();
        // list returns null when the directory cannot be read; an empty array is returned in that
        // case.
        if (names == null) {
            return new String[0];
        }
        List<String> logs = new ArrayList<String>();
        for (String name : names) {
            if (name.startsWith(Constant.CRASH_FILE_NAME_HEAD)) {
                logs.add(name);
            }
        }
        // Names differ only in their millisecond suffix, so text order matches time order as long
        // as the suffixes have the same number of digits.
        Collections.sort(logs);
        return logs.toArray(new String[logs.size()]);
    }

    /**
     * When the separate push app was last asked to check for its update.
     */
    public static long getLastRequestUpdateTime(Context context) {
        // 0 means no request has been recorded yet.
        return extraPrefs(context).getLong("request_update_time", 0);
    }

    public static void setRequestUpdateTime(Context context) {
        extraPrefs(context).edit().putLong("request_update_time", System.currentTimeMillis()).apply();
    }

    // No log, version or statistics server stands behind the embedded client: these record
    // nothing.
    public static void uploadVersion(Context context) {
    }

    public static void uploadLogs(Context context, boolean force) {
    }

    public static void trackAppEvent(Context context, String event, String key, String value, Bundle bundle) {
    }
}
