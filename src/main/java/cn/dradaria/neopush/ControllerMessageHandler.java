/*
 * Hands server data to background threads. Passthrough payloads are wrapped in a
 * PassthroughMessageTask and run on a new thread. Configuration replies are parsed on a thread of
 * their own and forwarded to Configuration.
 */
package cn.dradaria.neopush;

import android.content.Context;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.configuration.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class ControllerMessageHandler {

    public static void handlePassthroughMessage(final String data, final Context context) {

        // A new thread is started for every call, so several messages can be processed at the same
        // time in no fixed order.
        new Thread(new PassthroughMessageTask(data,context)).start();
    }

    public static void handleGetNewConfiguration(final String data, final Context context) {
        // A null context, as when PushApplication never set it, means the reply is dropped without
        // being parsed.
        if (context != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NeoLog.i("jdoe", "handleGetNewConfiguration=" + data);

                        JSONObject configurationObject = new JSONObject(data);
                        // A missing code defaults to -1, so only an explicit 0 counts as success,
                        // for example {"code":0,"response":{"type":1,"content":"..."}}.
                        int errorCode = configurationObject.optInt("code", -1);
                        if (errorCode == 0) {
                            // This throws JSONException if "response" is absent; the catch below
                            // prints it and the configuration is left unchanged.
                            configurationObject = configurationObject.getJSONObject("response");
                            if (configurationObject.optInt("type") == 1) {
                                Configuration.getInstance().onNewConfiguration(configurationObject.optString("content"), context, false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

}
