package cn.dradaria.neopush.protocol.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Byte slicing for the message parsers. Both ends of a range are inclusive.
 */
public class ByteUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Copies bytes from..to of the buffer with absolute gets; the position is left alone.
     */
    public static byte[] trimBytes(ByteBuffer buffer, int from, int to) {
        // to below from gives an empty array: from 5, to 4 is 0 bytes.
        byte[] bytes = new byte[Math.max(0, to - from + 1)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buffer.get(from + i);
        }
        return bytes;
    }

    public static byte[] trimBytes(byte[] data, int from, int to) {
        byte[] bytes = new byte[Math.max(0, to - from + 1)];
        // Throws if the range runs past the array.
        System.arraycopy(data, from, bytes, 0, bytes.length);
        return bytes;
    }

    public static String Bytes2String(byte[] data) {
        // Malformed UTF-8 is replaced, not thrown.
        return new String(data, UTF_8);
    }
}
