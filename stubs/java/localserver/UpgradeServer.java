// Stand-in for the self-update server: a loopback HTTP server that answers version checks, takes reports and
// serves the newer APK (whole, from an offset, or as a BSDIFF40 patch) from a data folder, with the SDK's own AES encoding.
package localserver;

import cn.dradaria.upgrade.util.MD5Util;
import cn.dradaria.upgrade.util.encode.format.AesFormatDataImpl;
import cn.dradaria.upgrade.util.encode.format.FormatData;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The data folder holds update.properties (apk = file name of the newer APK in the folder,
 * version_code, version_name, content, force) and any older APKs: when the client's check_sum
 * is the MD5 of one of them, the update is served as a patch from it. Usage: UpgradeServer
 * dataDir authId authKey; prints the base URL for the "upgrade.server.url" property.
 */
public class UpgradeServer {
    private final File mDir;
    private final String mAuthId;
    private final String mAuthKey;
    private final FormatData mFormat = new AesFormatDataImpl();
    private final Map<String, byte[]> mPatches = new ConcurrentHashMap<String, byte[]>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean mBusy;
    private volatile String mContentType = "application/ausp";
    private HttpServer mServer;
    private String mBaseUrl;

    public UpgradeServer(File dir, String authId, String authKey) {
        mDir = dir;
        mAuthId = authId;
        mAuthKey = authKey;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new UpgradeServer(new File(args[0]), args[1], args[2]).start());
    }

    /** Binds 127.0.0.1 on a free port and returns the base URL. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                try {
                    if (path.startsWith("/dl/")) {
                        download(exchange);
                    } else if (path.startsWith("/version/")) {
                        checkVersion(exchange);
                    } else if (path.equals("/report") && decode(exchange) != null) {
                        reply(exchange, new JSONObject().put("code", 0));
                    } else {
                        send(exchange, 404, new byte[0]);
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        });
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** While busy, version checks and reports are answered with 599. */
    public void setBusy(boolean busy) {
        mBusy = busy;
    }

    /** The Content-Type downloads are served with; null sends none. */
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /** Path of every request so far, with " RANGE <value>" where one was sent. */
    public List<String> getRequests() {
        return mRequests;
    }

    private void checkVersion(HttpExchange exchange) throws Exception {
        JSONObject params = decode(exchange);
        if (params == null) {
            return;
        }
        Properties update = new Properties();
        InputStream in = new FileInputStream(new File(mDir, "update.properties"));
        update.load(in);
        in.close();
        int versionCode = Integer.parseInt(update.getProperty("version_code"));
        JSONObject data = new JSONObject();
        data.put("update", versionCode > params.getInt("version_code"));
        if (versionCode > params.getInt("version_code")) {
            File apk = new File(mDir, update.getProperty("apk"));
            String md5New = MD5Util.getFileMD5(apk.getPath());
            String url = mBaseUrl + "/dl/" + apk.getName();
            long size = apk.length();
            String patchSum = "";
            File old = findApk(params.optString("check_sum"), apk);
            if (old != null) {
                ByteArrayOutputStream patch = new ByteArrayOutputStream();
                Diff.diff(Files.readAllBytes(old.toPath()), Files.readAllBytes(apk.toPath()), patch);
                String name = params.getString("check_sum") + "-" + md5New + ".patch";
                mPatches.put(name, patch.toByteArray());
                url = mBaseUrl + "/dl/" + name;
                size = patch.size();
                patchSum = md5(patch.toByteArray());
            }
            data.put("apk_url", url).put("version", update.getProperty("version_name"))
                    .put("upgrade_content", update.getProperty("content", ""))
                    .put("check_sum_new", md5New).put("check_sum_patch", patchSum).put("file_size", size)
                    .put("from_version_code", String.valueOf(params.getInt("version_code")))
                    .put("to_version_code", String.valueOf(versionCode))
                    .put("is_force", Boolean.parseBoolean(update.getProperty("force")));
        }
        reply(exchange, new JSONObject().put("code", 0).put("data", data));
    }

    /** An APK in the folder other than the newer one whose MD5 is the given one, or null. */
    private File findApk(String md5, File newer) {
        File[] files = mDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].equals(newer) && md5.equalsIgnoreCase(MD5Util.getFileMD5(files[i].getPath()))) {
                return files[i];
            }
        }
        return null;
    }

    private void download(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        mRequests.add(exchange.getRequestURI().getPath() + (range == null ? "" : " RANGE " + range));
        String name = exchange.getRequestURI().getPath().substring("/dl/".length());
        byte[] body = mPatches.get(name);
        File file = new File(mDir, name);
        if (body == null && !name.contains("/") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Math.min(body.length, Integer.parseInt(range.substring(6, range.length() - 1)));
        }
        byte[] part = new byte[body.length - from];
        System.arraycopy(body, from, part, 0, part.length);
        if (mContentType != null) {
            exchange.getResponseHeaders().set("Content-Type", mContentType);
        }
        send(exchange, range == null ? 200 : 206, part);
    }

    /**
     * Reads the form body and opens its data field; answers 599 when busy and 600 for a foreign
     * token or a body that does not open, returning null then.
     */
    private JSONObject decode(HttpExchange exchange) throws IOException {
        mRequests.add(exchange.getRequestURI().getPath());
        if (mBusy) {
            send(exchange, 599, new byte[0]);
            return null;
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(readAll(exchange.getRequestBody()), "US-ASCII").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        try {
            if (!mAuthId.equals(form.get("auth_token_id"))) {
                throw new IllegalArgumentException("unknown auth_token_id");
            }
            return new JSONObject(mFormat.decodeOuput(form.get("data"), mAuthKey, mAuthId));
        } catch (Exception e) {
            send(exchange, 600, "encrypt error".getBytes("US-ASCII"));
            return null;
        }
    }

    /** Seals the reply as the client's encodeParms seals a request and sends the data field. */
    private void reply(HttpExchange exchange, JSONObject reply) throws Exception {
        Map<String, Object> fields = new HashMap<String, Object>();
        for (Iterator<String> it = reply.keys(); it.hasNext();) {
            String key = it.next();
            fields.put(key, reply.get(key));
        }
        mFormat.encodeParms(fields, mAuthKey, mAuthId);
        send(exchange, 200, ((String) fields.get("data")).getBytes("US-ASCII"));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        return MD5Util.toHexString(MessageDigest.getInstance("MD5").digest(data));
    }
}
