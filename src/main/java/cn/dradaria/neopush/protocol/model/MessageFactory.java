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

    public static ServerMessage getServerMessage(ByteBuffer inputStream) {
        ServerMessage messgae = null;
        byte hdr = inputStream.get(0);
        int value = hdr >> 2;
        value = value&0xff;
        switch (value) {
            case MessageHeader.CONNACK :
                messgae = new ConnectAck(inputStream);
                break;
            case MessageHeader.PINGRESP :
                messgae = new Pong(inputStream);
                break;
            case MessageHeader.SETDEVICEACK :
                messgae = new SettingMsg.SetDeviceAck(inputStream);
                break;
            case MessageHeader.PUBLISH :
                messgae = new PublishMsg.Publish(inputStream);
                break;
            case MessageHeader.PUBREL :
                messgae = new PublishMsg.PubRel(inputStream);
                break;
            case MessageHeader.SUBACK :
                messgae = new SubScribeMsg.SubAck(inputStream);
                break;
            case MessageHeader.UNSUBACK :
                messgae = new SubScribeMsg.UnSubAck(inputStream);
                break;
            case MessageHeader.GETSUBACK :
                messgae = new SubScribeMsg.GetSubAck(inputStream);
                break;
            case MessageHeader.REGACK :
                messgae = new RegisterMsg.RegAck(inputStream);
                break;
            case MessageHeader.UNREGACK :
                messgae = new RegisterMsg.UnRegAck(inputStream);
                break;
            case MessageHeader.SETALIASACK :
                messgae = new SettingMsg.SetAliasAck(inputStream);
                break;
            case MessageHeader.ACTIVEACK :
                messgae = new ActiveAck(inputStream);
                break;
            case MessageHeader.CLICKACK :
                messgae = new ClickAck(inputStream);
                break;
            default :
                break;
        }
        return messgae;
    }
}
