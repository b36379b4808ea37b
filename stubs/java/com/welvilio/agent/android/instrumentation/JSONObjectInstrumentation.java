// Stand-in for the Welvilio APM agent's JSON hook: plain JSONObject.toString().
package com.welvilio.agent.android.instrumentation;

import org.json.JSONObject;

public class JSONObjectInstrumentation {
    public static String toString(JSONObject json) {
        return json.toString();
    }
}
