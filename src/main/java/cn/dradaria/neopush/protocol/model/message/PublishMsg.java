/*
 * Groups the messages of the publish exchange. Publish and PubRel decode a received ByteBuffer in
 * parser(), and their getters return defaults until parser() has run. PubAck, PubRec and PubComp
 * build a MessageHeader with a precomputed length in their constructors, and writeBuffer then
 * emits the header bytes followed by the fields. Publish turns a count byte and that many packed
 * records into MessageContent objects. It stops at the first record that would run past the
 * payload limit.
 */
package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.ByteBufferOutputStream;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.Flag;
import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.neopush.protocol.model.ServerMessage;
import cn.dradaria.neopush.protocol.model.VariableData;
import cn.dradaria.neopush.protocol.utils.ByteUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 推送消息
 */

public class PublishMsg {

    /**
     * 推送消息
     */
    public static class Publish extends ServerMessage {
        public static final int PASS_THROUGH_MESSAGE          = 1;// 只透传消息
        public static final int DEFAULT_NOTIFICATION_MESSAGE = 2;//默认通知栏显示
        public static final int NOTIFICATION_WEB_MESSAGE      = 3;//通知栏点击打开Web 网页
        public static final int NOTIFICATION_DOWNLOAD_MESSAGE = 4;//点击通知栏下载资源
        public static final int NOTIFICATION_LAUNCH_APP       = 5;//点击通知栏打开本App  自启动应用
        public static final int NOTIFICATION_LAUNCH_ACTIVITY  = 6;//点击通知栏打开App定义的Avtivity

        /**
         * Each value is a distinct bit (1, 2, 4, 8), so they can be combined with |. All four
         * together give 15, which still fits in the single byte the parser reads for notifyType.
         */
        public static final int NOTIFY_TYPE_LIGHT        = 1;// 使用默认指示灯提醒
        public static final int NOTIFY_TYPE_SOUND        = 2;// 使用默认提示声音提醒
        public static final int NOTIFY_TYPE_VIBRATE      = 4;// 使用默认振动提醒
        public static final int NOTIFY_TYPE_BRIGHT_SCREEN= 8;// 收到通知时点亮屏幕






        /**
         * Set first from the count byte, then replaced by the number of records actually parsed,
         * so after parser() it equals msgs.size().
         */
        private int messageNum;

        /**
         * Null until parser() runs; afterwards it holds the decoded records in payload order.
         */
        private ArrayList<MessageContent> msgs;

        @Override
        public String toString() {
            return "Publish{" +
                    "messageNum=" + messageNum;
        }

        /**
         * The constructor decodes nothing here; messageNum and msgs stay unset until parser() is
         * called.
         */
        public Publish(ByteBuffer buffer) {
            super(buffer);
        }

        /**
         * Checks that count bytes starting at index lie inside the payload. It compares index with
         * limit - count instead of computing index + count, so large values cannot overflow int.
         * Example: with limit 20, index 12 and count 9, the test 12 <= 11 fails, so the read is
         * refused.
         */
        private boolean fits(int index, int count) {
            return index >= 0 && count >= 0 && index <= mPayload.limit() - count;
        }

        /**
         * Reads a 2-byte length prefix, high byte first, and returns it only if both the prefix
         * and the body after it fit; otherwise it returns -1. The & 0xFFFF removes the sign
         * extension of the high byte: bytes 0x80 0x05 give (-128 << 8) & 0xFFFF = 32768, plus 5,
         * which is 32773.
         */
        private int fieldLength(int index) {
            if (!fits(index, 2)) {
                return -1;
            }
            int length = ((mPayload.get(index) << 8) & 0xFFFF) + (mPayload.get(index + 1) & 0xFF);
            return fits(index + 2, length) ? length : -1;
        }

        @Override
        public void parser() {
            int index=4;
            // Parsing starts at payload offset 4, where the count byte is read unsigned, 0 to 255.
            // A payload shorter than 5 bytes makes this get throw IndexOutOfBoundsException.
            messageNum = mPayload.get(index++) & 0xFF;
            msgs=new ArrayList<MessageContent>(messageNum);
            // Every failed bounds check breaks out of the loop. That drops the truncated record
            // and every record after it, but keeps the records completed earlier.
            for(int i=0;i<messageNum;i++){
                // Nine bytes cover the flag byte plus the 8-byte messageId.
                if (!fits(index, 9)) {
                    break;
                }
                MessageContent content=new MessageContent();
                content.flag = new Flag(mPayload.get(index++));
                content.messageId = mPayload.getLong(index);
                index = index + 8;
                //包名
                int length = fieldLength(index);
                if (length < 0) {
                    break;
                }
                // The slice given to VariableData runs from index to index + 1 + length, so it
                // includes the 2-byte prefix as well as the body. The cursor then moves past both.
                content.packageName = new VariableData(ByteUtils.trimBytes(mPayload, index,index + 2 + length - 1)).getData();
                index = index + 2 + length;
                //消息类型
                if (!fits(index, 1)) {
                    break;
                }
                content.type = mPayload.get(index++)&0xFF;
                //标题
                length = fieldLength(index);
                if (length < 0) {
                    break;
                }
                content.title = new VariableData(ByteUtils.trimBytes(mPayload, index,index + 2 + length - 1)).getData();
                index = index + 2 + length;
                //描述
                length = fieldLength(index);
                if (length < 0) {
                    break;
                }
                content.description = new VariableData(ByteUtils.trimBytes(mPayload, index,index + 2 + length - 1)).getData();
                index = index + 2 + length;
                //内容
                length = fieldLength(index);
                if (length < 0) {
                    break;
                }
                content.content = new VariableData(ByteUtils.trimBytes(mPayload, index,index + 2 + length - 1)).getData();
                index = index + 2 + length;
                // These 27 bytes cover notifyId, notifyType and trigger (one byte each) plus
                // showtime, overDatetime and randomTime (eight bytes each). The prefix of the
                // extra field is checked separately by fieldLength.
                if (!fits(index, 27)) {
                    break;
                }
                //notifyId
                content.notifyId = mPayload.get(index++);
                content.notifyType = mPayload.get(index++);

                content.trigger = mPayload.get(index++);
                //显示时间
                content.showtime = mPayload.getLong(index);
                index = index + 8;
                content.overDatetime = mPayload.getLong(index);
                index = index + 8;
                //随机时间
                content.randomTime = mPayload.getLong(index);
                index = index + 8;

                //扩展字段
                length = fieldLength(index);
                if (length < 0) {
                    break;
                }
                content.extra = new VariableData(ByteUtils.trimBytes(mPayload, index,index + 2 + length - 1)).getData();
                index = index + 2 + length;

                // A record is added only after every one of its fields has been read.
                msgs.add(content);
            }
            // Example: with a count byte of 3, if the title prefix of the second record runs past
            // the limit, one record is kept and messageNum becomes 1.
            messageNum = msgs.size();
        }

        public ArrayList<MessageContent> getMsgs() {
            return msgs;
        }

        public int getMessageNum() {
            return messageNum;
        }
    }
    /**
     * 消息收到应答
     */
    public static class PubAck extends ClientMessage {

        private int returnCode;
        private int messageNum;
        private long[] messageIds;
        private String[] packagesnames;

        /**
         * messageIds must hold at least messageNum entries, because writeBuffer indexes it from 0
         * to messageNum - 1.
         */
        public PubAck(int returnCode, int messageNum, long[] messageIds, String[] packagesnames) {
            this.returnCode = returnCode;
            this.messageNum = messageNum;
            this.messageIds = messageIds;
            this.packagesnames = packagesnames;

            // Example: messageNum 2 gives 6 + 2 * 8 = 22; each id adds 8 to the header length.
            int msgLen = 6 + messageNum * 8 ;
            mHeader = new MessageHeader(MessageHeader.PUBACK, msgLen);
        }


        public long[] getMessageids()
        {

            return messageIds;
        }
        public int getReturncode()
        {

            return returnCode;
        }
        public int getMessageNum()
        {

            return messageNum;
        }
        public String[] getPackagesnames()
        {

            return packagesnames;
        }


        @Override
        protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {

        }

        @Override
        public void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException {
            // Every writeBuffer in these classes follows the same order: clear the stream, write
            // the header bytes, write the fields, then flip.
            bo.clear();
            bo.write(mHeader.getHeadBytes());
            bo.write(returnCode);
            bo.write(messageNum);
            // The loop runs messageNum times rather than messageIds.length times, so any extra
            // array entries are not written.
            for (int i=0; i< messageNum; i++)
            {
                bo.write(messageIds[i]);
            }
            bo.flip();
        }
    }
    //发送至服务器
    public static class PubRec extends ClientMessage {

        private int returnCode;
        private long messageId;
        private String packageName;

        /**
         * The header is built with type PUBREC and the fixed length 13.
         */
        public PubRec(int returnCode, long messageId, String packageName) {
            this.returnCode = returnCode;
            this.messageId = messageId;
            this.packageName = packageName;

            mHeader = new MessageHeader(MessageHeader.PUBREC, 13);
        }

        public int getReturnCode() {
            return returnCode;
        }

        public long getMessageId() {
            return messageId;
        }

        public String getPackageName() {
            return packageName;
        }

        @Override
        protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {

        }

        @Override
        public void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException {
            bo.clear();
            bo.write(mHeader.getHeadBytes());
            // After the header come only the return code and then messageId; PubComp uses the same
            // layout.
            bo.write(returnCode);
            bo.write(messageId);
            bo.flip();
        }
    }
    //发送至服务器
    public static class PubComp extends ClientMessage {

        private int returnCode;
        private long messageId;

        /**
         * The header is built with type PUBCOMP and the fixed length 13.
         */
        public PubComp(int returnCode, long messageId) {
            this.returnCode = returnCode;
            this.messageId = messageId;

            mHeader = new MessageHeader(MessageHeader.PUBCOMP, 13);
        }

        public int getReturnCode() {
            return returnCode;
        }

        public long getMessageId() {
            return messageId;
        }




        @Override
        protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {

        }

        @Override
        public void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException {
            bo.clear();
            bo.write(mHeader.getHeadBytes());
            bo.write(returnCode);
            bo.write(messageId);

            bo.flip();
        }
    }
    //服务器发送的消息应答
    public static class PubRel extends ServerMessage {
        private int returnCode;
        private long messageId;

        public PubRel(ByteBuffer buffer) {
            super(buffer);
        }

        @Override
        public void parser() {
            // Reads a signed return code at offset 4 and an 8-byte messageId at offsets 5 to 12,
            // without length checks. A payload under 13 bytes makes get or getLong throw
            // IndexOutOfBoundsException.
            int i = 4;
            returnCode = mPayload.get(i);
            i = i + 1;
            messageId = mPayload.getLong(i);
        }

        public int getReturnCode() {
            return returnCode;
        }

        public long getMessageId() {
            return messageId;
        }
    }



}
