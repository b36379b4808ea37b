/*
 * Carries one app's registration record and turns it into and back from a JSON string:
 * parserFromSp builds a new object from a stored string, and buildToSp writes every field out,
 * with topics nested as a JSON-array string through SDKUtils. The setters change only this object,
 * so a change lasts only once buildToSp's output is stored again.
 */
package cn.dradaria.neopush.sdk;

import cn.dradaria.analytic.util.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * What the SDK remembers about its own registration, kept as JSON in the preferences
 * "nubiapush_extra" under the package name. Times are in ms; -1 clears one.
 */
public class LocalRecoder {

    private String appId;
    private String packageName;
    private String regId;
    private String appKey;
    private String alias;
    private long registerTime;
    private long topicSetTime;
    private long aliasSetTime;
    private long lastTopicGetTime;
    private List<String> topics;

    /**
     * Gives null, after a log line, when value is not a readable JSON object.
     */
    public static LocalRecoder parserFromSp(String value) {
        try {
            JSONObject json = new JSONObject(value);
            LocalRecoder recoder = new LocalRecoder();
            // Missing keys come back as null rather than empty text, which matches buildToSp: it
            // leaves out any key whose value is null.
            recoder.appId = json.optString("appId", null);
            recoder.packageName = json.optString("packageName", null);
            recoder.regId = json.optString("regId", null);
            recoder.appKey = json.optString("appKey", null);
            recoder.alias = json.optString("alias", null);
            // A missing time reads as 0, the same as a time stored as 0.
            recoder.registerTime = json.optLong("registerTime");
            recoder.topicSetTime = json.optLong("topicSetTime");
            recoder.aliasSetTime = json.optLong("aliasSetTime");
            recoder.lastTopicGetTime = json.optLong("lastTopicGetTime");
            // Topics are stored as a string holding a JSON array, so they are read as a string and
            // parsed again. Without the key, topics stay null; an empty string gives an empty
            // list.
            recoder.topics = json.has("topics") ? SDKUtils.parseTopicJSONToList(json.getString("topics")) : null;
            return recoder;
        } catch (JSONException e) {
            NeoLog.i("LocalRecoder " + e.getMessage());
            return null;
        }
    }

    /**
     * Example: a record with only regId "r1" set yields regId and the four times, each 0. Null
     * fields, topics included, are left out.
     */
    public String buildToSp() {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", appId).put("packageName", packageName).put("regId", regId).put("appKey", appKey)
                    .put("alias", alias).put("registerTime", registerTime).put("topicSetTime", topicSetTime)
                    .put("aliasSetTime", aliasSetTime).put("lastTopicGetTime", lastTopicGetTime)
                    .put("topics", SDKUtils.generateTopicListToJSON(topics));
        } catch (JSONException e) {
            // A failure keeps the keys put before it and skips the rest, and the partial JSON is
            // still returned.
            NeoLog.i("LocalRecoder " + e.getMessage());
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return buildToSp();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public long getTopicSetTime() {
        return topicSetTime;
    }

    public void setTopicSetTime(long topicSetTime) {
        this.topicSetTime = topicSetTime;
    }

    public long getAliasSetTime() {
        return aliasSetTime;
    }

    public void setAliasSetTime(long aliasSetTime) {
        this.aliasSetTime = aliasSetTime;
    }

    public long getLastTopicGetTime() {
        return lastTopicGetTime;
    }

    public void setLastTopicGetTime(long lastTopicGetTime) {
        this.lastTopicGetTime = lastTopicGetTime;
    }

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }
}
