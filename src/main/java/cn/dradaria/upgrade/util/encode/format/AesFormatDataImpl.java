package cn.dradaria.upgrade.util.encode.format;

import android.util.Base64;

import cn.dradaria.upgrade.util.encode.InterceptorClientException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * AES-256/GCM with the SHA-256 of the auth key as key and the auth id as associated data. A
 * sealed text is the 12-byte IV followed by the cipher text, in URL-safe Base64 without padding or
 * line breaks, so it stays plain ASCII in an unencoded form body. Requests go out as two fields:
 * auth_token_id in clear and data, the sealed JSON of all parameters; a reply body is the sealed
 * reply text.
 */
public class AesFormatDataImpl implements FormatData {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static final Charset UTF8 = Charset.forName("utf-8");

    @Override
    public String decodeOuput(String body, String authKey, String authId) throws InterceptorClientException {
        try {
            // A decoded body shorter than 12 bytes fails when the cipher is set up and is reported
            // as "decode failed".
            byte[] sealed = Base64.decode(body.trim(), BASE64_FLAGS);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, authKey, authId, sealed);
            // doFinal checks the 16-byte tag. A changed byte, a wrong key or a different auth id
            // throws instead of returning text.
            return new String(cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH), UTF8);
        } catch (Exception e) {
            throw new InterceptorClientException("decode failed", e);
        }
    }

    @Override
    public void encodeParms(Map<String, Object> params, String authKey, String authId) throws InterceptorClientException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each request; GCM must never reuse an IV under the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, authKey, authId, iv);
            // For example, 5 bytes of JSON seal to 12 + 5 + 16 = 33 bytes, which is 44 Base64
            // characters.
            byte[] text = cipher.doFinal(new JSONObject(params).toString().getBytes(UTF8));
            byte[] sealed = new byte[IV_LENGTH + text.length];
            System.arraycopy(iv, 0, sealed, 0, IV_LENGTH);
            System.arraycopy(text, 0, sealed, IV_LENGTH, text.length);
            // The map is cleared only after sealing succeeds, so on failure it still holds the
            // plain parameters.
            params.clear();
            params.put("auth_token_id", authId);
            params.put("data", Base64.encodeToString(sealed, BASE64_FLAGS));
        } catch (Exception e) {
            throw new InterceptorClientException("encode failed", e);
        }
    }

    private static Cipher cipher(int mode, String authKey, String authId, byte[] iv)
            throws GeneralSecurityException {
        // The 32-byte digest makes the cipher AES-256 whatever the auth key's length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(authKey.getBytes(UTF8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv, 0, IV_LENGTH));
        // The associated data must be added after init and before any text, on both ends with the
        // same auth id.
        cipher.updateAAD(authId.getBytes(UTF8));
        return cipher;
    }
}
