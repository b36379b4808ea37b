/*
 * One push connection: connect with app id, key, server address, the first Connect message and an
 * event handler, optionally with socket options, then send messages or replies, check the state
 * and disconnect.
 */
package cn.dradaria.neopush.protocol;

import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.PushUri;
import cn.dradaria.neopush.protocol.model.message.Connect;

/**
 * One connection to the push server. Events come back through the ConnectionHandler.
 */
public interface NeoPushSocket {

    void connect(String appid, String appkey, PushUri uri, Connect connect, ConnectionHandler handler)
            throws NeoPushException;

    void connect(String appid, String appkey, PushUri uri, Connect connect, ConnectionHandler handler,
            NeoPushSocketOptions options) throws NeoPushException;

    void disconnect();

    boolean isConnected();

    void sendMessage(ClientMessage msg) throws NeoPushException;

    void sendReply(ClientMessage message) throws NeoPushException;
}
