package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.model.ServerMessage;

import java.nio.ByteBuffer;

/**
 * 激活应答. Body: i8 returnCode | VD packageName; codes 8, 9 and 10 ask for a new registration.
 */
public class ActiveAck extends ServerMessage {

    private int returnCode;
    private String packageName;

    public ActiveAck(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public void parser() {
        // Read as a signed byte; codes above 127 come out negative.
        returnCode = mPayload.get(4);
        // Null when the package name does not fit in the frame.
        packageName = readString(5);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getPackageName() {
        return packageName;
    }
}
