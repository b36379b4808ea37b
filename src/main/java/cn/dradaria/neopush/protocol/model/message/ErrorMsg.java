/*
 * Wraps one integer error code that is fixed when the object is built and can only be read
 * afterwards.
 */
package cn.dradaria.neopush.protocol.model.message;

/**
 * 错误码
 */

public class ErrorMsg {

    private int errorCode;

    public ErrorMsg(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
