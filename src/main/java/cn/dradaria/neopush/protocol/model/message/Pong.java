/*
 * Server reply to a ping; the base constructor copies the header-only frame and nothing is parsed.
 */
package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.model.ServerMessage;

import java.nio.ByteBuffer;

/**
 * 心跳应答. Empty body.
 */
public class Pong extends ServerMessage {

    public Pong(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public void parser() {
    }
}
