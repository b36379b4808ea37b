package cn.dradaria.analytic.util;

import android.util.Log;

/**
 * Debug switch for NeoLog: on when the "NeoLog" tag is loggable at DEBUG
 * (adb shell setprop log.tag.NeoLog DEBUG).
 */
public class AppConfig {
    public static boolean isDebug() {
        // Turned on at runtime with the setprop shown above, without rebuilding the app.
        return Log.isLoggable("NeoLog", Log.DEBUG);
    }
}
