package cn.dradaria.upgrade.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the report URL.
 */
public class ReportResponse {

    /**
     * True when the decoded reply carries code 0; null is false, text that is not JSON throws.
     */
    public static boolean isOK(String json) throws JSONException {
        // A missing code reads as -1, so such a reply is not OK.
        return json != null && new JSONObject(json).optInt("code", -1) == 0;
    }
}
