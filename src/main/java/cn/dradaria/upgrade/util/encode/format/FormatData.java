package cn.dradaria.upgrade.util.encode.format;

import cn.dradaria.upgrade.util.encode.InterceptorClientException;

import java.util.Map;

/**
 * Encoding of the upgrade protocol: request parameters on the way out, reply bodies on the way in.
 */
public interface FormatData {

    /**
     * Returns the plain text of an encoded reply body.
     */
    String decodeOuput(String body, String authKey, String authId) throws InterceptorClientException;

    /**
     * Replaces the parameters in place with their encoded form.
     */
    void encodeParms(Map<String, Object> params, String authKey, String authId) throws InterceptorClientException;
}
