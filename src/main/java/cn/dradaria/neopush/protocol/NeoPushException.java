package cn.dradaria.neopush.protocol;

/**
 * A push protocol failure: a message that cannot be built or parsed, or a socket that is not ready.
 */
public class NeoPushException extends Exception {

    /**
     * Keeps only the text; no cause is attached.
     */
    public NeoPushException(String message) {
        super(message);
    }
}
