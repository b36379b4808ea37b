/*
 * Reads the app's own version from PackageManager and runs time-window checks whose last timestamp
 * is kept in PrefEditor's common preference file. checkTime is the core: stopOverDo builds a
 * throttle on it, and updateNubiaConfigParams uses it to decide whether to reset the event
 * collection counter. Results are published by writing NubiaConfig's static fields, so callers
 * read them there afterwards.
 */
package cn.dradaria.analytic.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.dradaria.analytic.sdk.NubiaConfig;

public class CommonUtils {
    private static final String TAG = "CommonUtils";

    public static String getVersion(Context context) {

        String version = null;

        PackageManager pm = context.getPackageManager();

        PackageInfo pInfo;
        try {

            pInfo = pm.getPackageInfo(context.getPackageName(), 0);

            version = pInfo.versionCode + "\n" + pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Unlike getVersion, returns an empty string rather than null when the lookup fails.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns true when called again within dstTimeLength of the stored time;
     * otherwise stores the current time and returns false.
     */
    public static boolean stopOverDo(Context context, String preferKey, long dstTimeLength) {
        boolean overFlow = false;
        // When the window has passed, the call is allowed and the window restarts at now.
        // Otherwise the stored time is kept, apart from checkTime's own reset.
        if (checkTime(context, preferKey, dstTimeLength)) {
            overFlow = false;
            writeTime(context, preferKey, System.currentTimeMillis());
        } else {
            overFlow = true;
        }
        return overFlow;
    }

    public static void writeTime(Context context, String preferKey, long currentTime) {
        PrefEditor.writeCommonLong(context, preferKey, currentTime);
    }

    /**
     * True once at least time milliseconds have passed since the stored timestamp. A key never
     * written reads as 0, so the first check is true. Example: stored 1000, now 1500, time 600
     * gives delta 500 and false. A stored time later than now is rewritten to now, and the result
     * is false for any positive time.
     */
    public static boolean checkTime(Context context, String preferKey, long time) {
        long preferTime = PrefEditor.readCommonLong(context, preferKey, 0);
        long delta = (System.currentTimeMillis() - preferTime);
        NeoLog.e(TAG, "checkTime-delta:" + delta + " dstTime:" + time);
        if (delta < 0) {
            writeTime(context, preferKey, System.currentTimeMillis());
        }
        return !(delta < time);
    }

    /**
     * 更新当前配置
     *
     * @param context
     */
    public static void updateNubiaConfigParams(Context context) {
        // Reset the event collect count once the collect interval has passed
        long timeNow = System.currentTimeMillis();
        // The window start is read from the common preference key
        // NubiaConfig.Rom.EVENT_COLLECT_TIME, while the reset below stores its time through
        // SharedPreferEditor.
        boolean needReset = checkTime(context,
                NubiaConfig.Rom.EVENT_COLLECT_TIME, NubiaConfig.sEventCollectTimeInterval);
        if (needReset) {
            SharedPreferEditor.setEventCollectNumber(context,0);
            SharedPreferEditor.setEventCollectTime(context,System.currentTimeMillis());
            NubiaConfig.sEventCollectNum = 0;
            NeoLog.e(TAG, "event collect time is exceed,so reset time");
        } else {
            NubiaConfig.sEventCollectNum = SharedPreferEditor.getEventCollectNumber(context);
        }
        // Read after any reset, so a restarted window shows its freshly stored time.
        NubiaConfig.sEventCollectTime = SharedPreferEditor.getEventCollectTime(context);
        // timeNow exists only to report how long this update took.
        NeoLog.i(TAG, "updateNubiaConfig sEventCollectNum:"
                + NubiaConfig.sEventCollectNum + ",NubiaConfig.sEventCollectTime:"
                + NubiaConfig.sEventCollectTime + " COST time:"
                + (System.currentTimeMillis() - timeNow));
    }

    /**
     * Copies the stored offset into NubiaConfig.
     */
    public static void loadServerTimeOffset(Context context) {
        NubiaConfig.sServerTimeOffset = SharedPreferEditor.getServerTimeOffset(context);
    }
}
