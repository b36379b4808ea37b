/*
 * Turns a byte count into a short size string with at most one decimal, using 1024 steps and the
 * suffixes B, K, M and G, and removes trailing zeros and a bare decimal point.
 */
package cn.dradaria.hybrid.util;

import java.text.DecimalFormat;

public class FileSizeFormat {

    /**
     * DecimalFormat is not thread-safe, so each thread keeps its own instance.
     */
    static ThreadLocal<DecimalFormat> sOnePointFormatLocal = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("#.0");
        }
    };

    public static String formatSize(long length) {
        String size = "0B";
        DecimalFormat df = sOnePointFormatLocal.get();
        if (length == 0) {
            size = "0B";
        } else if (length < 1024) {
            size = stripTrailingZeros(df.format((double) length)) + "B";
        } else if (length < 1048576) {
            // For example, 1024 formats as 1.0, strips to 1 and gives 1K, while 1536 gives 1.5K.
            size = stripTrailingZeros(df.format((double) length / 1024)) + "K";
        } else if (length < 1073741824) {
            size = stripTrailingZeros(df.format((double) length / 1048576)) + "M";
        } else {
            size = stripTrailingZeros(df.format((double) length / 1073741824)) + "G";

        }
        return size;
    }
    
    public static String stripTrailingZeros(String value) {
        // Only strings with a point after the first character are touched; 100.0 loses its zero,
        // then its point, and becomes 100.
        if (value.indexOf(".") > 0) {
            // strip tailing 0
            value = value.replaceAll("0+?$", "");
            // strip tailing decimal point
            value = value.replaceAll("[.]$", "");
        }
        return value;
    }
}
