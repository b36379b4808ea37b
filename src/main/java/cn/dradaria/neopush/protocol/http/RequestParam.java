package cn.dradaria.neopush.protocol.http;

/**
 * One form field of a POST; the value is URL-encoded when the body is built.
 */
public class RequestParam {
    public String key;
    public String value;

    /**
     * The value is kept raw; encoding happens only when the body is built.
     */
    public RequestParam(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
