/*
 * Parses the ticket server's JSON into code, ticket, lifetime and server list; any JSONException
 * becomes a NeoPushException, so a caller gets either a full parse or none.
 */
package cn.dradaria.neopush.protocol.model;

import cn.dradaria.neopush.protocol.NeoPushException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ticket server's reply:
 * {"code":0,"response":{"ticket":"T","expires_in":86400,"uris":[{"host":"127.0.0.1","port":18883}]}}.
 * A missing code reads as 0 (control messages carry only the response), expires_in is in seconds,
 * and a URI without a port gets -1.
 */
public class Ticket {

    private int code;
    private String ticket;
    private long expiresIn;
    private List<PushUri> uris = new ArrayList<PushUri>();

    public Ticket(String json) throws NeoPushException {
        try {
            JSONObject object = new JSONObject(json);
            code = object.optInt("code", 0);
            JSONObject response = object.optJSONObject("response");
            if (response != null) {
                // Absent fields keep defaults: ticket null, expires_in 0, no uris.
                ticket = response.optString("ticket", null);
                expiresIn = response.optLong("expires_in");
                JSONArray array = response.optJSONArray("uris");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject uri = array.getJSONObject(i);
                    // A host is required and a non-object entry fails too: {"uris":[{"port":1}]}
                    // throws, while [{"host":"h"}] adds PushUri("h", -1).
                    uris.add(new PushUri(uri.getString("host"), uri.optInt("port", -1)));
                }
            }
        } catch (JSONException e) {
            throw new NeoPushException("bad ticket: " + e.getMessage());
        }
    }

    public int getCode() {
        return code;
    }

    public String getTicket() {
        return ticket;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    /**
     * Raw list of PushUri; it is the object's own list, not a copy.
     */
    public List getUris() {
        return uris;
    }
}
