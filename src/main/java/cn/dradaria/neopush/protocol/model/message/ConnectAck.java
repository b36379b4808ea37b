package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.model.ServerMessage;

import java.nio.ByteBuffer;

/**
 * 连接应答. Body: i8 returnCode | VD sign. Code 0 carries the sign
 * HMAC-SHA1("appid=..&package=..&ticket=..", appKey) in lowercase hex; 12 means the ticket is
 * invalid.
 */
public class ConnectAck extends ServerMessage {

    private int returnCode;
    private String returnSign;

    public ConnectAck(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public void parser() {
        // Signed byte; 0 carries the sign, 12 means the ticket is invalid.
        returnCode = mPayload.get(4);
        // Null when the sign does not fit in the frame.
        returnSign = readString(5);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getReturnSign() {
        return returnSign;
    }
}
