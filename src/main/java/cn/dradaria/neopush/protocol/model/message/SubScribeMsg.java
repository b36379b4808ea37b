/*
 * Builds and parses the subscription packets of a push protocol: three client requests (subscribe,
 * unsubscribe and query subscriptions) and the three server acknowledgements that answer them.
 * Each request stores its fields, sets its header type and calls getByteLength in its constructor,
 * so the header already holds the total length when writeBuffer later reads the header bytes.
 * writeBuffer clears the output stream and writes the header and fields in a fixed order, with
 * each string wrapped as VariableData. It then flips the stream. Each acknowledgement wraps a
 * received ByteBuffer, and parser reads fixed offsets of mPayload where every string follows a
 * two-byte big-endian length.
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

public class SubScribeMsg {

    public static class SubScribe extends ClientMessage {

	private String regId;
	private String topics;
	private int requestId;
	private String packageName;
	/**
	 * Overwritten by getByteLength. The constant 11 is the part of the length that does not depend
	 * on the three strings, so packageName "ab", regId "r" and topic "t" give 11 + 1 + 1 + 2 = 15.
	 */
	private int length = 11;

	public SubScribe(int requestId, String packageName, String regId, String topic) {
	    this.regId = regId;
	    this.topics = topic;
	    this.requestId = requestId;
	    this.packageName = packageName;
	    mHeader = new MessageHeader(MessageHeader.SUBSCRIBE);
	    try {
		// If encoding fails, the exception is only printed, so the object is still built with
		// length 11 and no length set on the header.
		getByteLength();
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    } catch (NeoPushException e) {
		e.printStackTrace();
	    }
	}

	@Override
	public void writeBuffer(ByteBufferOutputStream out) throws IOException, NeoPushException {
	    out.clear();
	    out.write(mHeader.getHeadBytes());
	    // The field order (requestId, package name, regId, topics) is the order the server reads.
	    // The ack parsers expect requestId at payload index 5 and the package name after it.
	    out.write(requestId);
	    out.write(new VariableData(packageName).getPayload());
	    out.write(new VariableData(regId).getPayload());
	    out.write(new VariableData(topics).getPayload());
	    out.flip();
	}

	@Override
	protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {
	    // String sizes are counted in UTF-8 bytes rather than characters, so a non-ASCII name adds
	    // more than one to the length per character.
	    length = 11 + regId.getBytes("UTF-8").length + topics.getBytes("UTF-8").length
		    + packageName.getBytes("UTF-8").length;
	    mHeader.setMsgLength(length);
	}

	@Override
	public String toString() {
	    return "SubScribe{" + "regId='" + regId + '\'' + ", topics='" + topics + '\'' + ", requestId="
		    + requestId + ", packageName='" + packageName + '\'' + ", length=" + length + '}';
	}
    }

    public static class SubAck extends ServerMessage {
	private int returnCode;
	private int requestId;
	private String packageName;

	public SubAck(ByteBuffer buffer) {
	    super(buffer);
	}

	@Override
	public void parser() {
	    // Each byte read is a signed Java byte, so values of 128 or more come back negative in
	    // returnCode; requestId is masked, so it reads back as the one byte the request wrote.
	    returnCode = mPayload.get(4);
	    requestId = mPayload.get(5) & 0xFF;
	    // The two bytes at indexes 6 and 7 form a big-endian name length, so 0x00 0x05 gives 5.
	    // The name bytes then sit at 8..12, and end index 5 + 8 - 1 = 12 keeps the slice from the
	    // prefix start through the last name byte, the form VariableData parses.
	    int packageNameLength = ((mPayload.get(6) << 8) & 0xFF00) + (mPayload.get(7) & 0xFF);
	    packageName = new VariableData(ByteUtils.trimBytes(mPayload, 6, packageNameLength + 8 - 1)).getData();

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

    public static class UnSubscribe extends ClientMessage {

	private String regId;
	private String topics;
	private int requestId;
	private String packageName;
	private int length = 11;

	/**
	 * Builds the same layout and length as SubScribe, and differs only in the UNSUBSCRIBE header
	 * type.
	 */
	public UnSubscribe(int requestId, String packageName, String regId, String topic) {
	    this.regId = regId;
	    this.topics = topic;
	    this.requestId = requestId;
	    this.packageName = packageName;
	    mHeader = new MessageHeader(MessageHeader.UNSUBSCRIBE);
	    try {
		getByteLength();
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    } catch (NeoPushException e) {
		e.printStackTrace();
	    }
	}

	@Override
	public void writeBuffer(ByteBufferOutputStream out) throws IOException, NeoPushException {
	    out.clear();
	    out.write(mHeader.getHeadBytes());
	    out.write(requestId);
	    out.write(new VariableData(packageName).getPayload());
	    out.write(new VariableData(regId).getPayload());
	    out.write(new VariableData(topics).getPayload());
	    out.flip();
	}

	@Override
	protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {
	    length = 11 + regId.getBytes("UTF-8").length + topics.getBytes("UTF-8").length
		    + packageName.getBytes("UTF-8").length;
	    mHeader.setMsgLength(length);
	}
    }

    public static class UnSubAck extends ServerMessage {
	private int returnCode;
	private int requestId;
	private String topics;
	private String packageName;

	public UnSubAck(ByteBuffer buffer) {
	    super(buffer);
	}

	@Override
	public void parser() {
	    returnCode = mPayload.get(4);
	    requestId = mPayload.get(5) & 0xFF;
	    int packageNameLength = ((mPayload.get(6) << 8) & 0xFF00) + (mPayload.get(7) & 0xFF);
	    packageName = new VariableData(ByteUtils.trimBytes(mPayload, 6, packageNameLength + 8 - 1)).getData();
	    // The topic's length prefix starts right after the name. With a 5-byte name it is read
	    // from indexes 13 and 14, and the topic slice runs from 13 to 13 + topicLength + 1.
	    int topicLength = ((mPayload.get(packageNameLength + 8) & 0xFF) << 8)
		    + (mPayload.get(packageNameLength + 9) & 0xFF);
	    topics = new VariableData(ByteUtils.trimBytes(mPayload, 8 + packageNameLength,
		    packageNameLength + 8 + topicLength + 2 - 1)).getData();
	}

	public int getReturnCode() {
	    return returnCode;
	}

	public String getTopics() {
	    return topics;
	}

	public int getRequestId() {
	    return requestId;
	}

	public String getPackageName() {
	    return packageName;
	}
    }

    public static class GetSubScribe extends ClientMessage {

	private String packageName;
	private String regId;
	/**
	 * The base is 8 rather than 11 because this request carries only two strings and no requestId.
	 */
	private int length = 8;

	public GetSubScribe(String packageName, String regId) {
	    this.packageName = packageName;
	    this.regId = regId;
	    mHeader = new MessageHeader(MessageHeader.GETSUBSCRIBE);
	    try {
		getByteLength();
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    } catch (NeoPushException e) {
		e.printStackTrace();
	    }
	}

	@Override
	public void writeBuffer(ByteBufferOutputStream out) throws IOException, NeoPushException {
	    out.clear();
	    out.write(mHeader.getHeadBytes());
	    // Unlike the other requests, no requestId is written, so GetSubAck carries none either.
	    out.write(new VariableData(packageName).getPayload());
	    out.write(new VariableData(regId).getPayload());
	    out.flip();
	}

	@Override
	protected void getByteLength() throws UnsupportedEncodingException, NeoPushException {
	    length = 8 + regId.getBytes("UTF-8").length + packageName.getBytes("UTF-8").length;
	    mHeader.setMsgLength(length);
	}

	public String getRegId() {
	    return regId;
	}

	public String getPackageName() {
	    return packageName;
	}
    }

    public static class GetSubAck extends ServerMessage {
	private int returnCode;
	private String topics;
	private String packageName;

	public GetSubAck(ByteBuffer buffer) {
	    super(buffer);
	}

	@Override
	public void parser() {
	    returnCode = mPayload.get(4);
	    // With no requestId byte, the name prefix moves one byte earlier to indexes 5 and 6. A
	    // 4-byte name then ends at index 10, and the topic prefix is read at 4 + 7 = 11 and 12.
	    int packageNameLength = ((mPayload.get(5) & 0xFF) << 8) + (mPayload.get(6) & 0xFF);
	    packageName = new VariableData(ByteUtils.trimBytes(mPayload, 5, packageNameLength + 5 + 2 - 1)).getData();
	    int topicLength = ((mPayload.get(packageNameLength + 7) & 0xFF) << 8)
		    + (mPayload.get(packageNameLength + 8) & 0xFF);
	    topics = new VariableData(ByteUtils.trimBytes(mPayload, packageNameLength + 7,
		    packageNameLength + 7 + topicLength + 2 - 1)).getData();
	}

	public int getReturnCode() {
	    return returnCode;
	}

	public String getTopics() {
	    return topics;
	}

	public String getPackageName() {
	    return packageName;
	}
    }
}
