// Stand-in for the push ticket and configuration server (not reachable here): a loopback HTTPS
// server; a ticket names the local PushServer, a configuration is the heartbeat configuration set.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /ticket (form: time, sign, package, device_id, ...): a ticket for the app whose key made the
 * sign, {"code":0,"response":{"ticket","expires_in","uris":[{"host","port"}]}}, or code 3 for an
 * unknown app. POST /configuration (form: type, version, ...): {"code":0,"response":{"type":1,
 * "content":"<heartbeat configuration JSON>"}}.
 */
public class PushTicketServer {
    private final PushServer mPush;
    private final HttpsServer mServer;
    private volatile String mConfiguration = "{\"version\":\"1\",\"expires_in\":86400,"
            + "\"light\":{\"wakeup\":{\"day\":{\"switch_on\":1,\"type\":3,\"strategy\":{\"fixed\":180}},"
            + "\"night\":{\"switch_on\":1,\"type\":3,\"strategy\":{\"fixed\":180}}}},"
            + "\"screen\":{\"wakeup\":{\"day\":{\"switch_on\":1,\"type\":2,\"lock_time\":8,"
            + "\"strategy\":{\"delay_min\":900,\"delay_max\":3900,\"interval\":600}},"
            + "\"night\":{\"switch_on\":1,\"type\":1,\"lock_time\":8,"
            + "\"strategy\":{\"random_min\":7200,\"random_max\":10800}}}}}";

    /** Listens on 127.0.0.1 at a free port; its tickets name the push server. */
    public PushTicketServer(PushServer push) throws Exception {
        mPush = push;
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(PushServer.sslContext(push.mDataDir)));
        mServer.createContext("/ticket", this::ticket);
        mServer.createContext("/configuration", this::configuration);
        mServer.start();
    }

    /** The base URL; the ticket URL is getUrl() + "/ticket", the configuration URL + "/configuration". */
    public String getUrl() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void setConfiguration(String configuration) {
        mConfiguration = configuration;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void ticket(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        try {
            String ticket = mPush.issueTicket(form.get("package"), form.get("time"), form.get("sign"));
            JSONObject reply = new JSONObject();
            if (ticket == null) {
                reply.put("code", 3).put("message", "unknown app");
            } else {
                JSONObject uri = new JSONObject().put("host", "127.0.0.1").put("port", mPush.getPort());
                reply.put("code", 0).put("response", new JSONObject().put("ticket", ticket)
                        .put("expires_in", 86400).put("uris", new JSONArray().put(uri)));
            }
            send(exchange, reply.toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void configuration(HttpExchange exchange) throws IOException {
        form(exchange);
        try {
            send(exchange, new JSONObject().put("code", 0)
                    .put("response", new JSONObject().put("type", 1).put("content", mConfiguration)).toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            body.write(buf, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body.toByteArray(), StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, String reply) throws IOException {
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
