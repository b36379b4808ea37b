package cn.dradaria.neopush.protocol;

import android.content.Context;

import cn.dradaria.neopush.protocol.model.ServerMessage;

/**
 * Callbacks of a NeoPushSocket. onClose gets the close code (1 normal, 2 connect failure, 3
 * socket closed, 4 bad frame, 5 other, 7 reconnecting, 8 refused, 9 bad sign, 10 ticket invalid).
 */
public interface ConnectionHandler {

    void onOpen();

    void onClose(int code);

    /**
     * The message holds its own copy of the frame, so it stays valid after the reader reuses its
     * buffer.
     */
    void onMessage(ServerMessage message);

    Context getContext();

    void onSendReconnect();

    void onScreenOffDisConnectByself();
}
