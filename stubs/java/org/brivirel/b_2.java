// Stand-in for the quick-app engine's Application base class (the engine is not served): it runs
// the app's hooks in the order the engine does.
package org.brivirel;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.brivirel.persistence.e;

public class b_2 extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        org.brivirel.runtime.e.a().a(this);
        onAttachBaseContext();
        // Tables are created here, before any ContentProvider.onCreate runs.
        onCreateTable();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        onAllProcessInit();
        String process = Application.getProcessName();
        if (process == null || process.equals(getPackageName())) {
            onMainProcessInit();
        }
    }

    protected void onAttachBaseContext() {
    }

    protected void onAllProcessInit() {
    }

    protected void onMainProcessInit() {
    }

    protected List<e> onCreateTable() {
        return new ArrayList<e>();
    }
}
