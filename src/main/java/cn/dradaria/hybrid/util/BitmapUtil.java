/*
 * Encodes bitmaps as PNG and derives a cache file path for an image from the hash code of its URL.
 */
package cn.dradaria.hybrid.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.brivirel.c.b.h;
import org.brivirel.runtime.e;

public class BitmapUtil {

    public static void saveBitmap(Bitmap bm, File file) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality argument 0.
        bm.compress(Bitmap.CompressFormat.PNG, 0, baos);
        h.a(baos.toByteArray(), file);
    }

    public static String getSaveFilePathByUrl(String url) {
        // Null or empty URLs become the empty string, so hashCode cannot throw.
        if (TextUtils.isEmpty(url)) {
            url = "";
        }
        File app_dir = NubiaStorageUtil.getOwnCacheDirectory(e.a().c(), "nubiaHybrid/icon");
        return app_dir.getAbsolutePath() + "/" + url.hashCode() + ".png";
    }

}
