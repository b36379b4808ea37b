/*
 * Wraps android.util.Log and prefixes every message with "AppUpdate-". Debug messages are written
 * only while the static debug flag is true, while warnings and errors are always written.
 */
package cn.dradaria.upgrade.util;

import android.util.Log;

public class Ulog {
    /**
     * Public and mutable, off by default. Any caller can switch debug output on at runtime.
     */
    public static boolean debug = false;

    public static void d(final String tag, final String msg) {
        if (debug) {
            Log.d(tag, "AppUpdate-" + msg);
        }

    }

    public static void e(final String tag, final String msg) {
        Log.e(tag, "AppUpdate-" + msg);
    }

    public static void w(final String tag, final String msg) {
        Log.w(tag, "AppUpdate-" + msg);
    }
}
