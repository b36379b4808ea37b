package cn.dradaria.neopush.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.neopush.protocol.model.message.ErrorMsg;
import cn.dradaria.neopush.protocol.ssl.SSLHandler;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;

/**
 * The NeoPush Socket Writer accepts the user request and delivery the message
 * to NeoPush Server
 * 
 * 
 */
public class NeoPushSocketWriter extends Handler {
	private static final String TAG = NeoPushSocketWriter.class
			.getName();
	private static final boolean DEBUG = true;
	// The Handler points to Master Thread
	private final Handler mMaster;
	// The SocketChannel
	private final SocketChannel mSocket;
	private SSLHandler mSSLHandler;
	// The NeoPush options
	private final NeoPushSocketOptions mOptions;
	// Current looper
	private final Looper mLooper;
	// The temporary buffer. It will be flushed after every request
	private final ByteBufferOutputStream mBuffer;

	public NeoPushSocketWriter(Looper looper, Handler master,
							   SocketChannel socket, NeoPushSocketOptions options) {
		super(looper);
		mLooper = looper;
		mMaster = master;
		mSocket = socket;
		mOptions = options;

		mBuffer = new ByteBufferOutputStream(mOptions.getMaxPayloadSize(),
				mOptions.getMaxPayloadSize());
	}

	public NeoPushSocketWriter(Looper looper, Handler master,
							   SocketChannel socket, SSLHandler sslHandler, NeoPushSocketOptions options) {
		super(looper);
		mLooper = looper;
		mMaster = master;
		mSocket = socket;
		mOptions = options;

		mBuffer = new ByteBufferOutputStream(mOptions.getMaxPayloadSize(),
				mOptions.getMaxPayloadSize());
		this.mSSLHandler = sslHandler;
	}

	/**
	 * When the requested has received, it will forward into the sub-thread
	 * here, based on the message catalog, to send corresponding messages to the
	 * server.
	 * 
	 * @param message
	 */
	public void forward(ClientMessage message) {
		Message msg = obtainMessage();
		msg.obj = message;
		msg.what = message.getMessageHeader().getMsgType();
		// Any CONNECT still waiting in the queue is removed so only the newest one gets sent.
		if (msg.what == MessageHeader.CONNECT) {
			removeMessages(MessageHeader.CONNECT);
		}
		// send the message
		sendMessage(msg);
	}

	/**
	 * Notify Master some information
	 * 
	 * @param msg
	 */
	private void notify(Object msg) {
		Message message = mMaster.obtainMessage();
		message.obj = msg;
		mMaster.sendMessage(message);
	}

	/**
	 * Sets what to type so the master can tell this message apart from the plain notify.
	 */
	private void notify(Object msg, int type) {
		Message message = mMaster.obtainMessage();
		message.obj = msg;
		message.what = type;
		mMaster.sendMessage(message);
	}

	private void sendClientMessage(ClientMessage message) throws IOException,
			NeoPushException {
		// Messages whose header length exceeds the payload limit are rejected before anything is
		// written to the buffer.
		if (message.getMessageHeader().getMsgLength() > mOptions
				.getMaxPayloadSize()) {
			throw new NeoPushException("message exceeds limit");
		}
		message.writeBuffer(mBuffer);
	}

	@Override
	public void handleMessage(Message msg) {
		NeoLog.d("pushtrace", "NeoPushSocketWriter handleMessage " + msg.what);
		// send the message by writing a client message to buffer
		try {
			sendClientMessage((ClientMessage) msg.obj);

			// A single write may send only part of the bytes, so it repeats until the buffer is
			// empty.
			while (mBuffer.remaining() > 0) {
				int remaining = mBuffer.getBuffer().remaining();
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < remaining; i++) {
					builder.append(mBuffer.getBuffer().get(i) + " ");
				}
				NeoLog.e("pushtrace", "write buffer " + builder);
				if (mSSLHandler != null) {
					int ret = mSSLHandler.doWrite(mBuffer.getBuffer());
					if (DEBUG) {
						NeoLog.i("pushlog", "socket send return code=" + ret);
					}
				} else {
					int ret = mSocket.write(mBuffer.getBuffer());
					if (DEBUG) {
						NeoLog.i("pushlog", "not ssl socket send return code="
								+ ret);
					}
				}

			}
		} catch (SocketException e) {
			notify(new ErrorMsg(3));
			NeoLog.d(TAG, "NeoPushSocketWriter " + e.toString());
		} catch (AsynchronousCloseException e) {
			// An asynchronous close is not reported, since it comes from the channel being closed
			// while writing.
			NeoLog.d(TAG, "NeoPushSocketWriter " + e.toString());
		} catch (IllegalStateException e) {
			notify(new ErrorMsg(5));
			NeoLog.d(TAG, "NeoPushSocketWriter " + e.toString());
		} catch (Exception e) {
			notify(new ErrorMsg(5));
			NeoLog.d(TAG, "NeoPushSocketWriter " + e.toString());
		} catch (AssertionError e) {
			notify(new ErrorMsg(5));
			NeoLog.d(TAG, "NeoPushSocketWriter " + e.toString());
		}

	}

	/** Quit writer when the network broke */
	public void quit() {
		if (null != mLooper) {
			mLooper.quit();
		}
	}
}
