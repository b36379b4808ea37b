/*
 * Wraps SharedPreferences so callers pass plain names while the stored file name and key are
 * replaced by their hex SHA form. Every public method targets one file, named public before
 * hashing. Long and boolean values go through private helpers that hash both names on each call,
 * while int and string values go through publicPrefs and hashName. Writes use apply(), so the
 * value is visible in memory at once and reaches disk later. If hashing throws, the plain name is
 * used instead, so that value lands under a different file or key than a hashed one would.
 */
package cn.dradaria.hybrid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.nio.charset.Charset;

/**
 * Stores values in SharedPreferences where both the file name and the key are stored
 * as hex-encoded SHA hashes, not plain text.
 */
public class PrefEditor {

    /**
     * Plain name of the one preference file; it is hashed before use unless hashing throws.
     */
    private static final String PUBLIC_PREF_FILE = "public";

    public static void writePublicLong(final Context context, final String key, final long value) {
        writeLong(context, PUBLIC_PREF_FILE, key, value);
    }

    public static long readPublicLong(final Context context, final String key,
            final long defValue) {
        return readLong(context, PUBLIC_PREF_FILE, key, defValue);
    }

    public static void writePublicBoolean(final Context context, final String key,
            final boolean value) {
        writeBoolean(context, PUBLIC_PREF_FILE, key, value);
    }

    public static boolean readPublicBoolean(final Context context, final String key,
            final boolean defValue) {
        return readBoolean(context, PUBLIC_PREF_FILE, key, defValue);
    }

    public static void writePublicInt(final Context context, final String key, final int value) {
        // Unlike the long and boolean paths, there is no empty-name check here; the key is hashed
        // with hashName and stored in the same file.
        publicPrefs(context).edit().putInt(hashName(key), value).apply();
    }

    public static int readPublicInt(final Context context, final String key, final int defValue) {
        return publicPrefs(context).getInt(hashName(key), defValue);
    }

    public static void writePublicString(final Context context, final String key,
            final String value) {
        publicPrefs(context).edit().putString(hashName(key), value).apply();
    }

    public static String readPublicString(final Context context, final String key,
            final String defValue) {
        // Returns defValue when nothing is stored under the hashed key.
        return publicPrefs(context).getString(hashName(key), defValue);
    }

    /**
     * The public file under its hashed name, the same file the long and boolean values use.
     */
    private static SharedPreferences publicPrefs(final Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(hashName(PUBLIC_PREF_FILE), Context.MODE_PRIVATE);
    }

    /**
     * Hex SHA of the name as the helpers below make it; the plain name if hashing throws.
     */
    private static String hashName(final String name) {
        try {
            return new String(SignUtils.encodeHex(SignUtils.encryptSha(name
                    .getBytes(Charset.forName("utf-8")))));
        } catch (Exception e) {
            e.printStackTrace();
            // Falling back to the plain name keeps the call working, but a value stored under that
            // name cannot be found under its hash.
            return name;
        }
    }

    private static void writeLong(final Context context, final String fileName,
            final String key, final long value) {
        // Only PUBLIC_PREF_FILE reaches here, so for the public methods as written this guard
        // never fires.
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        // Starting from the plain names means a throwing hash leaves them in place; if the file
        // name hashes but the key hashing throws, the file name is hashed and the key stays plain.
        String fileNameNew = fileName;
        String keyNew = key;
        try {
            fileNameNew = new String(SignUtils.encodeHex(SignUtils.encryptSha(fileName
                    .getBytes(Charset.forName("utf-8")))));
            keyNew = new String(SignUtils.encodeHex(SignUtils.encryptSha(key
                    .getBytes(Charset.forName("utf-8")))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null key makes getBytes throw, which is caught and leaves keyNew null, so this check
        // drops the write instead of storing under a null key.
        if (TextUtils.isEmpty(fileNameNew) || TextUtils.isEmpty(keyNew)) {
            return;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences(fileNameNew,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(keyNew, value);
        editor.apply();
    }

    /**
     * Mirrors writeLong step by step, so the same key hashes to the same file and entry; any early
     * exit returns defValue.
     */
    private static long readLong(final Context context, final String fileName, final String key,
            final long defValue) {
        long value = defValue;
        if (TextUtils.isEmpty(fileName)) {
            return value;
        }
        String fileNameNew = fileName;
        String keyNew = key;
        try {
            fileNameNew = new String(SignUtils.encodeHex(SignUtils.encryptSha(fileName
                    .getBytes(Charset.forName("utf-8")))));
            keyNew = new String(SignUtils.encodeHex(SignUtils.encryptSha(key
                    .getBytes(Charset.forName("utf-8")))));

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(fileNameNew) || TextUtils.isEmpty(keyNew)) {
            return value;
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences(fileNameNew,
                Context.MODE_PRIVATE);
        // getLong returns defValue when the entry is absent, and throws ClassCastException if a
        // value of another type is stored under that key.
        value = sharedPreferences.getLong(keyNew, defValue);
        return value;
    }

    /**
     * Same hashing and guards as writeLong, but stores a boolean.
     */
    private static void writeBoolean(final Context context, final String fileName,
            final String key, final boolean value) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        String fileNameNew = fileName;
        String keyNew = key;
        try {
            fileNameNew = new String(SignUtils.encodeHex(SignUtils.encryptSha(fileName
                    .getBytes(Charset.forName("utf-8")))));
            keyNew = new String(SignUtils.encodeHex(SignUtils.encryptSha(key
                    .getBytes(Charset.forName("utf-8")))));

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(fileNameNew) || TextUtils.isEmpty(keyNew)) {
            return;
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences(fileNameNew,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(keyNew, value);
        editor.apply();
    }

    /**
     * Same hashing and guards as readLong; every early exit returns defValue unchanged.
     */
    private static boolean readBoolean(final Context context, final String fileName,
            final String key, final boolean defValue) {
        boolean value = defValue;
        if (TextUtils.isEmpty(fileName)) {
            return value;
        }
        String fileNameNew = fileName;
        String keyNew = key;
        try {
            fileNameNew = new String(SignUtils.encodeHex(SignUtils.encryptSha(fileName
                    .getBytes(Charset.forName("utf-8")))));
            keyNew = new String(SignUtils.encodeHex(SignUtils.encryptSha(key
                    .getBytes(Charset.forName("utf-8")))));

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(fileNameNew) || TextUtils.isEmpty(keyNew)) {
            return value;
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences(fileNameNew,
                Context.MODE_PRIVATE);
        value = sharedPreferences.getBoolean(keyNew, defValue);
        return value;
    }

}
