package cn.dradaria.upgrade.util.encode;

/**
 * A request could not be encoded or a reply could not be decoded.
 */
public class InterceptorClientException extends Exception {

    /**
     * The underlying crypto or JSON failure stays reachable through getCause().
     */
    public InterceptorClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
