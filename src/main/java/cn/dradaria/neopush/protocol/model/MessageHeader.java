/*
 * Encodes and decodes the 4-byte frame header. The first byte carries a 6-bit message type, a
 * discard flag and a parity bit, and the next three bytes carry a 24-bit big-endian length. The
 * constants number the message kinds used in the type field. Headers built for sending take a
 * total length, store it minus 4, and getHeadBytes writes the four bytes; headers parsed from
 * received bytes keep the length exactly as read.
 */
package cn.dradaria.neopush.protocol.model;

import cn.dradaria.neopush.protocol.NeoPushException;

public class MessageHeader {
    public static final int DISCONNECT = 0;
    public static final int CONNECT = 1;
    public static final int CONNACK = 2;
    public static final int PINGREQ = 3;
    public static final int PINGRESP = 4;
    public static final int SETDEVICE = 5;
    public static final int SETDEVICEACK = 6;
    public static final int PUBLISH = 7;
    public static final int PUBACK = 8;
    public static final int PUBREC = 9;
    public static final int PUBREL = 10;
    public static final int PUBCOMP = 11;
    public static final int GETSUBSCRIBE = 12;
    public static final int GETSUBACK = 13;
    public static final int SUBSCRIBE = 14;
    public static final int SUBACK = 15;
    public static final int UNSUBSCRIBE = 16;
    public static final int UNSUBACK = 17;
    public static final int SETALIAS = 18;
    public static final int SETALIASACK = 19;
    public static final int REGISTER = 20;
    public static final int REGACK = 21;
    public static final int UNREGISTER = 22;
    public static final int UNREGACK = 23;
    public static final int ACTIVE = 24;
    public static final int ACTIVEACK = 25;
    public static final int CLICK = 26;
    public static final int CLICKACK = 27;
    
    private boolean isDiscard;
    private int msgType;
    private int msgLength;
    private boolean parityCheck;

    /**
     * With no length given, the stored value is -1 - 4 = -5, so getHeadBytes throws until
     * setMsgLength is called.
     */
    public MessageHeader(int msgType) {
        this(msgType, -1);
    }

    public MessageHeader(int msgType, int msgLength) {
        this(msgType, msgLength, false);
    }

    public MessageHeader(int msgType, int msgLength, boolean isDiscard) {
        this.msgType = msgType;
        this.msgLength =msgLength - 4;
        this.isDiscard = isDiscard;
    }

    public MessageHeader(byte[] head) {
        // The length is bytes 1 to 3, big-endian, and the 0xff masks stop sign extension: 0x00
        // 0x01 0x2C gives 300. No -4 is applied here, and the parity bit (bit 0) is neither read
        // nor checked.
        msgLength = ((head[1] & 0xff) << 16) + ((head[2] & 0xff) << 8) + (head[3] & 0xff);
        msgType = (head[0] >> 2)&0xff;
        // >> binds tighter than &, so this reads bit 1, the discard flag.
        isDiscard = (head[0] >> 1 & 1) > 0;
    }

    public int getMsgLength() {
        return msgLength;
    }

    /**
     * Subtracts 4 like the constructors, so pass the same total length they expect.
     */
    public void setMsgLength(int msgLength) {
        this.msgLength =msgLength - 4;
    }

    public int getMsgType() {
        return msgType;
    }

    public boolean isDiscard() {
        return isDiscard;
    }

    public void setIsDiscard(boolean isDiscard) {
        this.isDiscard = isDiscard;
    }

    /**
     * Throws for any negative stored length, which covers the one-argument constructor's default
     * and any total under 4.
     */
    public byte[] getHeadBytes() throws NeoPushException {
        if (msgLength < 0 || msgType < 0) {
            throw new NeoPushException("message init error");
        }
        byte[] message = new byte[4];
        // Parity covers type and length together: the type is shifted above the 24 length bits and
        // all set bits are counted. Example: PUBLISH (7, three set bits) with stored length 6 (two
        // set bits) gives 5, which is odd, so the parity bit is 1.
        int verify = bitCount((msgType << 24) + msgLength);
        parityCheck = parityCheckout(verify);
        // Byte 0 holds the type in bits 7 to 2, discard in bit 1 and parity in bit 0; for the
        // example above without discard it is 28 + 1 = 29.
        message[0] = (byte) (((msgType << 2) + (isDiscard ? 1 << 1 : 0)) + (parityCheck ? 1 : 0));
        // Only the low 24 bits of the length are written; any higher bits are dropped.
        message[1] = (byte) (msgLength>>16 & 255);
        message[2] = (byte) (msgLength>>8 & 255);
        message[3] = (byte) (msgLength & 255);
        return message;
    }

    /**
     * Clears the lowest set bit on each pass and counts the passes; a zero or negative input gives
     * 0.
     */
    private int bitCount(int value) {
        int count;
        for (count = 0; value > 0; count++) {
            value &= value - 1;
        }
        return count;
    }

    private boolean parityCheckout(int value) {
        return value % 2 != 0;
    }
}
