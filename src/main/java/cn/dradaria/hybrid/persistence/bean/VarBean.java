/*
 * Holds one recorded event as a name plus a JSON property string. The nested Stamp turns a single
 * timestamp into and out of that JSON form under the key stamp. Its toJson and fromJson are
 * static, so callers can build or read the property string without holding a Stamp.
 */
package cn.dradaria.hybrid.persistence.bean;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * event/json
 * <p>例如记录某个控件的点击事件</p>
 * 
 */
public class VarBean {
    private static final String TAG = "VarBean";
    public static final String RPKSESSION = "rpk_session";

    public int id;
    public String event;
    public String jsonProperty;

    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("\nid:").append(id).append("\n");
        builder.append("event:").append(event).append("\n");
        builder.append("json:").append(jsonProperty).append("\n");
        return builder.toString();
    }



    /**
     * 时间戳
     */
    public static class Stamp {
        private static final String TAG = "VarBean_Stamp";
        private static final String KEY_STAMP = "stamp";

        public long stamp;

        /**
         * Private, so outside code gets instances only from fromJson.
         */
        private Stamp(){}

        public static String toJson(long stamp){
            // Stays empty if put fails, so callers get an empty string rather than null.
            String json = "";
            JSONObject object = new JSONObject();
            try {
                object.put(KEY_STAMP, stamp);
                json = object.toString();
            }catch (JSONException e){
                Log.w(TAG, "to json error!", e);
            }
            return json;
        }

        public static Stamp fromJson(String json){
            // Returns null for a null or empty string or for text that is not a JSON object. A
            // valid object lacking stamp yields a Stamp holding 0, since optLong defaults to 0.
            Stamp object = null;
            if (!TextUtils.isEmpty(json)){
                Stamp parsed = new Stamp();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    parsed.stamp = jsonObject.optLong(KEY_STAMP);
                    object = parsed;
                }catch (JSONException e){
                    Log.w(TAG, "from json error!", e);
                }
            }
            return object;
        }

        public String toString(){
            return toJson(stamp);
        }
    }
}
