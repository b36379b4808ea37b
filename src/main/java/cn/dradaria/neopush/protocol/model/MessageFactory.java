/*
 * Reads the message type from the first byte of a received frame and builds the matching server
 * message object, handing it the whole buffer to parse. Only the thirteen server-to-client kinds
 * are covered: the acknowledgements plus PUBLISH, PUBREL and PINGRESP. Any other type, including
 * request codes such as CONNECT or PINGREQ, returns null, so callers must check the result.
 */
package cn.dradaria.neopush.protocol.model;

import cn.dradaria.neopush.protocol.model.message.ActiveAck;
import cn.dradaria.neopush.protocol.model.message.ClickAck;
import cn.dradaria.neopush.protocol.model.message.ConnectAck;
import cn.dradaria.neopush.protocol.model.message.Pong;
import cn.dradaria.neopush.protocol.model.message.PublishMsg;
import cn.dradaria.neopush.protocol.model.message.RegisterMsg;
import cn.dradaria.neopush.protocol.model.message.SettingMsg;
import cn.dradaria.neopush.protocol.model.message.SubScribeMsg;

import java.nio.ByteBuffer;

public class MessageFactory {

    public static ServerMessage getServerMessage(ByteBuffer buffer) {
        ServerMessage message = null;
        // get(0) is an absolute read, so the buffer's position is not moved.
        byte hdr = buffer.get(0);
        // The type sits in the top six bits, and the shift drops the discard and parity bits.
        // Example: 0x08 >> 2 = 2, which is CONNACK; 0x1C and 0x1F both give 7, which is PUBLISH.
        int value = hdr >> 2;
        // The byte is signed, so a first byte of 0x80 or more shifts to a negative int. The mask
        // turns it into a value from 224 to 255 (0xF0 gives 252), which matches no case and yields
        // null.
        value = value&0xff;
        switch (value) {
            case MessageHeader.CONNACK :
                message = new ConnectAck(buffer);
                break;
            case MessageHeader.PINGRESP :
                message = new Pong(buffer);
                break;
            case MessageHeader.SETDEVICEACK :
                message = new SettingMsg.SetDeviceAck(buffer);
                break;
            case MessageHeader.PUBLISH :
                message = new PublishMsg.Publish(buffer);
                break;
            case MessageHeader.PUBREL :
                message = new PublishMsg.PubRel(buffer);
                break;
            case MessageHeader.SUBACK :
                message = new SubScribeMsg.SubAck(buffer);
                break;
            case MessageHeader.UNSUBACK :
                message = new SubScribeMsg.UnSubAck(buffer);
                break;
            case MessageHeader.GETSUBACK :
                message = new SubScribeMsg.GetSubAck(buffer);
                break;
            case MessageHeader.REGACK :
                message = new RegisterMsg.RegAck(buffer);
                break;
            case MessageHeader.UNREGACK :
                message = new RegisterMsg.UnRegAck(buffer);
                break;
            case MessageHeader.SETALIASACK :
                message = new SettingMsg.SetAliasAck(buffer);
                break;
            case MessageHeader.ACTIVEACK :
                message = new ActiveAck(buffer);
                break;
            case MessageHeader.CLICKACK :
                message = new ClickAck(buffer);
                break;
            default :
                break;
        }
        return message;
    }
}
