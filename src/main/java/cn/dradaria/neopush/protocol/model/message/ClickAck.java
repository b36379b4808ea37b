package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.model.ServerMessage;

import java.nio.ByteBuffer;

/**
 * 点击应答. Body: i8 returnCode | i8 requestId; nothing reads it.
 */
public class ClickAck extends ServerMessage {

    public ClickAck(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public void parser() {
    }
}
