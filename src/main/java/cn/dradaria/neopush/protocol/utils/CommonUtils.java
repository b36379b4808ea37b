package cn.dradaria.neopush.protocol.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtils {

    /**
     * HMAC-SHA1 of the UTF-8 data under the UTF-8 key, as lowercase hex (40 characters). Signs the
     * ticket request and checks the CONNACK sign.
     */
    public static String getHmacSHA1(String data, String key)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The & 0xF drops sign extension, and each nibble is printed, so 0x05 gives "05" and
            // 0xAB gives "ab".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
