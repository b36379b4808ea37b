package cn.dradaria.neopush.protocol.model;

import cn.dradaria.neopush.protocol.utils.ByteUtils;

import java.nio.ByteBuffer;

/**
 * A server-to-client message. The constructor copies one frame (4 header bytes plus the body
 * length they give) out of the reader's buffer, which is reused, and then calls parser(). Parsers
 * read the body with absolute gets from offset 4.
 */
public abstract class ServerMessage {

    protected ByteBuffer mPayload;
    private MessageHeader mHeader;

    public ServerMessage(ByteBuffer buffer) {
        // Absolute gets leave the reader's buffer position untouched.
        byte[] head = new byte[] {buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3)};
        mHeader = new MessageHeader(head);
        // The frame keeps the 4 header bytes, so body fields start at offset 4.
        byte[] frame = new byte[4 + mHeader.getMsgLength()];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = buffer.get(i);
        }
        mPayload = ByteBuffer.wrap(frame);
        // Runs inside the superclass constructor, before subclass field initializers; a field
        // given an initializer would be reset after parsing.
        parser();
    }

    public abstract void parser();

    /**
     * The string (u16 length + UTF-8 bytes) at index, or null when it does not fit in the frame.
     */
    protected String readString(int index) {
        if (index + 2 > mPayload.limit()) {
            return null;
        }
        // Big-endian u16: bytes 0x01 0x02 give 258.
        int length = ((mPayload.get(index) & 0xFF) << 8) + (mPayload.get(index + 1) & 0xFF);
        if (index + 2 + length > mPayload.limit()) {
            return null;
        }
        // The inclusive range covers the 2-byte prefix plus the string, which VariableData
        // decodes.
        return new VariableData(ByteUtils.trimBytes(mPayload, index, index + 2 + length - 1)).getData();
    }

    public int getMessageType() {
        return mHeader.getMsgType();
    }

    public int getMessageLength() {
        return mHeader.getMsgLength();
    }
}
