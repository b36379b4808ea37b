// Stand-in for the Welvilio APM agent's HTTP hook: hands the connection back untouched.
package com.welvilio.agent.android.instrumentation;

import java.net.URLConnection;

public class HttpInstrumentation {
    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
