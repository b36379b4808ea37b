package cn.dradaria.neopush.sdk;

import android.content.Context;
import android.text.TextUtils;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.commons.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Argument checks and encodings of the SDK calls. Topics travel as a JSON array of strings.
 */
public class SDKUtils {

    /**
     * Throws IllegalArgumentException naming the argument.
     */
    public static void checkNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " can not be null");
        }
    }

    /**
     * The same app on the same device always gets the same id.
     */
    public static String generateRegId(Context context, String appId, String appKey) {
        // Any change to a part, its order or the "|" separator changes every app's id.
        String seed = appId + "|" + appKey + "|" + context.getPackageName() + "|" + AppUtil.getDeviceId(context);
        // A name-based UUID of the seed with the dashes removed leaves 32 hex characters.
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
    }

    public static String generateTopicListToJSON(List<String> topics) {
        return topics == null ? null : new JSONArray(topics).toString();
    }

    /**
     * True when the app has no reg id yet, so the command cannot be sent.
     */
    public static boolean checkRegId(Context context, String command, String regId) {
        if (TextUtils.isEmpty(regId)) {
            NeoLog.i("luzhi", command + ": not registered");
            return true;
        }
        return false;
    }

    /**
     * Throws NullPointerException on a null list, so checkNull should run first.
     */
    public static void checkTopicList(List<String> topics) {
        for (String topic : topics) {
            if (TextUtils.isEmpty(topic)) {
                throw new IllegalArgumentException("topic can not be empty");
            }
        }
    }

    /**
     * Never returns null. Empty input gives an empty list, and bad JSON keeps the items read
     * before the error.
     */
    public static List<String> parseTopicJSONToList(String json) {
        List<String> topics = new ArrayList<String>();
        if (TextUtils.isEmpty(json)) {
            return topics;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                topics.add(array.getString(i));
            }
        } catch (JSONException e) {
            NeoLog.i("luzhi", "topics " + json + ": " + e.getMessage());
        }
        return topics;
    }
}
