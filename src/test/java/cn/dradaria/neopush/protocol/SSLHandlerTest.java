/*
 * Runs SSLHandler over a real TLS 1.2 connection on loopback to check that reads return every
 * application byte however the network splits TLS records. The server is a blocking
 * SSLServerSocket built from a test PKCS12 store, which also serves as the trust store, so the
 * client accepts the server's certificate. The client side is a non-blocking SocketChannel
 * reaching the server through two relay threads. The relay toward the client cuts each
 * application-data record in two with a pause between, so SSLHandler sees partial records and
 * records split across reads. All background threads are daemons, so a stuck one cannot keep the
 * JVM alive after the timeout.
 */
package cn.dradaria.neopush.protocol;

import static org.junit.Assert.assertEquals;

import cn.dradaria.neopush.protocol.ssl.SSLHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS as the push connection runs it on API 24 and up: a non-blocking channel, the handshake
 * driven by the first write, records read back whatever the network's reads cut them to.
 */
@RunWith(RobolectricTestRunner.class)
public class SSLHandlerTest {

    @Test(timeout = 30000)
    public void readsEveryRecordHoweverTheReadsCutThem() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The same store gives the server its key and the client its trust, so the handshake needs
        // no other certificate.
        store.load(new FileInputStream("stubs/data/push/server.p12"), "localpush".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "localpush".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1,
                InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] {"TLSv1.2"});
        daemon(() -> {
            // The server waits for the client's first byte, which can only arrive after the
            // handshake, then writes the three strings. It sleeps so the connection stays open
            // while the client reads.
            try (Socket peer = server.accept()) {
                peer.getInputStream().read();
                OutputStream out = peer.getOutputStream();
                for (String text : new String[] {"one", "two", "three"}) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                Thread.sleep(5000);
            } catch (Exception closed) {
            }
        });
        // the client reaches the server through a relay that cuts each application record in two
        ServerSocketChannel relay = ServerSocketChannel.open();
        relay.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        SocketChannel channel = SocketChannel.open(relay.socket().getLocalSocketAddress());
        Socket near = relay.accept().socket();
        Socket far = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // Client-to-server traffic is copied whole; only the server-to-client direction is cut.
        relay(near.getInputStream(), far.getOutputStream(), false);
        relay(far.getInputStream(), near.getOutputStream(), true);
        // The channel connects in blocking mode and only then turns non-blocking, the way
        // SSLHandler uses it.
        channel.configureBlocking(false);

        SSLEngine engine = context.createSSLEngine();
        engine.setUseClientMode(true);
        // The status callback is ignored; only the bytes read are checked.
        SSLHandler handler = new SSLHandler(engine, channel, status -> { });
        // This one byte starts the handshake and is what the server's first read waits for.
        handler.doWrite(ByteBuffer.wrap(new byte[] {1}));
        ByteBuffer data = ByteBuffer.allocate(new NeoPushSocketOptions().getMaxPayloadSize());
        StringBuilder received = new StringBuilder();
        // Each doRead fills data up to its position; up to 40 tries, stopping once all of
        // "onetwothree" has come in, since one call may return part of it or nothing.
        for (int i = 0; i < 40 && received.length() < "onetwothree".length(); i++) {
            data.clear();
            handler.doRead(data);
            received.append(new String(data.array(), 0, data.position(), StandardCharsets.UTF_8));
        }
        channel.close();
        server.close();
        assertEquals("onetwothree", received.toString());
    }

    /**
     * Copies TLS records; when cut, an application record's first half goes out at once and the
     * rest 300 ms later, so one read can end inside a record or hold a record and part of the next.
     */
    private static void relay(InputStream from, OutputStream to, boolean cut) {
        daemon(() -> {
            try {
                DataInputStream in = new DataInputStream(from);
                // Buffer for a 5-byte record header plus the largest TLS ciphertext body, 2^14 +
                // 2048 = 18432 bytes.
                byte[] record = new byte[5 + 18432];
                while (true) {
                    in.readFully(record, 0, 5);
                    // Bytes 3 and 4 of the record header are its big-endian body length.
                    int end = 5 + ((record[3] & 0xFF) << 8 | record[4] & 0xFF);
                    in.readFully(record, 5, end - 5);
                    // Type 23 is TLS application data; handshake and other records pass whole. For
                    // a 45-byte record, 22 bytes go out now and 23 after 300 ms.
                    int half = cut && record[0] == 23 ? end / 2 : end;
                    to.write(record, 0, half);
                    if (half < end) {
                        Thread.sleep(300);
                        to.write(record, half, end - half);
                    }
                }
            } catch (Exception closed) {
            }
        });
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        // Daemon threads do not keep the JVM running after the test returns or times out.
        thread.setDaemon(true);
        thread.start();
    }
}
