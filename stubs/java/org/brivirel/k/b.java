// Stand-in for the quick-app engine's launch source: {"packageName","type","extra":{...}}.
package org.brivirel.k;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class b {
    private String mPackageName;
    private String mType;
    private final Map<String, Object> mExtra = new HashMap<>();

    public static b c(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            b source = new b();
            source.mPackageName = object.optString("packageName", null);
            source.mType = object.optString("type", null);
            JSONObject extra = object.optJSONObject("extra");
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    source.mExtra.put(key, extra.get(key));
                }
            }
            return source;
        } catch (JSONException e) {
            return null;
        }
    }

    public void a(String packageName) {
        mPackageName = packageName;
    }

    public Map<String, Object> c() {
        return mExtra;
    }
}
