package cn.dradaria.neopush.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.protocol.model.MessageFactory;
import cn.dradaria.neopush.protocol.model.ServerMessage;
import cn.dradaria.neopush.protocol.model.message.ErrorMsg;
import cn.dradaria.neopush.protocol.ssl.SSLHandler;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;

/**
 * NeoPush Socket Reader
 * 
 * 	A reader thread which reads server messages from the NeoPush connection.
 * It stops when the NeoPush connection breaks or when it is quit.
 *
 */
public class NeoPushSocketReader extends Thread {
	private static final String TAG = NeoPushSocketReader.class
			.getName();
	private static final boolean DEBUG = true;
	// The Master Handler
	private Handler mMaster;
	// The socket
	private SocketChannel mSocket;
	// SSL Handler
	private SSLHandler mSSLHandler;
	// The options
	private NeoPushSocketOptions mOptions;

	// The buffer which used to read data from socket
	private ByteBuffer mFrameBuffer;

	private volatile boolean mStopped = false;
	private volatile boolean stopBySelf = false;
	int readCounter = 0;
	private ByteBuffer tempBuffer;

	public NeoPushSocketReader(Handler master, SocketChannel socket,
							   NeoPushSocketOptions options, String threadName) {
		// init reader thread
		super(threadName);
		mMaster = master;
		mSocket = socket;
		mOptions = options;
		// use options to configure buffer size
		mFrameBuffer = ByteBuffer.allocate(options.getMaxPayloadSize());
	}

	public NeoPushSocketReader(Handler master, SocketChannel socket,
							   SSLHandler sslHandler, NeoPushSocketOptions options, String threadName) {
		// init reader thread
		super(threadName);
		mMaster = master;
		mSocket = socket;
		mOptions = options;
		// use options to configure buffer size
		mFrameBuffer = ByteBuffer.allocate(options.getMaxPayloadSize());
		this.mSSLHandler = sslHandler;
	}

	@Override
	public void run() {
		super.run();

		mFrameBuffer.clear();
		int nbBytes = 0;

		// mainly received messages process loop
		try {
			do {
				if (mSSLHandler != null) {
					nbBytes = mSSLHandler.doRead(mFrameBuffer);
				} else {
					nbBytes = mSocket.read(mFrameBuffer);
				}
				if (nbBytes > 0) {
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < nbBytes; i++) {

						int data = mFrameBuffer.get(i);
						builder.append(data + ",");
					}
					if (DEBUG) {
						NeoLog.i("pushlog", "receive message data = " + builder);
					}
					try {
						// Stashed bytes from an earlier partial message are joined with the new
						// bytes, old bytes first, so the header stays at the front.
						if (tempBuffer != null && tempBuffer.position() > 0) {
							int len = tempBuffer.position();
							byte[] tempBytes = buffer2bytes(tempBuffer);
							byte[] tempBytes2 = buffer2bytes(mFrameBuffer);
							// Sized to hold both parts exactly, e.g. 10 stashed plus 30 new gives
							// 40.
							tempBuffer = ByteBuffer.allocate(len + mFrameBuffer.position());
							tempBuffer.put(tempBytes, 0, tempBytes.length);
							tempBuffer.put(tempBytes2, 0, tempBytes2.length);
							mFrameBuffer.clear();
							// If the joined data no longer fits, the frame buffer grows to that
							// size, but only below the max allocate size.
							if (mFrameBuffer.capacity() < tempBuffer.position()) {
								if (tempBuffer.capacity() < mOptions
										.getMaxAllocatesize()) {
									mFrameBuffer = ByteBuffer.allocate(tempBuffer
											.capacity());
									mFrameBuffer.clear();
									NeoLog.i("pushlog","expand buffer size");
								} else {
									NeoLog.i("pushlog","too large  buffer size");
									// Leaves the read loop, which ends this reader; the master is
									// told, as for a message that cannot be parsed.
									if (!stopBySelf) {
										notify(new ErrorMsg(4));
									}
									break;
								}

							}
							mFrameBuffer.put(buffer2bytes(tempBuffer));
							tempBuffer.clear();
							tempBuffer = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Parse and consume the complete server messages in the frame buffer.
					consumeData();
				} else if (nbBytes < 0) {
					// The peer closed the connection.
					NeoLog.e("pushlog", "run() : ConnectionLost");
					// A negative count means end of stream; the loop stops and, unless quit()
					// started it, the master gets ErrorMsg(3).
					mStopped = true;
					// stopBySelf keeps an intended quit() from being reported to the master as a
					// connection error.
					if (!stopBySelf) {
						notify(new ErrorMsg(3));
					}
				}
			} while (!mStopped && mSocket.isConnected());
		} catch (SocketException e) {
			Log.e("NeoPush", "run() : SocketException " + e.toString());
			if (!stopBySelf) {
				NeoLog.e("pushlog", "notify have error");
				notify(new ErrorMsg(3));
			}
		} catch (AsynchronousCloseException e) {
			Log.e("NeoPush", "run() : IOException " + e.toString());
			if (!stopBySelf) {
				NeoLog.e("pushlog", "notify have error");
				notify(new ErrorMsg(2));
			}

		} catch (IOException e) {
			Log.e("NeoPush", "run() : IOException " + e.toString());
			if (!stopBySelf) {
				NeoLog.e("pushlog", "notify have error");
				notify(new ErrorMsg(3));
			}

		} catch (NeoPushException e) {
			Log.e("NeoPush", "run() : NeoPushException " + e.toString());
			if (!stopBySelf) {
				NeoLog.e("pushlog", "notify have error");
				notify(new ErrorMsg(4));
			}
		} catch (IllegalStateException e) {
			Log.e("NeoPush", "run() : IOException " + e.toString());
			if (!stopBySelf) {
				NeoLog.e("pushlog", "notify have error");
				notify(new ErrorMsg(3));
			}
		} catch (Exception e) {
			Log.e("NeoPush", "run() : Exception 1 " + e.toString());
			if (!stopBySelf) {
				NeoLog.e("pushlog", "notify have error");
				notify(new ErrorMsg(5));
			}
		}  catch (AssertionError e) {
			Log.e("NeoPush", "run() : Exception 1 " + e.toString());
			if (!stopBySelf) {
				NeoLog.e("pushlog", "notify have error");
				notify(new ErrorMsg(5));
			}
		} finally {
			// the reader is finished whichever way the loop ended
			mStopped = true;
		}
		NeoLog.d("pushlog", "ended");
	}

	//consume data from frame buffer if frame buffer accumulates a complete server message
	private boolean consumeData() throws NeoPushException {
		// A complete message needs at least the 4-byte header; with fewer bytes the data stays in
		// the frame buffer and the next read appends to it.
		if (mFrameBuffer.position() >= 4) {
			// The length counts the header, so a header of 0x00 0x00 0x00 0x10 declares a 20-byte
			// message (16 + 4).
			int length = bytesToInt(buffer2bytes(mFrameBuffer), 0, true);
			// Only an exact match is parsed directly; a shorter or longer buffer goes through the
			// splitting loop below.
			if (length == mFrameBuffer.position()) {
				// parse to server message and notify
				ServerMessage msg = MessageFactory.getServerMessage(mFrameBuffer);
				// if notification has received,the frame buffer need reset
				NeoLog.i("pushlog", "receive message type = "
						+ msg.getMessageType());
				notify(msg);
				mFrameBuffer.clear();
			}else {

				NeoLog.i("pushlog","发生粘包");

				try {
					// Each pass cuts one complete message from the front and keeps looping while
					// the next declared length fits in what is left.
					while (mFrameBuffer.position() >= 4&& bytesToInt(buffer2bytes(mFrameBuffer), 0, true) <= mFrameBuffer.position()) {

						int len = bytesToInt(buffer2bytes(mFrameBuffer), 0, true);
						// A copy of every buffered byte is taken because the frame buffer is
						// cleared before the leftover tail is written back.
						byte[] buffered = new byte[mFrameBuffer.position()];//临时数组存放粘包数据
						for (int i=0;i<mFrameBuffer.position();i++){

							buffered[i] = mFrameBuffer.get(i);
						}
						ByteBuffer byteBuffer = ByteBuffer.allocate(len);//分离出来的小包

						byteBuffer.put(buffered,0,len);
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i < byteBuffer.capacity(); i++) {

							int data = byteBuffer.get(i);
							builder.append(data + ",");
						}
						NeoLog.i("pushlog","拆分后"+builder.toString());
						// parse to server message and notify
						ServerMessage msg = MessageFactory.getServerMessage(byteBuffer);
						// if notification has received,the frame buffer need reset
						NeoLog.i("pushlog", "receive message type = "
								+ msg.getMessageType());
						notify(msg);
						byteBuffer.clear();


						mFrameBuffer.clear();
						NeoLog.i("pushlog","重新组装！"+len+"     "+buffered.length);
						// Bytes after the message just parsed move to the front, e.g. 30 buffered
						// with len 20 leaves 10.
						mFrameBuffer.put(buffered,len,buffered.length-len);
					}
					NeoLog.i("pushlog","拆分后mFrameBuffer.position"+mFrameBuffer.position());
					if (mFrameBuffer.position()==0){
						NeoLog.i("pushlog","清理mFrameBuffer");
						mFrameBuffer.clear();
					}else{
						// An incomplete trailing message is stashed in tempBuffer; the next read
						// in run() puts it in front of the new bytes.
						tempBuffer = ByteBuffer.allocate(mFrameBuffer.position());
						byte[] data = buffer2bytes(mFrameBuffer);
						tempBuffer.put(data, 0, data.length);
						mFrameBuffer.clear();
					}


				}catch (Exception e){

					e.printStackTrace();
					NeoLog.i("pushlog","发生异常");
					// On a parse failure all buffered bytes are dropped, so the stream resumes at
					// whatever the next read returns.
					mFrameBuffer.clear();


				}catch(AssertionError e){

				}

			}
			return false;
		}
		return false;
	}

	/**
	 * notify master the information
	 *
	 * @param msg
	 */
	protected void notify(Object msg) {
		// With no master handler set, messages are dropped.
		if (mMaster != null) {
			Message message = mMaster.obtainMessage();
			message.obj = msg;
			mMaster.sendMessage(message);
		}
	}

	/**
	 * Reader thread quit
	 */
	public void quit() {
		mStopped = true;
		stopBySelf = true;
		try {
			// Closing the channel makes a blocked read throw, so run() ends; stopBySelf is set
			// first so no error is reported.
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * byte[] to int: reads the 3-byte big-endian length after the first byte
	 * and adds the 4-byte header.
	 * @param src
	 *            byte数组
	 * @param offset
	 *            从数组的第offset位开始
	 * @return int数值
	 */
	public static int bytesToInt(byte[] src, int offset, boolean isThirdFirst) {
		// Byte 0 is skipped; bytes 1 to 3 form a 24-bit big-endian length, and the flag argument
		// has no effect.
		byte high,middle,low;
		high=src[offset+1];
		middle=src[offset+2];
		low=src[offset + 3];

		int value=0;
		int temp1 = (0xff & high) << 16;
		int temp2 = (0xff & middle) << 8;
		value = (0xff & low) | temp1;
		value |= temp2;
		// The 4 header bytes are added so the result is the full message size.
		value += 4;
		NeoLog.i("pushlog", "byte lengh" + value);
		return value;
	}
	private byte[] buffer2bytes(ByteBuffer buffer) {

		// Only bytes before position are copied, with absolute get(), so the buffer position is
		// left unchanged.
		byte[] bytes = new byte[buffer.position()];
		for (int i=0;i<buffer.position();i++){

			bytes[i] = buffer.get(i);
		}
		return bytes;
	}
}
