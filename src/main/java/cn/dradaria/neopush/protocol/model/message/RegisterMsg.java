/*
 * Defines the registration exchange. Register and UnRegister are outgoing messages: their
 * constructors compute the body length with getByteLength, store it in the header, and writeBuffer
 * then emits the header and VariableData-encoded strings. RegAck and UnRegAck decode a return code
 * and an optional package name from a received payload. Checked exceptions thrown by getByteLength
 * during construction are printed and swallowed, and the header then keeps the default length.
 */
package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.ByteBufferOutputStream;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.neopush.protocol.model.ServerMessage;
import cn.dradaria.neopush.protocol.model.VariableData;
import cn.dradaria.neopush.protocol.utils.ByteUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 注册等相关消息
 */

public class RegisterMsg {

    /**
     * 注册
     */
    public static class Register extends ClientMessage {

        private String packageName;
        private String alias;
        private String topics;
        private String regId;
        private String appId;
        private String appKey;

        /**
         * Starts at 12, the size when all four strings are empty. getByteLength resets it to 12
         * before adding the UTF-8 byte counts, so recomputing does not accumulate.
         */
        private int length = 12;


        public Register(String packageName, String alias, String topics, String regId, String appId , String appKey) {
            this.packageName = packageName;
            this.alias = alias;
            this.regId = regId;
            this.topics = topics;
            this.appId = appId;
            this.appKey = appKey;

            // The header is created without a length; that length is set only after getByteLength
            // has run.
            mHeader = new MessageHeader(MessageHeader.REGISTER);

            // If packageName is null, the NeoPushException is printed here and the header keeps
            // length 12, the initial field value.
            try {
                getByteLength();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NeoPushException e) {
                e.printStackTrace();
            }
            mHeader.setMsgLength(length);
        }

        @Override
        public void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException {
          
            bo.clear();
            bo.write(mHeader.getHeadBytes());
            // Strings are written in the order packageName, regId, alias, topics, which differs
            // from the constructor's parameter order.
            bo.write(new VariableData(packageName).getPayload());
            bo.write(new VariableData(regId).getPayload());
            bo.write(new VariableData(alias).getPayload());
            bo.write(new VariableData(topics).getPayload());

            bo.flip();
        }

        @Override
        protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {
            if(packageName==null){
                throw new NeoPushException("package name can not be null");
            }
            length=12;
            // Counts UTF-8 bytes, not chars. Example: packageName "a.b" with alias, regId and
            // topics null gives 12 + 3 = 15. A two-character Chinese alias would add 6.
            length+=packageName.getBytes("UTF-8").length;
            // A null alias, regId or topics adds 0.
            length+=alias==null?0:alias.getBytes("UTF-8").length;
            length+=regId==null?0:regId.getBytes("UTF-8").length;
            length+=topics==null?0:topics.getBytes("UTF-8").length;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getAlias() {
            return alias;
        }

        public String getTopics() {
            return topics;
        }

        public String getRegId() {
            return regId;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppKey() {
            return appKey;
        }
    }

    /**
     * 注册结果
     */
    public static class RegAck extends ServerMessage {

        private String packageName;
        private int code;

        public RegAck(ByteBuffer buffer) {
            super(buffer);
        }

        @Override
        public void parser() {
            // The return code is a signed byte at offset 4; a payload under 5 bytes makes this get
            // throw.
            int i = 4;
            code = mPayload.get(i);
            i = i + 1;
            // If no full prefix or body follows, parser returns early, leaving packageName null
            // while code is already set.
            if (i + 2 > mPayload.limit()) {
                return;
            }
            // Example: prefix bytes 0x00 0x03 at offsets 5 and 6 need a limit of at least 10, and
            // the slice then covers offsets 5 to 9, prefix included.
            int length = ((mPayload.get(i) << 8) & 0xFFFF) + (mPayload.get(i + 1) & 0xFF);
            if (i + 2 + length > mPayload.limit()) {
                return;
            }
            packageName = new VariableData(ByteUtils.trimBytes(mPayload, i, i + 2 + length - 1)).getData();

        }

        public int getReturnCode() {
            return code;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * 解注册
     */
    public static class UnRegister extends ClientMessage {

        private String packageName;
        private String regId; 

        /**
         * 8 is the size when both strings are empty. getByteLength resets it before adding their
         * UTF-8 byte counts.
         */
        private int length = 8;

        public UnRegister(String packageName, String regId) {
            this.packageName = packageName;
          
            this.regId = regId;
            mHeader = new MessageHeader(MessageHeader.UNREGISTER);
            // A null regId throws NeoPushException, which is printed here, leaving length 8.
            // packageName must be non-null: otherwise getBytes throws NullPointerException, which
            // these catches do not handle, so it escapes the constructor.
            try {
                getByteLength();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NeoPushException e) {
                e.printStackTrace();
            }
            mHeader.setMsgLength(length);
        }

        @Override
        public void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException {
            bo.clear();
            bo.write(mHeader.getHeadBytes());
            bo.write(new VariableData(packageName).getPayload());
            bo.write(new VariableData(regId).getPayload());
            bo.flip();
        }

        @Override
        protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {
           
            if(regId==null){
                throw new NeoPushException("regId  can not be null");
            }
 
            length=8;
            length+=regId.getBytes("UTF-8").length;
            length+=packageName.getBytes("UTF-8").length;
        }


        public String getRegId() {
            return regId;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * 解注册应答
     */

    public static class UnRegAck extends ServerMessage {

        private String packageName;
        private int returnCode;

        public UnRegAck(ByteBuffer buffer) {
            super(buffer);
        }

        @Override
        public void parser() {
            // Decodes like RegAck: a signed return code at offset 4, then an optional package name
            // that stays null if its prefix or body is cut off.
            int i = 4;
            returnCode = mPayload.get(i);

            i = i + 1;
            if (i + 2 > mPayload.limit()) {
                return;
            }
            int length = ((mPayload.get(i) << 8) & 0xFFFF) + (mPayload.get(i + 1) & 0xFF);
            if (i + 2 + length > mPayload.limit()) {
                return;
            }
            packageName = new VariableData(ByteUtils.trimBytes(mPayload, i, i + 2 + length - 1)).getData();
        }

        public int getReturnCode() {
            return returnCode;
        }

        public String getPackageName() {
            return packageName;
        }
    }
}
