package cn.dradaria.neopush.protocol.model;

import cn.dradaria.neopush.protocol.ByteBufferOutputStream;
import cn.dradaria.neopush.protocol.NeoPushException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A client-to-server message. The header carries the type and the body length; writeBuffer
 * clears the stream, writes header and body, and flips it.
 */
public abstract class ClientMessage {

    protected MessageHeader mHeader;

    public MessageHeader getMessageHeader() {
        return mHeader;
    }

    /**
     * Leaves the stream flipped, ready to be read out to the socket; earlier contents are cleared.
     */
    public abstract void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException;

    /**
     * Sets the header's total length, header included, so subclasses call it once their fields are
     * set.
     */
    protected abstract void getByteLength() throws UnsupportedEncodingException, NeoPushException;
}
