/*
 * Formats a byte count with two fixed decimals and the 1024-based suffixes B, KB, MB or GB, making
 * a new DecimalFormat on every call; for example, 1536 gives 1.50KB and 0 gives 0B.
 */
package cn.dradaria.hybrid.util;

import java.text.DecimalFormat;

public class FileUtil {

    public static String FormetFileSize(long length) {
        String size = "0B";
        DecimalFormat df = new DecimalFormat("#.00");
        if (length == 0) {
            size = "0B";
        } else if (length < 1024) {
            size = df.format((double) length) + "B";
        } else if (length < 1048576) {
            size = df.format((double) length / 1024) + "KB";
        } else if (length < 1073741824) {
            size = df.format((double) length / 1048576) + "MB";
        } else {
            size = df.format((double) length / 1073741824) + "GB";

        }
        return size;
    }
}
