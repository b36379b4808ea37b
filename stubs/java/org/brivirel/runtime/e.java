// Stand-in for the quick-app engine's runtime: holds the application context.
package org.brivirel.runtime;

import android.app.AppGlobals;
import android.content.Context;

public class e {
    private static final e INSTANCE = new e();
    private Context mContext;

    public static e a() {
        return INSTANCE;
    }

    public void a(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context c() {
        // Until the engine's Application has attached, the process's application is the context.
        return mContext != null ? mContext : AppGlobals.getInitialApplication();
    }
}
