/*
 * Carries the alias and device-setting exchange. SetAlias and SetDevice are outgoing messages that
 * are sized in their constructors and serialized by writeBuffer. SetAliasAck and SetDeviceAck
 * decode the replies. SetAlias stores its length on the header inside getByteLength itself,
 * whereas SetDevice sets it in the constructor after getByteLength returns. Both replies read
 * their return code at payload offset 4: SetDeviceAck reads it unsigned, SetAliasAck signed.
 */
package cn.dradaria.neopush.protocol.model.message;

import android.text.TextUtils;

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
import java.util.List;

/**
 * 设置信息
 */

public class SettingMsg {
    /**
     * 设置别名
     */
    public static class SetAlias extends ClientMessage {

        /**
         * Starts at 0 and only grows. getByteLength adds to it rather than resetting it, so it
         * must run exactly once, which the constructor does.
         */
        private int length;
        private int requestId;
        private String packageName;
        private String regId;
        private String alias;

        public SetAlias(int requestId, String packageName, String regId, String alias) {
            this.requestId = requestId;
            this.packageName = packageName;
            this.regId = regId;
            this.alias = alias;
            // Unlike the other client messages, this constructor does not set the header length
            // itself; getByteLength does that.
            mHeader = new MessageHeader(MessageHeader.SETALIAS);

            try {
                getByteLength();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NeoPushException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException {
           
            bo.clear();
            bo.write(mHeader.getHeadBytes());
            // requestId goes first after the header, followed by packageName, regId and alias in
            // that order.
            bo.write(requestId);
            bo.write(new VariableData(packageName).getPayload());
            bo.write(new VariableData(regId).getPayload());
            bo.write(new VariableData(alias).getPayload());
            bo.flip();
        }

        @Override
        protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {

            // A null packageName, regId or alias throws inside the try, so the message length is
            // never set on the header.
            try{
            // Example: packageName "a.b", regId "r1" and alias "x" give 11 + 3 + 2 + 1 = 17; the 11
            // are the header, the requestId byte and three 2-byte length prefixes.
            length += 11;
            length += packageName.getBytes("UTF-8").length;
            length += regId.getBytes("UTF-8").length;
            length += alias.getBytes("UTF-8").length;
            mHeader.setMsgLength(length);
           }
          catch(Exception e) {
              e.printStackTrace();
           }
        }

        public String getRegId() {
            return regId;
        }

        public String getAlias() {
            return alias;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getRequestId() {
            return requestId;
        }
    }
    //SetAlias请求响应
    public static class SetAliasAck extends ServerMessage {

        private int returnCode;
        private int requestId;
        private String packageName;

        public SetAliasAck(ByteBuffer buffer) {
            super(buffer);
        }

        /**
         * Reads a signed returnCode at offset 4 and an unsigned 1-byte requestId at offset 5. A
         * length-prefixed package name follows at offset 6.
         */
        @Override
        public void parser() {
            int i = 4;
            returnCode = mPayload.get(i);
            i = i + 1;
            requestId = mPayload.get(i) & 0xFF;

            i = i + 1;
            if (i + 2 > mPayload.limit()) {
                return;
            }
            // Reads the prefix and moves i past it, which is why the slice starts at i - 2, so
            // VariableData still receives the prefix. Example: prefix 0x00 0x03 at offsets 6 and 7
            // leaves i at 8, and the slice covers offsets 6 to 10.
            int length = ((mPayload.get(i++) << 8) & 0xFFFF) + (mPayload.get(i++) & 0xFF);
            // Because i is already past the prefix, testing i + length here is the same as the i +
            // 2 + length test in RegAck.
            if (i + length > mPayload.limit()) {
                return;
            }

            packageName = new VariableData(ByteUtils.trimBytes(mPayload, i - 2, i + length - 1)).getData();
        }

        public int getReturnCode() {
            return returnCode;
        }

        public int getRequestId() {
            return requestId;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * 修改信息
     */
    public static class SetDevice extends ClientMessage {

        private String romUi;
        private long userId;
        private String make;
        private String model;
        private List<String> imeis;
        private String meid;
        private String romVersion;

        /**
         * The initial 16 is replaced on the first line of getByteLength.
         */
        private int length = 16;
        /**
         * imeiSize and meidSize are the count values written before the IMEI entries and before
         * the optional meid. meidSize is 1 when meid has text and 0 when it is null or empty.
         */
        private int imeiSize;
        private int meidSize;

        public SetDevice(String romUi, long userId, String make, String model, List<String> imeis, String meid, String romVersion) {
            mHeader = new MessageHeader(MessageHeader.SETDEVICE);
            this.romUi = romUi;
            this.userId = userId;
            this.make = make;
            this.model = model;
            this.imeis = imeis;
            // imeis must be non-null, or size() throws here. Its size is captured once at this
            // point, so the list must not change afterwards: writeBuffer iterates the current list
            // but writes this stored count.
            this.imeiSize = imeis.size();
            this.meid = meid;
            if (TextUtils.isEmpty(meid)) {
                meidSize = 0;
            } else {
                meidSize = 1;
            }
            this.romVersion = romVersion;
            try {
                getByteLength();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NeoPushException e) {
                e.printStackTrace();
            }
            // Set after getByteLength. If sizing throws a checked exception, the header gets
            // whatever value length holds at that moment.
            mHeader.setMsgLength(length);
        }

        @Override
        public void writeBuffer(ByteBufferOutputStream bo) throws IOException, NeoPushException {
            bo.clear();
            bo.write(mHeader.getHeadBytes());
            // userId is written first after the header, even though romUi is the first constructor
            // argument.
            bo.write(userId);
            bo.write(new VariableData(romUi).getPayload());
            bo.write(new VariableData(make).getPayload());
            bo.write(new VariableData(model).getPayload());
            bo.write(imeiSize);
            for(String imei:imeis){
                bo.write(new VariableData(imei).getPayload());            	
            }
            bo.write(meidSize);
            // meid is written only when meidSize is 1, so a null or empty meid adds just the count
            // value.
            if(meidSize>0){
                bo.write(new VariableData(meid).getPayload());  
            }
            bo.write(new VariableData(romVersion).getPayload());
            bo.flip();
        }

        /**
         * Sums the VariableData payload sizes, plus 4 for the header, 8 for userId and 1 each for
         * the two count bytes. The meid term uses the same emptiness test as meidSize.
         */
        @Override
        protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {
           // Example: romUi, make, model and romVersion with 5-byte payloads each, two IMEIs of 17
           // bytes each and no meid give 5 + 12 + 5 + 5 + 5 + 1 + 34 + 1 = 68.
           length = new VariableData(romUi).getPayload().length+12;
            length += new VariableData(make).getPayload().length;
            length += new VariableData(model).getPayload().length;
            length += new VariableData(romVersion).getPayload().length;
            length+=1;
            for(String imei:imeis){
                length += new VariableData(imei).getPayload().length;            	
            }
            length+=1;   	
        	if (!TextUtils.isEmpty(meid)) {
                length += new VariableData(meid).getPayload().length;
            } 	
        }

        @Override
        public String toString() {
            return "SetDevice{" +
                    "romUi='" + romUi + '\'' +
                    ", userId=" + userId +
                    ", length=" + length +
                    ", make='" + make + '\'' +
                    ", model='" + model + '\'' +
                    ", imeiSize=" + imeiSize +
                    ", imeis=" + imeis +
                    ", meid='" + meid + '\'' +
                    ", meidSize=" + meidSize +
                    ", romVersion='" + romVersion + '\'' +
                    '}';
        }
    }

    /**
     * 修改信息结果
     */
    public static class SetDeviceAck extends ServerMessage {

        private int returnCode;

        public SetDeviceAck(ByteBuffer buffer) {
            super(buffer);
        }

        @Override
        public void parser() {
            // Unlike the other replies, the return code is masked with 0xFF, so a byte 0xFF reads
            // as 255 here but as -1 in SetAliasAck.
            returnCode = mPayload.get(4)&0xFF;
        }


        public int getReturnCode() {
            return returnCode;
        }

    }
}
