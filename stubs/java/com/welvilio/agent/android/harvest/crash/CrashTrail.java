// Stand-in for the Welvilio APM agent's crash trail: every call is a no-op.
package com.welvilio.agent.android.harvest.crash;

import android.view.MenuItem;
import android.view.View;

public class CrashTrail {
    private static final CrashTrail INSTANCE = new CrashTrail();

    public static CrashTrail getInstance() {
        return INSTANCE;
    }

    public void onClickEventEnter(View view, Object owner) {}

    public void onOptionsItemSelectedEnter(MenuItem item, Object owner) {}
}
