// Stand-in for the Welvilio APM agent, which is not served: it only records that it was started.
package com.welvilio.agent.android;

import android.content.Context;
import android.util.Log;

public class Welvilio {
    private final String token;

    private Welvilio(String token) {
        this.token = token;
    }

    public static Welvilio withApplicationToken(String token) {
        return new Welvilio(token);
    }

    public Welvilio withNougatEnable(boolean enable) {
        return this;
    }

    public Welvilio withTCPPing(boolean enable, int interval) {
        return this;
    }

    public void start(Context context) {
        Log.i("Welvilio", "started for " + context.getPackageName() + " with token " + token);
    }
}
