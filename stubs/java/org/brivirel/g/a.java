// Stand-in for the quick-app engine's activity hook: each listener hears of every activity created.
package org.brivirel.g;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class a {

    public interface a_2 {
        void onCreate(Activity activity);
    }

    public static void a(final a_2 listener) {
        Application app = (Application) org.brivirel.runtime.e.a().c();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                listener.onCreate(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
