/*
 * Reports whether shared external storage is currently mounted with read and write access.
 */
package cn.dradaria.hybrid.util;

import android.os.Environment;

public class CommonUtils {

    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
