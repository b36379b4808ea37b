package cn.dradaria.upgrade.util.encode.format;

import java.util.Map;

/**
 * The upgrade server's body encoding. Its cipher is not in the code, so fields and replies pass
 * as plain text.
 */
public class AesFormatDataImpl implements FormatData {

    @Override
    public String decodeOuput(String body, String authKey, String authId) {
        return body == null ? null : body.trim();
    }

    @Override
    public void encodeParms(Map<String, Object> params, String authKey, String authId) {
    }
}
