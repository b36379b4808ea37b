package cn.dradaria.upgrade.util.encode.format;

import cn.dradaria.upgrade.util.encode.InterceptorClientException;

import java.util.Map;

/**
 * Encoding of the upgrade server's request fields (in place) and replies.
 */
public interface FormatData {

    String decodeOuput(String body, String authKey, String authId) throws InterceptorClientException;

    void encodeParms(Map<String, Object> params, String authKey, String authId) throws InterceptorClientException;
}
