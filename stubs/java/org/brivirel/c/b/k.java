// Stand-in for the quick-app engine's image loader: loads an http(s) or file image on a worker
// thread and calls back exactly once.
package org.brivirel.c.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class k {

    public abstract static class a {
        public abstract void onResult(Bitmap bitmap);

        public abstract void onError(Throwable throwable);
    }

    public static void a(Context context, final Uri uri, final a callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                if (bitmap == null) {
                    callback.onError(new IOException("not an image: " + uri));
                } else {
                    callback.onResult(bitmap);
                }
            }
        }).start();
    }
}
