/*
 * Collects an outgoing message in one heap buffer that grows on demand and is reused between
 * messages; callers clear, write, then flip before handing getBuffer to the socket.
 */
package cn.dradaria.neopush.protocol;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A growable buffer that client messages are written into: write(int) puts one byte, write(long)
 * eight bytes big-endian. flip() readies the bytes for the socket.
 */
public class ByteBufferOutputStream extends OutputStream {

    private final int mGrowSize;
    private ByteBuffer mBuffer;

    public ByteBufferOutputStream(int initialSize, int growSize) {
        mBuffer = ByteBuffer.allocate(initialSize);
        mGrowSize = growSize;
    }

    public void clear() {
        mBuffer.clear();
    }

    public void flip() {
        mBuffer.flip();
    }

    public int remaining() {
        return mBuffer.remaining();
    }

    public ByteBuffer getBuffer() {
        return mBuffer;
    }

    @Override
    public void write(int b) {
        ensure(1);
        mBuffer.put((byte) b);
    }

    public void write(long value) {
        ensure(8);
        mBuffer.putLong(value);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        mBuffer.put(b, off, len);
    }

    private void ensure(int count) {
        if (mBuffer.remaining() < count) {
            // Grows by the larger of the grow size and the requested count: capacity 16 with 14
            // bytes written, a long and a grow size of 32 give 48; flip and put copy the 14 bytes,
            // leaving position 14.
            ByteBuffer bigger = ByteBuffer.allocate(mBuffer.capacity() + Math.max(mGrowSize, count));
            mBuffer.flip();
            bigger.put(mBuffer);
            mBuffer = bigger;
        }
    }
}
