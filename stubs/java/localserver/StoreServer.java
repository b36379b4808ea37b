// Stand-in for the quick-app store server (not reachable here): a loopback HTTP server that
// searches the quick apps listed in a data folder (apps.json) and serves their icons.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer {
    private final File mDataDir;
    private final HttpServer mServer;

    public StoreServer(File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/search", this::search);
        mServer.createContext("/icons/", this::icon);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String keyword = query.containsKey("keyword") ? query.get("keyword").toLowerCase(Locale.ROOT) : "";
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 20;
        try {
            JSONArray apps = new JSONArray(new String(Files.readAllBytes(
                    new File(mDataDir, "apps.json").toPath()), StandardCharsets.UTF_8));
            JSONArray data = new JSONArray();
            for (int i = 0; i < apps.length() && data.length() < limit; i++) {
                JSONObject app = apps.getJSONObject(i);
                String text = (app.getString("RpkName") + " " + app.getString("rpkKeyword") + " "
                        + app.getString("SimpleDesc")).toLowerCase(Locale.ROOT);
                if (!keyword.isEmpty() && text.contains(keyword)) {
                    data.put(toItem(app));
                }
            }
            JSONObject reply = new JSONObject();
            reply.put("StateCode", 1);
            reply.put("Data", data);
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject toItem(JSONObject app) throws JSONException {
        JSONObject record = new JSONObject();
        record.put("Icon", getUrl() + "/" + app.getString("Icon"));
        record.put("RpkSize", app.getLong("RpkSize"));
        record.put("SimpleDesc", app.getString("SimpleDesc"));
        record.put("MinPlatformVersion", app.getLong("MinPlatformVersion"));
        JSONObject itemVo = new JSONObject();
        itemVo.put("VersionCode", app.getInt("VersionCode"));
        itemVo.put("RpkItemRecordVo", record);
        JSONObject item = new JSONObject();
        item.put("RpkName", app.getString("RpkName"));
        item.put("RpkPackage", app.getString("RpkPackage"));
        item.put("rpkPath", app.getString("rpkPath"));
        item.put("rpkKeyword", app.getString("rpkKeyword"));
        item.put("RpkItemVo", itemVo);
        return item;
    }

    private void icon(HttpExchange exchange) throws IOException {
        File file = new File(mDataDir, exchange.getRequestURI().getPath().substring(1));
        if (file.isFile() && file.getCanonicalPath().startsWith(mDataDir.getCanonicalPath())) {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
