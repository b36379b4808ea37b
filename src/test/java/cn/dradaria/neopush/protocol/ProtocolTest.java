/*
 * Checks the binary push protocol in both directions without a real server. It covers
 * MessageHeader encoding and decoding, the exact bytes each ClientMessage writes, and what
 * MessageFactory builds from server frames. It also covers how NeoPushSocketReader splits a byte
 * stream from a loopback socket into messages, Ticket parsing, the HMAC used for signs, and how
 * the HTTP tasks route replies to their listener. Expected bytes come from small helpers: frame
 * prefixes the 4-byte header to body parts made by u8, i64 and vd, so each expectation reads as
 * its field sequence. Reader output reaches the test through a main-looper Handler that the test
 * idles by hand.
 */
package cn.dradaria.neopush.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradaria.neopush.protocol.http.HttpRequestListener;
import cn.dradaria.neopush.protocol.http.HttpUtils;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.MessageFactory;
import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.neopush.protocol.model.PushUri;
import cn.dradaria.neopush.protocol.model.ServerMessage;
import cn.dradaria.neopush.protocol.model.Ticket;
import cn.dradaria.neopush.protocol.model.message.Active;
import cn.dradaria.neopush.protocol.model.message.ActiveAck;
import cn.dradaria.neopush.protocol.model.message.Click;
import cn.dradaria.neopush.protocol.model.message.ClickAck;
import cn.dradaria.neopush.protocol.model.message.Connect;
import cn.dradaria.neopush.protocol.model.message.ConnectAck;
import cn.dradaria.neopush.protocol.model.message.ErrorMsg;
import cn.dradaria.neopush.protocol.model.message.MessageContent;
import cn.dradaria.neopush.protocol.model.message.Ping;
import cn.dradaria.neopush.protocol.model.message.Pong;
import cn.dradaria.neopush.protocol.model.message.PublishMsg;
import cn.dradaria.neopush.protocol.model.message.RegisterMsg;
import cn.dradaria.neopush.protocol.model.message.SettingMsg;
import cn.dradaria.neopush.protocol.model.message.SubScribeMsg;
import cn.dradaria.neopush.protocol.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The wire format both ends rest on: the 4-byte header, every client message's bytes, every
 * server message parsed from bytes, the reader's framing, and the ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void headerCarriesTypeParityAndBodyLength() throws Exception {
        // client PING(1) and PUBACK(1 id) as written down for the server side
        assertArrayEquals(hex("0d000001"), new MessageHeader(MessageHeader.PINGREQ, 5).getHeadBytes());
        // The length given to the constructor counts the 4 header bytes, so 14 leaves a body
        // length of 10, written as 0x0a.
        assertArrayEquals(hex("2100000a"), new MessageHeader(MessageHeader.PUBACK, 14).getHeadBytes());
        // 24-bit body length; popcount((7 << 24) + 0x012345) = 10, even parity bit 0
        assertArrayEquals(hex("1c012345"), new MessageHeader(MessageHeader.PUBLISH, 0x012345 + 4).getHeadBytes());
        // Same bytes as the header written above except for the low two bits; the parsed header
        // still yields type and length but marks itself as discard.
        MessageHeader read = new MessageHeader(hex("1f012345"));
        assertEquals(MessageHeader.PUBLISH, read.getMsgType());
        assertEquals(0x012345, read.getMsgLength());
        assertTrue(read.isDiscard());
        try {
            // A header built from the type alone has no length, and asking for its bytes throws
            // NeoPushException.
            new MessageHeader(MessageHeader.CONNECT).getHeadBytes();
            fail("a header without a length must not be written");
        } catch (NeoPushException expected) {
        }
    }

    @Test
    public void clientMessagesWriteTheirFields() throws Exception {
        // The builder's setter order is not the wire order.
        Connect connect = new Connect.Builder().setProtocolVersion(20).setPackageName("a.b").setTicket("T1")
                .setIp("10.0.0.2").setNetwork(1).setDeviceId("dev").setLatitude(3123).setLongitude(12147).builder();
        // On the wire the order is version, package, ticket, device id, ip, network, then latitude
        // and longitude as 8-byte values.
        assertBytes(frame(1, u8(20), vd("a.b"), vd("T1"), vd("dev"), vd("10.0.0.2"), u8(1), i64(3123), i64(12147)),
                connect);
        assertBytes(frame(3, u8(1)), new Ping(1));
        // The list of one imei is written as the count 1 and its string, followed by a 1 and the
        // meid string.
        assertBytes(frame(5, i64(7), vd("ui"), vd("make"), vd("model"), u8(1), vd("imei1"), u8(1), vd("meid"),
                vd("rom")), new SettingMsg.SetDevice("ui", 7, "make", "model", Arrays.asList("imei1"), "meid", "rom"));
        // With a null meid, a 0 byte takes the place of the 1, and no string follows it.
        assertBytes(frame(5, i64(7), vd("ui"), vd("make"), vd("model"), u8(1), vd("imei1"), u8(0), vd("rom")),
                new SettingMsg.SetDevice("ui", 7, "make", "model", Arrays.asList("imei1"), null, "rom"));
        // A count of 2 and the two ids go out; the package names passed in are not written.
        assertBytes(frame(8, u8(0), u8(2), i64(1001), i64(1002)),
                new PublishMsg.PubAck(0, 2, new long[] {1001, 1002}, new String[] {"a.b", "a.b"}));
        // The package name given to PubRec is not on the wire, only the leading byte and the id.
        assertBytes(frame(9, u8(0), i64(1001)), new PublishMsg.PubRec(0, 1001, "a.b"));
        assertBytes(frame(11, u8(0), i64(1001)), new PublishMsg.PubComp(0, 1001));
        assertBytes(frame(12, vd("a.b"), vd("r1")), new SubScribeMsg.GetSubScribe("a.b", "r1"));
        assertBytes(frame(14, u8(3), vd("a.b"), vd("r1"), vd("[\"t\"]")),
                new SubScribeMsg.SubScribe(3, "a.b", "r1", "[\"t\"]"));
        assertBytes(frame(16, u8(3), vd("a.b"), vd("r1"), vd("[\"t\"]")),
                new SubScribeMsg.UnSubscribe(3, "a.b", "r1", "[\"t\"]"));
        // Only package, the fourth argument, the alias and the null third argument are written, in
        // that order; the null becomes an empty string, two zero length bytes. The last two
        // arguments are not sent.
        assertBytes(frame(20, vd("a.b"), vd("r1"), vd("al"), vd(null)),
                new RegisterMsg.Register("a.b", "al", null, "r1", "id", "key"));
        assertBytes(frame(22, vd("a.b"), vd("r1")), new RegisterMsg.UnRegister("a.b", "r1"));
        // The last two arguments are not part of the frame.
        assertBytes(frame(24, vd("a.b"), vd("r1")), new Active("a.b", "r1", "id", "key"));
        assertBytes(frame(26, u8(5), i64(1001)), new Click(5, 1001));
        assertBytes(frame(18, u8(4), vd("a.b"), vd("r1"), vd("x")), new SettingMsg.SetAlias(4, "a.b", "r1", "x"));
    }

    @Test
    public void serverMessagesAreParsedFromTheirBytes() {
        String sign = "0123456789abcdef0123456789abcdef01234567";
        ConnectAck ok = (ConnectAck) parse(frame(2, u8(0), vd(sign)));
        assertEquals(0, ok.getReturnCode());
        assertEquals(sign, ok.getReturnSign());
        // A CONNACK whose body ends after the code parses with a null sign.
        ConnectAck refused = (ConnectAck) parse(frame(2, u8(12)));
        assertEquals(12, refused.getReturnCode());
        assertNull(refused.getReturnSign());
        assertTrue(parse(frame(4)) instanceof Pong);
        assertEquals(200, ((SettingMsg.SetDeviceAck) parse(frame(6, u8(200)))).getReturnCode());
        assertEquals(1001, ((PublishMsg.PubRel) parse(frame(10, u8(0), i64(1001)))).getMessageId());

        RegisterMsg.RegAck regAck = (RegisterMsg.RegAck) parse(frame(21, u8(0), vd("a.b")));
        assertEquals("a.b", regAck.getPackageName());
        // The code byte 0xFF reads back as -1, so return codes are taken as signed bytes.
        assertEquals(-1, ((RegisterMsg.UnRegAck) parse(frame(23, u8(0xFF), vd("a.b")))).getReturnCode());
        ActiveAck activeAck = (ActiveAck) parse(frame(25, u8(9), vd("a.b")));
        assertEquals(9, activeAck.getReturnCode());
        assertEquals("a.b", activeAck.getPackageName());
        // request ids are one unsigned byte, as the requests write them
        SubScribeMsg.SubAck subAck = (SubScribeMsg.SubAck) parse(frame(15, u8(0), u8(200), vd("a.b")));
        assertEquals(200, subAck.getRequestId());
        assertEquals("a.b", subAck.getPackageName());
        SubScribeMsg.UnSubAck unSubAck = (SubScribeMsg.UnSubAck) parse(frame(17, u8(1), u8(200), vd("a.b"), vd("[\"t\"]")));
        assertEquals(1, unSubAck.getReturnCode());
        assertEquals(200, unSubAck.getRequestId());
        assertEquals("[\"t\"]", unSubAck.getTopics());
        SubScribeMsg.GetSubAck getSubAck = (SubScribeMsg.GetSubAck) parse(frame(13, u8(0), vd("a.b"), vd("[\"t\"]")));
        assertEquals("a.b", getSubAck.getPackageName());
        assertEquals("[\"t\"]", getSubAck.getTopics());
        SettingMsg.SetAliasAck aliasAck = (SettingMsg.SetAliasAck) parse(frame(19, u8(0), u8(200), vd("a.b")));
        assertEquals("a.b", aliasAck.getPackageName());
        assertEquals(200, aliasAck.getRequestId());
        assertTrue(parse(frame(27, u8(0), u8(5))) instanceof ClickAck);
        // the client never parses what it sends itself
        assertNull(parse(frame(3, u8(1))));
    }

    @Test
    public void publishCarriesEveryMessageOfTheFrame() {
        // one message as written down for the server side: flag 01, id 1001, com.example.app, type 2
        PublishMsg.Publish one = (PublishMsg.Publish) parse(hex("1d00004b010100000000000003e9000f636f6d2e6578616d70"
                + "6c652e61707002000248690004446573630004426f64790102000000000000000000000000000000000000000000000000"
                + "0000027b7d"));
        assertEquals(1, one.getMessageNum());
        MessageContent sample = one.getMsgs().get(0);
        assertEquals(1001, sample.messageId);
        assertEquals("com.example.app", sample.packageName);
        assertEquals("Body", sample.content);
        assertEquals("{}", sample.extra);

        // Two messages in one frame, led by the count byte; the second has a nonzero showtime, so
        // its expiry and random time are set too.
        PublishMsg.Publish two = (PublishMsg.Publish) parse(frame(7, u8(2),
                message(1, 1001, "a.b", 1, "pass", 0), message(2, 1002, "c.d", 6, "open", 1700000000L)));
        assertEquals(2, two.getMessageNum());
        MessageContent first = two.getMsgs().get(0);
        MessageContent second = two.getMsgs().get(1);
        // The leading byte of each message parsed into flag.Qos: 1 for the first, 2 for the
        // second.
        assertEquals(1, first.flag.Qos);
        assertEquals(1, first.type);
        assertEquals("pass", first.title);
        assertEquals(2, second.flag.Qos);
        assertEquals(1002, second.messageId);
        assertEquals("c.d", second.packageName);
        assertEquals(6, second.type);
        assertEquals("open desc", second.description);
        assertEquals("open body", second.content);
        assertEquals(7, second.notifyId);
        assertEquals(2, second.notifyType);
        assertEquals(1700000000L, second.showtime);
        assertEquals(1700003600L, second.overDatetime);
        // overDatetime and randomTime come from the two 8-byte values that follow showtime, here
        // showtime + 3600 and 30.
        assertEquals(30, second.randomTime);
        assertEquals("{\"intent_uri\":\"open\"}", second.extra);
    }

    @Test
    public void readerSplitsFramesThatArriveTogether() throws Exception {
        byte[] third = frame(21, u8(0), vd("a.b"));
        // The first write holds two whole frames and the first 6 bytes of a 10-byte third: the
        // header, the code and one length byte. The rest arrives 300 ms later, so the reader must
        // keep the partial frame until it completes.
        List<Object> received = read(new NeoPushSocketOptions(), 3,
                concat(frame(4), frame(6, u8(0)), Arrays.copyOf(third, 6)), Arrays.copyOfRange(third, 6, third.length));
        assertEquals(3, received.size());
        assertTrue(received.get(0) instanceof Pong);
        assertEquals(0, ((SettingMsg.SetDeviceAck) received.get(1)).getReturnCode());
        assertEquals("a.b", ((RegisterMsg.RegAck) received.get(2)).getPackageName());
    }

    @Test
    public void readerReportsAFrameLargerThanItMayHold() throws Exception {
        // Limits smaller than the 300-byte body below, so the reader has to refuse the frame
        // rather than buffer it.
        NeoPushSocketOptions small = new NeoPushSocketOptions() {
            @Override
            public int getMaxPayloadSize() {
                return 64;
            }

            @Override
            public int getMaxAllocatesize() {
                return 100;
            }
        };
        List<Object> received = read(small, 1, frame(7, new byte[300]));
        assertEquals(1, received.size());
        // The oversized frame yields a single ErrorMsg to the master instead of a parsed message.
        assertTrue(received.get(0) instanceof ErrorMsg);
    }

    @Test
    public void ticketGivesTheServerAndIsSigned() throws Exception {
        Ticket ticket = new Ticket("{\"code\":0,\"response\":{\"ticket\":\"T\",\"expires_in\":86400,"
                + "\"uris\":[{\"host\":\"127.0.0.1\",\"port\":18883},{\"host\":\"localhost\"}]}}");
        assertEquals(0, ticket.getCode());
        assertEquals("T", ticket.getTicket());
        // getExpiresIn gives seconds; times 1000 it matches 86400 s in milliseconds.
        assertEquals(86400L * 1000, ticket.getExpiresIn() * 1000);
        PushUri first = (PushUri) ticket.getUris().get(0);
        assertEquals("127.0.0.1", first.getHost());
        assertEquals(18883, first.getPort());
        // A uri without a port reads as -1.
        assertEquals(-1, ((PushUri) ticket.getUris().get(1)).getPort());
        // a control message carries the response alone; a refusal has no response
        assertEquals(0, new Ticket("{\"response\":{\"ticket\":\"T2\"}}").getCode());
        Ticket refused = new Ticket("{\"code\":3}");
        assertEquals(3, refused.getCode());
        // A refusal with no response still gives an empty uri list rather than none.
        assertTrue(refused.getUris().isEmpty());
        try {
            // A body that is not JSON throws NeoPushException from the constructor.
            new Ticket("errorcode:404");
            fail("a body that is no JSON is no ticket");
        } catch (NeoPushException expected) {
        }
        // RFC 2202 test case 2, lowercase hex as the CONNACK sign
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                CommonUtils.getHmacSHA1("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void aReplyThatNamesAnErrorCodeIsStillTheReply() {
        final List<String> results = new ArrayList<String>();
        HttpRequestListener listener = new HttpRequestListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(String data) {
                results.add(data);
            }

            @Override
            public void onError(int code) {
                results.add("error " + code);
            }
        };
        final String reply = "{\"code\":3,\"message\":\"unknown app (errorcode: 3)\"}\n";
        // The instance initializer of an anonymous subclass calls onPostExecute directly, so no
        // background work runs. A JSON reply that mentions an error code reaches onComplete
        // unchanged, while the bare "errorcode:404" goes to onError with 404.
        new HttpUtils.RequestTask(listener) {
            {
                onPostExecute(reply);
                onPostExecute("errorcode:404");
            }
        };
        // The configuration task passes the same JSON reply through to onComplete as well.
        new HttpUtils.ConfigurationRequestTask(listener) {
            {
                onPostExecute(reply);
            }
        };
        assertEquals(Arrays.asList(reply, "error 404", reply), results);
    }

    private static byte[] message(int qos, long id, String pkg, int type, String title, long showtime) {
        // Field order of one published message: flag, id, package, type, title, description, body,
        // notify id, notify type, a zero byte, showtime, expiry, random time, extra. A zero
        // showtime leaves expiry and random time at 0.
        return concat(u8(qos), i64(id), vd(pkg), u8(type), vd(title), vd(title + " desc"), vd(title + " body"),
                u8(7), u8(2), u8(0), i64(showtime), i64(showtime == 0 ? 0 : showtime + 3600), i64(showtime == 0 ? 0 : 30),
                vd("{\"intent_uri\":\"" + title + "\"}"));
    }

    /** What a reader hands its master for the bytes written to it, each part 300 ms after the last. */
    private static List<Object> read(NeoPushSocketOptions options, int expected, byte[]... parts) throws Exception {
        // Binding to port 0 on loopback lets the system pick a free port, so the test needs no
        // fixed one.
        ServerSocketChannel server = ServerSocketChannel.open();
        server.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        SocketChannel client = SocketChannel.open(server.socket().getLocalSocketAddress());
        SocketChannel peer = server.accept();
        final List<Object> received = new ArrayList<Object>();
        // The reader posts each result to this Handler on the main looper, which Robolectric holds
        // paused until it is idled below.
        Handler master = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.obj);
            }
        };
        NeoPushSocketReader reader = new NeoPushSocketReader(master, client, options, "reader");
        reader.start();
        for (byte[] part : parts) {
            peer.write(ByteBuffer.wrap(part));
            Thread.sleep(300);
        }
        // Polls up to 150 times 20 ms, about 3 s, running pending main-looper messages each time,
        // and stops as soon as the expected count has arrived.
        for (int i = 0; i < 150 && received.size() < expected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stops the reader thread before the sockets close under it.
        reader.quit();
        peer.close();
        server.close();
        return received;
    }

    private static ServerMessage parse(byte[] frame) {
        // 1024 bytes is room enough for every frame parsed here. The buffer is handed over
        // unflipped, with its position just past the frame.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.put(frame);
        return MessageFactory.getServerMessage(buffer);
    }

    private static void assertBytes(byte[] expected, ClientMessage message) throws Exception {
        assertArrayEquals(message.getClass().getSimpleName(), expected, write(message));
    }

    private static byte[] write(ClientMessage message) throws Exception {
        // A small starting size, 8, so writing any message also makes the stream grow its buffer.
        ByteBufferOutputStream out = new ByteBufferOutputStream(8, 8);
        message.writeBuffer(out);
        // remaining() gives the number of bytes the message wrote, and get copies exactly those.
        byte[] bytes = new byte[out.remaining()];
        out.getBuffer().get(bytes);
        return bytes;
    }

    /**
     * Header: type << 2 | parity of popcount((type << 24) + bodyLength), then the 24-bit body length.
     */
    private static byte[] frame(int type, byte[]... body) {
        byte[] payload = concat(body);
        // Example: frame(4) with an empty body has bitCount(4 << 24) = 1, parity 1, so the header
        // is 0x11 00 00 00. The body length goes out big-endian in three bytes, so bodies longer
        // than 0xFFFFFF are not representable.
        int parity = Integer.bitCount((type << 24) + payload.length) & 1;
        byte[] head = {(byte) (type << 2 | parity), (byte) (payload.length >> 16), (byte) (payload.length >> 8),
                (byte) payload.length};
        return concat(head, payload);
    }

    private static byte[] u8(int value) {
        // The cast keeps the low byte, so 200 is written as 0xC8 and 0xFF as -1.
        return new byte[] {(byte) value};
    }

    private static byte[] i64(long value) {
        // ByteBuffer is big-endian by default, so the value is written most significant byte
        // first.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    private static byte[] vd(String value) {
        // null is written the same as an empty string: two zero length bytes and no data.
        byte[] data = value == null ? new byte[0] : value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Two-byte big-endian length, then the UTF-8 bytes; longer strings would lose the high
        // bits of their length.
        return concat(new byte[] {(byte) (data.length >> 8), (byte) data.length}, data);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of hex digits gives one byte; a string of odd length drops its last digit.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
