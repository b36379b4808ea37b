/*
 * Builds the 5-byte PINGREQ message carrying the current network type code.
 */
package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.ByteBufferOutputStream;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.MessageHeader;

import java.io.IOException;

/**
 * 心跳. Body: u8 networkType; the server answers with a Pong.
 */
public class Ping extends ClientMessage {

    private int networkType;

    public Ping(int networkType) {
        this.networkType = networkType;
        mHeader = new MessageHeader(MessageHeader.PINGREQ);
        getByteLength();
    }

    @Override
    public void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException {
        bo.clear();
        bo.write(mHeader.getHeadBytes());
        // Only the low byte of networkType is sent, matching the one byte counted in
        // getByteLength.
        bo.write(networkType);
        bo.flip();
    }

    @Override
    protected void getByteLength() {
        // Header 4 plus the type byte.
        mHeader.setMsgLength(4 + 1);
    }
}
