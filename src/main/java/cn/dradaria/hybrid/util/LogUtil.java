/*
 * Writes a debug-level log line only while HttpConstant.getIsUpdateDebug() returns true, and
 * otherwise drops the message.
 */
package cn.dradaria.hybrid.util;

import android.util.Log;

import cn.dradaria.hybrid.net.HttpConstant;

public class LogUtil {

    public static void log(String tag, String msg) {
        if (HttpConstant.getIsUpdateDebug()) {
            Log.d(tag, msg);
        }
    }
}
