package cn.dradaria.upgrade.util.encode;

/**
 * An upgrade request body that cannot be encoded or a reply that cannot be decoded.
 */
public class InterceptorClientException extends Exception {

    public InterceptorClientException(String message) {
        super(message);
    }
}
