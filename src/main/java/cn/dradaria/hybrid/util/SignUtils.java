/*
 * Computes SHA-1 digests and renders bytes as lowercase hex text, two characters per byte.
 */
package cn.dradaria.hybrid.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static byte[] encryptSha(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign bits that >> copies from a negative byte: 0xAB gives 'a',
            // then 'b'.
            out[2 * i] = HEX[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[data[i] & 0x0f];
        }
        return out;
    }
}
