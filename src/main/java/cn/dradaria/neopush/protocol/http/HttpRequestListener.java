package cn.dradaria.neopush.protocol.http;

/**
 * Result of an HTTPS request made by HttpUtils: the body on status 200, else the error code.
 */
public interface HttpRequestListener {

    void onStart();

    void onComplete(String data);

    /**
     * Called instead of onComplete whenever the status is not 200.
     */
    void onError(int code);
}
