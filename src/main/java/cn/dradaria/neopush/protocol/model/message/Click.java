/*
 * Builds the fixed 13-byte CLICK message reporting which message was clicked under which request.
 */
package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.ByteBufferOutputStream;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.MessageHeader;

import java.io.IOException;

/**
 * 点击: reports a clicked message. Body: u8 requestId | i64 messageId.
 */
public class Click extends ClientMessage {

    private int requestId;
    private long messageId;

    public Click(int requestId, long messageId) {
        this.requestId = requestId;
        this.messageId = messageId;
        mHeader = new MessageHeader(MessageHeader.CLICK);
        getByteLength();
    }

    @Override
    public void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException {
        bo.clear();
        bo.write(mHeader.getHeadBytes());
        // write(int) sends only requestId's low 8 bits, then messageId goes out as eight
        // big-endian bytes.
        bo.write(requestId);
        bo.write(messageId);
        bo.flip();
    }

    @Override
    protected void getByteLength() {
        // Header 4, request id 1, message id 8.
        mHeader.setMsgLength(4 + 1 + 8);
    }
}
