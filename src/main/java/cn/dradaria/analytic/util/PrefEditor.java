/*
 * Reads and writes typed values in the app's private SharedPreferences file named sdk_common. Each
 * public Common method forwards to a private helper with that file name, and the helper opens the
 * file in MODE_PRIVATE. Writes go through apply(), which updates the in-memory values at once and
 * saves to disk in the background. Reads return the caller's default when the key is absent.
 */
package cn.dradaria.analytic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 配置文件的write / read
 */
public class PrefEditor {

    /**
     * All public methods use this one file, so keys from every caller share one namespace.
     */
    private static final String COMMON_PREF_FILE = "sdk_common";

    //全局参数
    public static void writeCommonString(Context cxt, String key, String value) {
        writeString(cxt, COMMON_PREF_FILE, key, value);
    }

    public static String readCommonString(Context cxt, String key, String defValue) {
        return readString(cxt, COMMON_PREF_FILE, key, defValue);
    }

    public static void writeCommonInt(Context cxt, String key, int value) {
        writeInt(cxt, COMMON_PREF_FILE, key, value);
    }

    public static int readCommonInt(Context cxt, String key, int defValue) {
        return readInt(cxt, COMMON_PREF_FILE, key, defValue);
    }

    public static void writeCommonLong(Context cxt, String key, long value) {
        writeLong(cxt, COMMON_PREF_FILE, key, value);
    }

    /**
     * CommonUtils.checkTime reads its timestamps through this with a default of 0.
     */
    public static long readCommonLong(Context cxt, String key, long defValue) {
        return readLong(cxt, COMMON_PREF_FILE, key, defValue);
    }

    public static void writeCommonBoolean(Context cxt, String key, boolean value) {
        writeBoolean(cxt, COMMON_PREF_FILE, key, value);
    }

    public static boolean readCommonBoolean(Context cxt, String key, boolean defValue) {
        return readBoolean(cxt, COMMON_PREF_FILE, key, defValue);
    }

    private static void writeString(Context cxt, String prefFilename, String key, String value) {

        // Every call in this class passes COMMON_PREF_FILE, so the guard passes; an empty name
        // would make the write do nothing.
        if (!TextUtils.isEmpty(prefFilename)) {
            SharedPreferences settings = cxt.getSharedPreferences(prefFilename, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();

            editor.putString(key, value);

            // apply() reports no failure; a read right after still sees the new value from memory
            // before the disk write ends.
            editor.apply();
        }
    }

    private static String readString(Context cxt, String prefFilename, String key, String defValue) {

        if (!TextUtils.isEmpty(prefFilename)) {
            SharedPreferences settings = cxt.getSharedPreferences(prefFilename, Context.MODE_PRIVATE);
            // SharedPreferences throws ClassCastException if the key holds a different type than
            // requested, here and in the other readers.
            return settings.getString(key, defValue);
        }

        // With an empty file name the default comes back without opening any preferences.
        return defValue;
    }

    private static void writeInt(Context cxt, String prefFilename, String key, int value) {

        if (!TextUtils.isEmpty(prefFilename)) {
            SharedPreferences settings = cxt.getSharedPreferences(prefFilename, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    private static int readInt(Context cxt, String prefFilename, String key, int defValue) {
        if (!TextUtils.isEmpty(prefFilename)) {
            SharedPreferences settings = cxt.getSharedPreferences(prefFilename, Context.MODE_PRIVATE);
            return settings.getInt(key, defValue);
        }

        return defValue;
    }

    private static void writeLong(Context cxt, String prefFilename, String key, long value) {

        if (!TextUtils.isEmpty(prefFilename)) {
            SharedPreferences settings = cxt.getSharedPreferences(prefFilename, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    private static long readLong(Context cxt, String prefFilename, String key, long defValue) {
        if (!TextUtils.isEmpty(prefFilename)) {
            SharedPreferences settings = cxt.getSharedPreferences(prefFilename, Context.MODE_PRIVATE);
            return settings.getLong(key, defValue);
        }
        return defValue;
    }

    private static void writeBoolean(Context cxt, String prefFilename, String key, boolean value) {

        if (!TextUtils.isEmpty(prefFilename)) {
            SharedPreferences settings = cxt.getSharedPreferences(prefFilename, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    private static boolean readBoolean(Context cxt, String prefFilename, String key, boolean defValue) {
        if (!TextUtils.isEmpty(prefFilename)) {
            SharedPreferences settings = cxt.getSharedPreferences(prefFilename, Context.MODE_PRIVATE);
            return settings.getBoolean(key, defValue);
        }

        return defValue;
    }

}
