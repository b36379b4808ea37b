/*
 * Holds one string field in its wire form: a 2-byte big-endian length prefix followed by the UTF-8
 * bytes. The String constructor computes the prefix from the encoded length, and getPayload writes
 * the prefix and then the bytes, so "ab" becomes 0, 2, 'a', 'b'. The byte[] constructor reads a
 * received field back. A null string is sent as just two zero bytes.
 */
package cn.dradaria.neopush.protocol.model;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.protocol.utils.ByteUtils;

import java.io.UnsupportedEncodingException;

public class VariableData {

    private String data;

    private int MSB = 0;
    private int LSB = 0;

    /**
     * The length is counted in UTF-8 bytes, not chars, and only its low 16 bits are kept: 300
     * bytes gives MSB 1 and LSB 44.
     */
    public VariableData(String data) {
        this.data = data;
        if (data != null) {
            try {
                int len = data.getBytes("UTF-8").length;
                LSB = (len) & 255;
                MSB = (len >> 8) & 255;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            LSB = 0;
            MSB = 0;
        }
    }

    /**
     * A 0,0 prefix means null, so an empty string sent as 0,0 comes back as null. Otherwise the
     * prefix value is not used, and the text comes from the bytes after it via ByteUtils. MSB and
     * LSB keep the signed byte values, so a prefix byte of 0x80 or more reads back negative, and
     * getPayload masks it back to the same byte.
     */
    public VariableData(byte[] inData) {
        MSB = inData[0];
        LSB = inData[1];
        if(MSB==0 && LSB==0){
            data = null;
        }else{
            data = ByteUtils.Bytes2String(ByteUtils.trimBytes(inData, 2, inData.length-1));
            NeoLog.e("llxie","variable data parser = "+data);
        }
    }

    public int getMSB() {
        return MSB;
    }
    
    public int getLSB() {
        return LSB;
    }

    public String getData() {
        return data;
    }

    /**
     * For null data the length stays 2 and the copy loop never runs, so the null bytes array is
     * never read.
     */
    public byte[] getPayload() throws UnsupportedEncodingException {
        byte[] load = null;
        byte[] bytes = null;
        int length = 2;
        if (data != null) {
            bytes = data.getBytes("UTF-8");
            length = length + bytes.length;
        }
        load = new byte[length];
        load[0] = (byte) (MSB & 255);
        load[1] = (byte) (LSB & 255);
        for (int i = 2; i < length; i++) {
            load[i] = bytes[i - 2];
        }
        return load;
    }
    
}
