/*
 * Collects the storage, network, identifier and request-encoding helpers that the upgrade flow
 * uses. Most helpers run on a shared instance from getInstance, while doExec, getAllImei and
 * getMEID are static. Storage paths use the external storage root when its state is MEDIA_MOUNTED
 * and fall back to the app's cache directory otherwise. Request parameters go into a map, the map
 * is handed to AesFormatDataImpl.encodeParms, and the same map is then flattened by genParmsString
 * into a key=value&key=value string. The identifier lookups use reflection and log any exception
 * instead of throwing it, so callers get whatever was collected or null.
 */
package cn.dradaria.upgrade.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;

import cn.dradaria.upgrade.http.DownloadRequest;
import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.util.encode.InterceptorClientException;
import cn.dradaria.upgrade.util.encode.format.AesFormatDataImpl;
import cn.dradaria.upgrade.util.encode.format.FormatData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommonUtils {
    private static final String TAG = "CommonUtils";
    /**
     * Shared instance, created by getInstance the first time it finds none.
     */
    private static CommonUtils mCommonUtils;

    /**
     * Creates the instance when the field is still null and otherwise returns the stored one.
     */
    public static CommonUtils getInstance() {
        if (mCommonUtils == null) {
            synchronized (CommonUtils.class) {
                mCommonUtils = new CommonUtils();
            }
        }
        return mCommonUtils;
    }

    /**
     * True only when the currently active network is Wi-Fi and connected. With no active network,
     * getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isWifiConnected(final Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetInfo = connectivityManager.getActiveNetworkInfo();
        return wifiNetInfo != null && wifiNetInfo.getType() == ConnectivityManager.TYPE_WIFI
                && wifiNetInfo.isConnected();
    }

    /**
     * Same test as isWifiConnected, but for a mobile-data active network.
     */
    public boolean isMobileConnected(final Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetInfo = connectivityManager.getActiveNetworkInfo();
        return mobileNetInfo != null && mobileNetInfo.getType() == ConnectivityManager.TYPE_MOBILE
                && mobileNetInfo.isConnected();
    }

    /**
     * Returns "<root>/<cachePath>/" with a trailing separator, where root is external storage or
     * the app cache dir. A missing folder is made by creating a sibling named cachePath plus the
     * current millis and renaming it onto the target. For example, cachePath "apk" at millis 12345
     * creates ".../apk12345/" and then renames it to ".../apk/". The result is null if the folder
     * still does not exist afterwards.
     */
    public String getCachePath(final Context context, final String cachePath) {
        String path = null;
        String tmp = null;
        if (checkSDCard()) {
            path = Environment.getExternalStorageDirectory().getPath() + File.separator + cachePath
                    + File.separator;
            tmp = Environment.getExternalStorageDirectory().getPath() + File.separator + cachePath
                    + System.currentTimeMillis() + File.separator;
        } else {
            path = context.getCacheDir().getPath() + File.separator + cachePath + File.separator;
            tmp = context.getCacheDir().getPath() + File.separator + cachePath
                    + System.currentTimeMillis() + File.separator;
        }

        File tmpF = new File(tmp);
        File pathF = new File(path);
        if (!pathF.exists()) {
            // A failed mkdirs is only logged here. The rename is still attempted, and the
            // existence check below decides the result.
            boolean success = tmpF.mkdirs();
            if (!success) {
                Ulog.e(TAG, "tmp Mkdir Failure!!!");
            }

            tmpF.renameTo(pathF);
            // The return value of renameTo is ignored, so this existence check is what detects
            // failure.
            if (!pathF.exists()) {
                Ulog.e(TAG, "ReName PathDir Failure!!!");
                path = null;
            }
        }
        return path;
    }

    /**
     * Builds the "Upgrade" folder path under external storage or the app cache dir but does not
     * create it. Disk reads are allowed under StrictMode only while storage state and paths are
     * looked up, and the caller's thread policy is restored before returning.
     */
    public String getDefaultPath(final Context context) {
        String str = null;
        StrictMode.ThreadPolicy thread = StrictMode.getThreadPolicy();
        StrictMode.allowThreadDiskReads();
        if (checkSDCard()) {
            str = Environment.getExternalStorageDirectory().getPath() + File.separator + "Upgrade" + File.separator;

        } else {
            str = context.getCacheDir().getPath() + File.separator + "Upgrade" + File.separator;
        }

        if (null == str || TextUtils.isEmpty(str)) {
            Ulog.e(TAG, "Get Default Path Error!!!");
        }

        StrictMode.setThreadPolicy(thread);
        return str;
    }

    /**
     * Free space in MB on the same root getCachePath would choose. Block size times free blocks
     * gives bytes, and ">> 20" divides by 1,048,576. For example, 4096-byte blocks with 512000
     * free give 2,097,152,000 bytes, which is 2000 MB.
     */
    public long getCacheFreeSize(final Context context) {
        String cachepath;
        if (checkSDCard()) {
            cachepath = Environment.getExternalStorageDirectory().getPath();
        } else {
            cachepath = context.getCacheDir().getPath();
        }

        StatFs fileStats = new StatFs(cachepath);
        long blockSize = fileStats.getBlockSize();
        long blockNum = fileStats.getFreeBlocks();
        return (blockSize * blockNum) >> 20;
    }

    /**
     * Only MEDIA_MOUNTED counts as usable, so a read-only or absent card sends callers to the
     * cache dir.
     */
    private boolean checkSDCard() {
        String sdcardState = Environment.getExternalStorageState();
        return sdcardState.equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Checks for an already downloaded APK at download path plus save file name. The two are
     * joined with no separator, so the download path must end with one, as the paths built above
     * do. The file's MD5 is compared case-insensitively with getCheckSumNew, and on a mismatch the
     * file is deleted so a stale or partial download is not reused. The result is false for a null
     * request, a missing file or an unreadable hash.
     */
    public boolean isNewVersionApkExist(final DownloadRequest request) {
        boolean isNewVersionApkExist = false;
        if (request != null) {
            String path = request.getDownloadPath() + request.getSaveFileName();
            if (isFileExist(path)) {
                String md5 = MD5Util.getFileMD5(path);
                if (md5 != null) {
                    String newdowndload = request.getCheckSumNew();
                    if (md5.equalsIgnoreCase(newdowndload)) {
                        isNewVersionApkExist = true;
                    } else {
                        File file = new File(path);
                        file.delete();
                        isNewVersionApkExist = false;
                    }
                } else {
                    isNewVersionApkExist = false;
                }
            } else {
                isNewVersionApkExist = false;
            }
        } else {
            isNewVersionApkExist = false;
        }
        return isNewVersionApkExist;
    }

    /**
     * False for a null or empty path. Otherwise it reports File.exists, which is true for
     * directories too.
     */
    public boolean isFileExist(final String path) {
        boolean isExist = false;
        if ((path != null) && (!TextUtils.isEmpty(path))) {
            File file = new File(path);
            isExist = file.exists();
        }

        return isExist;
    }

    /**
     * Returns null for null or empty input. It returns "" when decodeOuput throws
     * InterceptorClientException, because restmp is set to "" before the try. Note that key is
     * passed before authId in the call.
     */
    public String decodeResult(final String result, final String authId,
            final String key) {
        String restmp = null;
        if (result != null && !TextUtils.isEmpty(result)) {
            restmp = "";
            FormatData formats = new AesFormatDataImpl();
            try {
                restmp = formats.decodeOuput(result, key, authId);

            } catch (InterceptorClientException e) {
                e.printStackTrace();
            }
        }
        return restmp;
    }

    /**
     * Fills a map from the APK info plus auth_token_id, hands it to the encoder, and serializes it
     * without URL-encoding. Because the map is a HashMap, the order of the pairs in the output is
     * not fixed.
     */
    public String initParam(final PostApkInfo apkinfo, final String authTokenId,
            final String key) throws InterceptorClientException,
            UnsupportedEncodingException {
        FormatData format = new AesFormatDataImpl();
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("version_code", apkinfo.getVersionCode());
        parameters.put("version_name", apkinfo.getVersionName());
        parameters.put("check_sum", apkinfo.getCheckSum());
        parameters.put("unique_key", apkinfo.getUniqueKey());
        parameters.put("patch_value", apkinfo.getJsonPatchValue());
        parameters.put("auth_token_id", authTokenId);
        format.encodeParms(parameters, key, authTokenId);
        return genParmsString(false, parameters);
    }

    /**
     * Adds auth_token_id into the caller's own map, so the caller sees that entry after the call,
     * then encodes and serializes like initParam.
     */
    public String encodeParam(final Map<String, Object> paramters,
            final String authTokenId, final String key)
            throws InterceptorClientException, UnsupportedEncodingException {
        FormatData format = new AesFormatDataImpl();
        paramters.put("auth_token_id", authTokenId);
        format.encodeParms(paramters, key, authTokenId);
        return genParmsString(false, paramters);
    }

    /**
     * Turns each entry into key=value joined by "&". A Collection becomes an array, and each
     * element gets its own pair, so {"ids":[1,2]} yields "ids=1&ids=2". When isencode is true,
     * values are URL-encoded as UTF-8 while keys never are. Both callers pass false.
     */
    private String genParmsString(boolean isencode,
            Map<String, Object> parameters) throws UnsupportedEncodingException {
        StringBuffer outParam = new StringBuffer();
        if (null != parameters) {
            for (Iterator<Map.Entry<String, Object>> it = parameters.entrySet()
                    .iterator(); it.hasNext();) {
                Map.Entry<String, Object> e = it.next();
                String key = e.getKey();
                Object val = e.getValue();
                if (val instanceof Collection<?>) {
                    val = ((Collection<?>) val).toArray();
                }
                if (val.getClass().isArray()) {
                    for (int i = 0, len = ((Object[]) val).length; i < len; i++) {
                        Object o = ((Object[]) val)[i];
                        String obj = o.toString();
                        if (isencode) {
                            obj = URLEncoder.encode(obj, "utf-8");
                        }
                        outParam.append(key).append("=").append(obj);
                        // Separator between elements of one array value. The check at the end of
                        // the loop adds the separator between map entries.
                        if (i + 1 < len) {
                            outParam.append("&");
                        }
                    }
                } else {
                    if (isencode) {
                        String value = val.toString();
                        value = URLEncoder.encode(value, "utf-8");
                        outParam.append(key).append("=").append(value);
                    } else {
                        outParam.append(key).append("=").append(val);
                    }

                }
                if (it.hasNext()) {
                    outParam.append("&");
                }
            }
        }
        return outParam.toString();
    }

    /**
     * Runs cmd through Runtime.exec, which splits on whitespace without a shell. It reads all
     * standard output, then all standard error, and appends each line with "\n" after a leading
     * "\n". On IOException the message is appended to whatever was already read.
     */
    public static String doExec(String cmd) {
        String ret = "\n";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            String line = null;

            while ((line = reader.readLine()) != null) {
                ret += line + "\n";
            }

            reader = new BufferedReader(new InputStreamReader(
                    process.getErrorStream()));

            while ((line = reader.readLine()) != null) {
                ret += line + "\n";
            }

        } catch (IOException e) {
            e.printStackTrace();
            ret += e.getMessage();
        }

        return ret;
    }

    /**
     * Uses the free space on the external storage root in whole MB, with integer division, and
     * ignores the mount state. The result is true only when that space is strictly greater than
     * packageSize + 100, so packageSize is taken in MB. For example, 500 MB free and packageSize
     * 400 gives 500 > 500, which is false.
     */
    public boolean isStorageEnough(long packageSize) {
        boolean result = false;
        StrictMode.ThreadPolicy thread = StrictMode.getThreadPolicy();
        StrictMode.allowThreadDiskReads();
        File path = Environment.getExternalStorageDirectory(); // get root
                                                               // path
        long availableSize = path.getFreeSpace() / (1024 * 1024);// MB
        Ulog.d(TAG, "isStorageEnough aviableSize: " + availableSize
                + " need size: " + packageSize);
        StrictMode.setThreadPolicy(thread);
        result = availableSize > (packageSize + 100);

        return result;
    }

    /**
     * Reads the primary slot from the global setting "config.pre_primary_slot" (default 0) and
     * builds a TelephonyManager by reflection with the application context. With multi-SIM
     * enabled, it queries the primary slot first and then the other one. Otherwise it calls the
     * no-argument getImei. Empty and duplicate values are skipped, and any exception ends the
     * lookup with the list collected so far.
     */
    @SuppressLint("NewApi")
    public static List<String> getAllImei(Context context) {
        List<String> imeiList = new ArrayList<String>();

        try {
            int sim = Settings.Global.getInt(context.getContentResolver(),
                    "config.pre_primary_slot", 0);
            Ulog.w(TAG, "primarySlot=" + sim);
            Class<?> clz = Class
                    .forName("android.telephony.TelephonyManager");
            Ulog.w(TAG, "clz=" + clz.getName());
            Class<?>[] params = { Context.class };
            Object[] values = { context.getApplicationContext() };
            Object instance = clz.getConstructor(params).newInstance(values);
            Ulog.w(TAG, "instance=" + instance.getClass());

            Method methodisMultiSimEnabled = clz.getDeclaredMethod(
                    "isMultiSimEnabled", new Class<?>[] {});
            boolean isMultiSimEnabled = (Boolean) methodisMultiSimEnabled
                    .invoke(instance, new Object[0]);
            Ulog.w(TAG, "isMultiSimEnabled = " + isMultiSimEnabled);

            // method getImei
            Method methodGetImeiForSlot = clz.getDeclaredMethod("getImei",
                    new Class<?>[] { int.class });
            Method methodGetImeiDefault = clz.getDeclaredMethod("getImei",
                    new Class<?>[] {});
            String imei = null;
            if (isMultiSimEnabled) {
                imei = (String) methodGetImeiForSlot
                        .invoke(instance, new Object[] { sim });
                if (!TextUtils.isEmpty(imei)) {
                    imeiList.add(imei);
                }

                // Switches to the other slot: 0 becomes 1, and any other value, such as 1 or 2,
                // becomes 0.
                sim = sim == 0 ? 1 : 0;
                imei = (String) methodGetImeiForSlot.invoke(instance,
                        new Object[] { sim });

                if (!TextUtils.isEmpty(imei) && !imeiList.contains(imei)) {
                    imeiList.add(imei);
                }
            } else {
                imei = (String) methodGetImeiDefault
                        .invoke(instance, new Object[] {});
                if (!TextUtils.isEmpty(imei)) {
                    if (!imeiList.contains(imei)) {
                        imeiList.add(imei);
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Ulog.w(TAG, "exceoption=" + ex.getMessage());
        }

        return imeiList;
    }

    /**
     * Calls the static getDefault of the class named in the string, then its getMeid with the
     * primary slot from the same global setting. The result is null when the class or either
     * method is missing or the call throws.
     */
    @SuppressLint("NewApi")
    public static String getMEID(Context context) {
        String meid = null;

        try {

            int snCard = Settings.Global.getInt(
                    context.getContentResolver(),
                    "config.pre_primary_slot", 0);

            Class<?> telMClass = Class
                    .forName("cn.dradaria.telframeadapter.common.NBTelephonyManager");
            Method getInstanceMethod = telMClass.getDeclaredMethod(
                    "getDefault", (Class<?>[]) null);
            Object nbtelManager = getInstanceMethod.invoke(null,
                    (Object[]) null);
            Method getMeidMethod = telMClass.getDeclaredMethod("getMeid",
                    new Class[] { int.class });
            meid = (String) getMeidMethod
                    .invoke(nbtelManager, snCard);
            Ulog.w(TAG, "meid = " + meid);
        } catch (Exception ex) {
            ex.printStackTrace();
            Ulog.w(TAG, "exceoption=" + ex.getMessage());
        }

        return meid;
    }

}
