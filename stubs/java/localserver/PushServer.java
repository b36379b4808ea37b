// Stand-in for the push server (not reachable here): a loopback TLS 1.2 server that speaks the push
// wire protocol with the client: it accepts the tickets PushTicketServer issues for the apps it
// knows, answers each command, keeps registrations and topics, and publishes messages.
package localserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Frames: 1 byte (type << 2 | parity), 3 bytes body length, the body; strings are a 2-byte length
 * and UTF-8 bytes. The client reads one TLS record at a time, so the frames that answer what came
 * in together go out in one write, and writes are at least 300 ms apart. SETDEVICE and SETALIAS
 * are read field by field, whatever their header length says. Everything received is
 * kept as lines ("CONNECT pkg appId", "REGISTER pkg regId alias", "PING", "PUBACK id", "CLOSED
 * pkg", ...). The key store (server.p12, password "localpush") is in the data folder.
 */
public class PushServer {
    static final String PASSWORD = "localpush";
    private static final int MAX_WRITE = 16000;

    final File mDataDir;
    private final SSLServerSocket mServer;
    private final Map<String, String> mKeys = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mTickets = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mRegIds = new ConcurrentHashMap<String, String>();
    private final Map<String, List<String>> mTopics = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, List<byte[]>> mPending = new ConcurrentHashMap<String, List<byte[]>>();
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());
    private final List<Session> mSessions = new CopyOnWriteArrayList<Session>();
    private volatile boolean mAnswerPings = true;
    private long mNextMessageId = System.currentTimeMillis();

    /** Listens on 127.0.0.1 at a free port; knows the app's release and debug app id/key pairs. */
    public PushServer(File dataDir) throws Exception {
        mDataDir = dataDir;
        addApp("YOUR_PUSH_APP_ID", "YOUR_PUSH_APP_KEY");
        addApp("YOUR_DEBUG_PUSH_APP_ID", "YOUR_DEBUG_PUSH_APP_KEY");
        mServer = (SSLServerSocket) sslContext(dataDir).getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mServer.setEnabledProtocols(new String[] {"TLSv1.2"});
        Thread accept = new Thread("PushServer") {
            @Override
            public void run() {
                try {
                    while (true) {
                        Session session = new Session(mServer.accept());
                        mSessions.add(session);
                        Thread reader = new Thread(session, "PushServer-read");
                        reader.setDaemon(true);
                        reader.start();
                    }
                } catch (IOException closed) {
                    // stopped
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void addApp(String appId, String appKey) {
        mKeys.put(appId, appKey);
    }

    /** While false, pings are left unanswered. */
    public void setAnswerPings(boolean answer) {
        mAnswerPings = answer;
    }

    /** Everything received so far, one line per frame or closed connection. */
    public List<String> getReceived() {
        synchronized (mReceived) {
            return new ArrayList<String>(mReceived);
        }
    }

    /** Lines received so far that start with the prefix. */
    public int count(String prefix) {
        int n = 0;
        for (String line : getReceived()) {
            n += line.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    public String getRegId(String pkg) {
        return mRegIds.get(pkg);
    }

    /**
     * Publishes a message (type 1 pass-through, 2-6 notification; extra a JSON object), to be shown
     * at once and kept for a day, to the package: at once when it is connected, else when it
     * connects; returns its message id.
     */
    public synchronized long publish(String pkg, int qos, int type, String title, String description,
            String content, String extra) {
        long id = ++mNextMessageId;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(1);
        body.write(qos);
        i64(body, id);
        vd(body, pkg);
        body.write(type);
        vd(body, title);
        vd(body, description);
        vd(body, content);
        body.write((int) id);
        body.write(0);
        body.write(0);
        i64(body, 0);
        i64(body, System.currentTimeMillis() / 1000 + 86400);
        i64(body, 0);
        vd(body, extra);
        List<byte[]> pending = mPending.get(pkg);
        if (pending == null) {
            pending = Collections.synchronizedList(new ArrayList<byte[]>());
            mPending.put(pkg, pending);
        }
        pending.add(frame(7, body.toByteArray()));
        for (Session session : mSessions) {
            session.send();
        }
        return id;
    }

    /**
     * A ticket when the request's sign (HMAC-SHA1 of "appid=&package=&time=" with the app key)
     * belongs to a known app, else null.
     */
    String issueTicket(String pkg, String time, String sign) throws Exception {
        for (Map.Entry<String, String> app : mKeys.entrySet()) {
            if (hmac("appid=" + app.getKey() + "&package=" + pkg + "&time=" + time, app.getValue()).equals(sign)) {
                String ticket = UUID.randomUUID().toString();
                mTickets.put(ticket, app.getKey());
                return ticket;
            }
        }
        return null;
    }

    public void stop() throws IOException {
        mServer.close();
        for (Session session : mSessions) {
            session.close();
        }
    }

    static SSLContext sslContext(File dataDir) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(dataDir, "server.p12"));
        try {
            store.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static String hmac(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static byte[] frame(int type, byte[] body) {
        int parity = Integer.bitCount((type << 24) + body.length) & 1;
        byte[] frame = new byte[4 + body.length];
        frame[0] = (byte) (type << 2 | parity);
        frame[1] = (byte) (body.length >> 16);
        frame[2] = (byte) (body.length >> 8);
        frame[3] = (byte) body.length;
        System.arraycopy(body, 0, frame, 4, body.length);
        return frame;
    }

    /** A frame of bytes (Integer, written as one byte) and strings. */
    private static byte[] frame(int type, Object... fields) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object field : fields) {
            if (field instanceof Integer) {
                body.write((Integer) field);
            } else {
                vd(body, (String) field);
            }
        }
        return frame(type, body.toByteArray());
    }

    private static void vd(ByteArrayOutputStream out, String value) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void i64(ByteArrayOutputStream out, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            out.write((int) (value >> shift));
        }
    }

    private static String vd(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return bytes.length == 0 ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static List<String> topics(String json) throws JSONException {
        List<String> topics = new ArrayList<String>();
        JSONArray array = new JSONArray(json == null ? "[]" : json);
        for (int i = 0; i < array.length(); i++) {
            topics.add(array.getString(i));
        }
        return topics;
    }

    /** 0 when the reg id is the package's registered one, else 9 (not registered). */
    private int check(String pkg, String regId) {
        return regId != null && regId.equals(mRegIds.get(pkg)) ? 0 : 9;
    }

    /** One client connection: this thread reads and answers, a second one writes. */
    private class Session implements Runnable {
        private final Socket mSocket;
        private final List<byte[]> mOutbox = new ArrayList<byte[]>();
        private volatile String mPackage;
        private volatile boolean mClosed;

        Session(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            Thread writer = new Thread("PushServer-write") {
                @Override
                public void run() {
                    write();
                }
            };
            writer.setDaemon(true);
            writer.start();
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                while (!mClosed) {
                    int type = in.readUnsignedByte() >> 2;
                    int length = in.readUnsignedByte() << 16 | in.readUnsignedShort();
                    if (type == 5 || type == 18) {
                        handle(type, in);
                    } else {
                        byte[] body = new byte[length];
                        in.readFully(body);
                        handle(type, new DataInputStream(new ByteArrayInputStream(body)));
                    }
                }
            } catch (Exception e) {
                // connection closed
            }
            mReceived.add("CLOSED " + mPackage);
            close();
        }

        private void handle(int type, DataInputStream in) throws Exception {
            switch (type) {
                case 1: {
                    in.readUnsignedByte();
                    String pkg = vd(in);
                    String ticket = vd(in);
                    String appId = ticket == null ? null : mTickets.get(ticket);
                    mReceived.add("CONNECT " + pkg + " " + appId);
                    if (appId == null) {
                        send(frame(2, 12));
                    } else {
                        String sign = hmac("appid=" + appId + "&package=" + pkg + "&ticket=" + ticket, mKeys.get(appId));
                        mPackage = pkg;
                        send(frame(2, 0, sign));
                    }
                    break;
                }
                case 3:
                    mReceived.add("PING");
                    if (mAnswerPings) {
                        send(frame(4, new byte[0]));
                    }
                    break;
                case 5: {
                    in.readLong();
                    vd(in);
                    String make = vd(in);
                    String model = vd(in);
                    for (int n = in.readUnsignedByte(); n > 0; n--) {
                        vd(in);
                    }
                    if (in.readUnsignedByte() != 0) {
                        vd(in);
                    }
                    vd(in);
                    mReceived.add("SETDEVICE " + make + " " + model);
                    send(frame(6, 0));
                    break;
                }
                case 8:
                    in.readUnsignedByte();
                    for (int n = in.readUnsignedByte(); n > 0; n--) {
                        mReceived.add("PUBACK " + in.readLong());
                    }
                    break;
                case 9: {
                    in.readUnsignedByte();
                    long id = in.readLong();
                    mReceived.add("PUBREC " + id);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    body.write(0);
                    i64(body, id);
                    send(frame(10, body.toByteArray()));
                    break;
                }
                case 11:
                    in.readUnsignedByte();
                    mReceived.add("PUBCOMP " + in.readLong());
                    break;
                case 12: {
                    String pkg = vd(in);
                    int code = check(pkg, vd(in));
                    mReceived.add("GETSUBSCRIBE " + pkg);
                    List<String> topics = mTopics.get(pkg);
                    send(frame(13, code, pkg, new JSONArray(topics == null ? new ArrayList<String>() : topics).toString()));
                    break;
                }
                case 14:
                case 16: {
                    int requestId = in.readUnsignedByte();
                    String pkg = vd(in);
                    int code = check(pkg, vd(in));
                    List<String> given = topics(vd(in));
                    mReceived.add((type == 14 ? "SUBSCRIBE " : "UNSUBSCRIBE ") + pkg + " " + given);
                    List<String> topics = mTopics.get(pkg) == null ? new ArrayList<String>() : mTopics.get(pkg);
                    if (code == 0) {
                        topics.removeAll(given);
                        if (type == 14) {
                            topics.addAll(given);
                        }
                        mTopics.put(pkg, topics);
                    }
                    send(type == 14 ? frame(15, code, requestId, pkg)
                            : frame(17, code, requestId, pkg, new JSONArray(topics).toString()));
                    break;
                }
                case 18: {
                    int requestId = in.readUnsignedByte();
                    String pkg = vd(in);
                    int code = check(pkg, vd(in));
                    String alias = vd(in);
                    mReceived.add("SETALIAS " + pkg + " " + alias);
                    send(frame(19, code, requestId, pkg));
                    break;
                }
                case 20: {
                    String pkg = vd(in);
                    String regId = vd(in);
                    String alias = vd(in);
                    mRegIds.put(pkg, regId);
                    mTopics.put(pkg, topics(vd(in)));
                    mReceived.add("REGISTER " + pkg + " " + regId + " " + alias);
                    send(frame(21, 0, pkg));
                    break;
                }
                case 22: {
                    String pkg = vd(in);
                    int code = check(pkg, vd(in));
                    mReceived.add("UNREGISTER " + pkg);
                    if (code == 0) {
                        mRegIds.remove(pkg);
                    }
                    send(frame(23, code, pkg));
                    break;
                }
                case 24: {
                    String pkg = vd(in);
                    String regId = vd(in);
                    mReceived.add("ACTIVE " + pkg + " " + regId);
                    send(frame(25, check(pkg, regId), pkg));
                    break;
                }
                case 26: {
                    int requestId = in.readUnsignedByte();
                    mReceived.add("CLICK " + in.readLong());
                    send(frame(27, 0, requestId));
                    break;
                }
                default:
                    mReceived.add("UNKNOWN " + type);
                    break;
            }
        }

        /** Queues frames for the writer and wakes it (also for messages to publish). */
        void send(byte[]... frames) {
            synchronized (mOutbox) {
                Collections.addAll(mOutbox, frames);
                mOutbox.notifyAll();
            }
        }

        private void write() {
            try {
                OutputStream out = mSocket.getOutputStream();
                while (!mClosed) {
                    synchronized (mOutbox) {
                        while (!mClosed && mOutbox.isEmpty() && pending().isEmpty()) {
                            mOutbox.wait();
                        }
                    }
                    // replies to frames that came in together go out together
                    Thread.sleep(50);
                    ByteArrayOutputStream batch = new ByteArrayOutputStream();
                    synchronized (mOutbox) {
                        List<byte[]> pending = pending();
                        synchronized (pending) {
                            mOutbox.addAll(pending);
                            pending.clear();
                        }
                        while (!mOutbox.isEmpty()
                                && (batch.size() == 0 || batch.size() + mOutbox.get(0).length <= MAX_WRITE)) {
                            batch.write(mOutbox.remove(0));
                        }
                    }
                    out.write(batch.toByteArray());
                    out.flush();
                    Thread.sleep(300);
                }
            } catch (Exception e) {
                close();
            }
        }

        /** Messages to publish to this connection's package once it is open. */
        private List<byte[]> pending() {
            List<byte[]> pending = mPackage == null ? null : mPending.get(mPackage);
            return pending == null ? new ArrayList<byte[]>() : pending;
        }

        void close() {
            mClosed = true;
            mSessions.remove(this);
            send();
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
