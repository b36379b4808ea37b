/*
 * Builds the CONNECT message from a Builder: the builder collects the fields, the private
 * constructor copies them and fixes the total length in the header, and writeBuffer later emits
 * the same fields in the order that length assumes. Keeping getByteLength and writeBuffer in step
 * is what makes the header length match the bytes sent.
 */
package cn.dradaria.neopush.protocol.model.message;

import cn.dradaria.neopush.protocol.ByteBufferOutputStream;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.neopush.protocol.model.VariableData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 连接: the first message on a connection.
 * Body: u8 protocolVersion | VD packageName | VD ticket | VD deviceId | VD ip | u8 network |
 * i64 latitude | i64 longitude (degrees x 100). VD = u16 big-endian UTF-8 length + bytes.
 */
public class Connect extends ClientMessage {

    private int protocolVersion;
    private String packageName;
    private String ticket;
    private String ip;
    private int network;
    private String deviceId;
    private long latitude;
    private long longitude;

    /**
     * Reached only through Builder.builder(); fields never set keep Java defaults, 0 for numbers
     * and null for strings.
     */
    private Connect(Builder builder) {
        protocolVersion = builder.protocolVersion;
        packageName = builder.packageName;
        ticket = builder.ticket;
        ip = builder.ip;
        network = builder.network;
        deviceId = builder.deviceId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        mHeader = new MessageHeader(MessageHeader.CONNECT);
        // Exceptions from the length step are only printed, so a Connect is returned either way.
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
        // protocolVersion and network go out through write(int), one byte each from their low 8
        // bits; latitude and longitude go through write(long) as eight big-endian bytes.
        bo.write(protocolVersion);
        bo.write(new VariableData(packageName).getPayload());
        bo.write(new VariableData(ticket).getPayload());
        bo.write(new VariableData(deviceId).getPayload());
        bo.write(new VariableData(ip).getPayload());
        bo.write(network);
        bo.write(latitude);
        bo.write(longitude);
        bo.flip();
    }

    /**
     * Total length, header included: 4 + 1 + four strings + 1 + 16.
     */
    @Override
    protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {
        int length = 4 + 1 + 1 + 16;
        length += new VariableData(packageName).getPayload().length;
        length += new VariableData(ticket).getPayload().length;
        length += new VariableData(deviceId).getPayload().length;
        length += new VariableData(ip).getPayload().length;
        mHeader.setMsgLength(length);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTicket() {
        return ticket;
    }

    public static class Builder {
        private int protocolVersion;
        private String packageName;
        private String ticket;
        private String ip;
        private int network;
        private String deviceId;
        private long latitude;
        private long longitude;

        public Builder setProtocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setTicket(String ticket) {
            this.ticket = ticket;
            return this;
        }

        public Builder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder setNetwork(int network) {
            this.network = network;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Takes an int and widens it to long; degrees scaled by 100 are expected here, so 39.9 is
         * passed as 3990.
         */
        public Builder setLatitude(int latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(int longitude) {
            this.longitude = longitude;
            return this;
        }

        /**
         * Each call builds a new Connect from the builder's current values, so one builder can
         * produce several.
         */
        public Connect builder() {
            return new Connect(this);
        }
    }
}
