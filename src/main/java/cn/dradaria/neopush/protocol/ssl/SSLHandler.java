package cn.dradaria.neopush.protocol.ssl;

import android.os.Build;

import cn.dradaria.analytic.util.NeoLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Runs TLS over a SocketChannel through an SSLEngine. SDK 19 and below use read, write and
 * doHandshake(channel, engine); newer SDKs use readAndUnwrap, wrapAndWrite and
 * doHandshake(boolean). Both paths share netSendBuffer and netRecvBuffer.
 */
public class SSLHandler {

	private boolean handShakeDone = false;
	private SocketChannel channel = null;
	private SSLEngine sslEngine = null;
	private ByteBuffer netSendBuffer = null;
	private ByteBuffer netRecvBuffer = null;
	private ByteBuffer myAppBuffer = null;
	private IHandShakeStatusListener statusListener;
	/**
	 * Count of received bytes left in netRecvBuffer after the last unwrap. When above zero, the
	 * next readAndUnwrap unwraps them before reading the channel again.
	 */
	private int unwrap_remain = 0;

	public SSLHandler(SSLEngine sslEngine, SocketChannel channel,
			IHandShakeStatusListener statusListener) throws SSLException {
		this.sslEngine = sslEngine;
		this.channel = channel;
		this.statusListener = statusListener;
		netSendBuffer = ByteBuffer.allocate(sslEngine.getSession()
				.getPacketBufferSize());
		netRecvBuffer = ByteBuffer.allocate(sslEngine.getSession()
				.getPacketBufferSize());
		myAppBuffer = ByteBuffer.allocate(sslEngine.getSession()
				.getApplicationBufferSize());
		// Only starts the handshake; it is driven by doHandshake on the first doWrite or doRead.
		sslEngine.beginHandshake();
	}

	public void stop() throws IOException {
		sslEngine.closeOutbound();
	}

	/**
	 * Returns the number of bytes the caller asked to send, or -1 when a flush reports a negative
	 * result. The handshake runs first so application data is wrapped only after it ends.
	 */
	public synchronized int doWrite(ByteBuffer buffer) throws IOException {
		int cnt = 0;
		doHandshake();
		if (Build.VERSION.SDK_INT > 19) {
			cnt = buffer.remaining();
			do {
				if (buffer.remaining() <= 0)
					break;
				if (wrapAndWrite(buffer) < 0)
					return -1;
			} while (true);
		} else {
			cnt = buffer.remaining();
			write(channel, sslEngine, buffer);
		}
		return cnt;
	}

	/**
	 * The sleep is outside the lock so writers are not held during the delay. Returns the bytes
	 * placed in buffer, which must start at position 0, or -1 on end of stream or close.
	 */
	public int doRead(ByteBuffer buffer) throws Exception {
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			if (Build.VERSION.SDK_INT <= 19) {
				assert buffer.position() == 0;
				if (read(channel, sslEngine, buffer) < 0)
					return -1;
				doHandshake();
			} else {
				assert buffer.position() == 0;
				if (readAndUnwrap(buffer) < 0)
					return -1;
				doHandshake();
			}
		}
		return buffer.position();
	}

	private synchronized int wrapAndWrite(ByteBuffer buffer) throws IOException {
		netSendBuffer.clear();
		Status status = null;
		NeoLog.i("luzhi", "wrapAndWrite");
		do {
			// On BUFFER_OVERFLOW, flush sends and compacts netSendBuffer to free space, then wrap
			// is retried. Any other status ends the loop.
			status = sslEngine.wrap(buffer, netSendBuffer).getStatus();
			switch (status) {
			case OK:
				break;
			case BUFFER_OVERFLOW:
				flush();
				break;
			case BUFFER_UNDERFLOW:
				break;
			case CLOSED:
				throw new IOException("SSLEngine Closed");
			}
		} while (status == Status.BUFFER_OVERFLOW);
		return flush();
	}

	/**
	 * Writes the pending network data to the channel.
	 * 
	 * @return the total number of bytes written, or a negative value if the
	 *         channel write failed.
	 */
	private synchronized int flush() throws IOException {
		// Flip to read mode; the compact below returns the buffer to write mode and keeps unsent
		// bytes at the front. When the buffer drains this returns the total written; a negative
		// write result is returned as is.
		netSendBuffer.flip();
		int num = 0;
		int total = 0;
		do {
			if (!netSendBuffer.hasRemaining()) {
				num = total;
				break;
			}
			num = channel.write(netSendBuffer);
			if (num < 0)
				break;
			total += num;
		} while (true);
		NeoLog.i("luzhi", "flush");
		netSendBuffer.compact();
		return num;
	}

	private synchronized int readAndUnwrap(ByteBuffer buffer)
			throws IOException {
		Status status = Status.OK;
		boolean needread = false;
		int num = 0;
		if (channel.isOpen()) {
			// compact then flip leaves only the leftover bytes readable (position 0, limit =
			// leftover count), so they are unwrapped without reading the channel.
			if (unwrap_remain > 0) {
				netRecvBuffer.compact();
				netRecvBuffer.flip();
				needread = false;
			} else {
				netRecvBuffer.clear();
				needread = true;
			}
			do {
				if (needread) {
					num = channel.read(netRecvBuffer);
					if (num == -1) {
						NeoLog.e("llxie", "readAndUnwrap read netRecvBuffer -1 "
								+ channel.isConnected());
						return num;
					}
					netRecvBuffer.flip();
				}
				status = sslEngine.unwrap(netRecvBuffer, buffer).getStatus();
				// Nothing was consumed from the network buffer: its bytes begin a record, so they
				// move to the front and the next read appends the rest after them.
				if (status == Status.BUFFER_UNDERFLOW) {
					netRecvBuffer.compact();
				}
				// A read brought nothing new: the waiting bytes are kept for the next call.
				if (needread && num == 0 && handShakeDone) {
					netRecvBuffer.flip();
					unwrap_remain = netRecvBuffer.remaining();
					return 0;
				}
				// A partial TLS record: read more from the channel and unwrap again.
				if (status == Status.BUFFER_UNDERFLOW) {
					needread = true;
					continue;
				}
				// The output buffer is full; the unconsumed input is kept through unwrap_remain
				// for the next call.
				if (status == Status.BUFFER_OVERFLOW) {
					break;
				}
				if (status == Status.CLOSED) {
					buffer.flip();
					NeoLog.e("llxie", "status close ");
					return -1;
				}
				if (status == Status.OK)
					break;
			} while (true);
		} else {
			NeoLog.e("llxie", "channel is not open ");
			return -1;
		}

		// Remember how many received bytes are still waiting to be unwrapped.
		unwrap_remain = netRecvBuffer.remaining();
		// Bytes of application data produced by this call.
		return buffer.position();
	}

	protected synchronized void write(SocketChannel socketChannel,
			SSLEngine engine, ByteBuffer outData) throws IOException {
		// myAppBuffer holds one application buffer size and grows for a larger outData, which the
		// loop below sends in several records.
		if (outData.remaining() > myAppBuffer.capacity()) {
			myAppBuffer = ByteBuffer.allocate(outData.remaining());
		}
		myAppBuffer.clear();
		myAppBuffer.put(outData); // Copy the data to send into the APP OUT
									// buffer
		myAppBuffer.flip();

		while (myAppBuffer.hasRemaining()) {
			// Wrap and send until all application data has been consumed.

			netSendBuffer.clear();
			SSLEngineResult result = engine.wrap(myAppBuffer, netSendBuffer);
			switch (result.getStatus()) {
			case OK:
				netSendBuffer.flip();

				// A channel write may send only part of the record, so keep writing until it is
				// drained.
				while (netSendBuffer.hasRemaining()) {
					socketChannel.write(netSendBuffer);
				}
				NeoLog.d("Message sent to the server: ");
				break;
			case BUFFER_OVERFLOW:
				// Not enough space in netSendBuffer for the wrapped data:
				// enlarge it and try again.
                netSendBuffer = enlargePacketBuffer(engine, netSendBuffer);
				break;
			case BUFFER_UNDERFLOW:
				throw new SSLException(
						"Buffer underflow occured after a wrap. I don't think we should ever get here.");
			case CLOSED:
				closeConnection(socketChannel, engine);
				return;
			default:
				throw new IllegalStateException("Invalid SSL status: "
						+ result.getStatus());
			}
		}
	}

	/**
	 * Returns -2 when peerAppData is too small, -1 on close or end of stream, 0 when nothing was
	 * read, otherwise the bytes in peerAppData. peerAppData is cleared first.
	 */
	protected synchronized int read(SocketChannel socketChannel,
			SSLEngine engine, ByteBuffer peerAppData) throws Exception {
		netRecvBuffer.clear();
		// Read SSL/TLS encoded data from peer
		int num = socketChannel.read(netRecvBuffer);
		if (num > 0) {
			netRecvBuffer.flip();
			peerAppData.clear();
			while (netRecvBuffer.hasRemaining()) {
				SSLEngineResult result = engine.unwrap(netRecvBuffer,
						peerAppData);
				switch (result.getStatus()) {
				case OK:
					NeoLog.i("luzhi", "OK");
					break;
				case BUFFER_OVERFLOW:
					// Not enough space in peerAppData for the unwrapped data.
					return -2;
				case BUFFER_UNDERFLOW:
					// Not enough data to process: the partial record moves to the front, the rest
					// of it is read after it, and the loop retries.
					netRecvBuffer.compact();
					if (socketChannel.read(netRecvBuffer) < 0) {
						handleEndOfStream(socketChannel, engine);
						return -1;
					}
					netRecvBuffer.flip();
					continue;
				case CLOSED:
					closeConnection(socketChannel, engine);
					return -1;
				default:
					throw new IllegalStateException("Invalid SSL status: "
							+ result.getStatus());
				}
			}
		} else if (num < 0) {
			handleEndOfStream(socketChannel, engine);
			return -1;
		} else if (num == 0) {
			return 0;
		}
		NeoLog.i("luzhi", "peerAppData position " + peerAppData.position());
		return peerAppData.position();
	}

	protected void closeConnection(SocketChannel socketChannel,
			SSLEngine engine) throws IOException {
		// closeOutbound moves the engine to NEED_WRAP, so the handshake loop sends the close
		// message before the socket is closed.
		engine.closeOutbound();
		doHandshake(socketChannel, engine);
		socketChannel.close();

	}

	protected void handleEndOfStream(SocketChannel socketChannel,
			SSLEngine engine) throws IOException {
		try {
			engine.closeInbound();
		} catch (Exception e) {
			NeoLog.e("This engine was forced to close inbound, without having received the " +
                    "proper SSL/TLS close notification message from the peer, due to end of stream.");
		}
		closeConnection(socketChannel, engine);
	}
	

    /**
     * Returns false when the engine is closed in both directions, otherwise true once the
     * handshake is finished or not needed. A handshake that fails throws its SSLException once
     * the close message is sent.
     */
    protected synchronized boolean doHandshake(SocketChannel socketChannel,
                                               SSLEngine engine) throws IOException {
        handShakeDone = false;
        SSLException failure = null;
		HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
		SSLSession session = engine.getSession();
		int appBufferSize = session.getApplicationBufferSize();

        ByteBuffer myNetData = null;
        ByteBuffer myPeerAppData = null;
		if (handshakeStatus != HandshakeStatus.FINISHED
                && handshakeStatus != HandshakeStatus.NOT_HANDSHAKING) {
			// Buffers are allocated and the network buffers reset only when a handshake is
			// actually pending.
			myNetData = ByteBuffer.allocate(appBufferSize);
			myPeerAppData = ByteBuffer.allocate(appBufferSize);
			// Reset the network buffers before handshaking
			netSendBuffer.clear();
			netRecvBuffer.clear();
		}

		while (handshakeStatus != HandshakeStatus.FINISHED
                && handshakeStatus != HandshakeStatus.NOT_HANDSHAKING) {
			switch (handshakeStatus) {
			case NEED_UNWRAP:
				// Receive handshaking data from peer
				if (socketChannel.read(netRecvBuffer) < 0) {
					// The channel has reached end-of-stream

					// The engine is not in outboundDone and the close
					// notification from the
					// peer has not been received yet but we are not going to
					// receive anything
					// else from the peer, i.e., engine's input stream ends
					// prematurely.

					if (engine.isInboundDone() && engine.isOutboundDone()) {
						return false;
					}

					try {
						engine.closeInbound();
					} catch (SSLException e) {
						NeoLog.e("This engine was forced to close inbound, without having received the " +
								"proper SSL/TLS close notification message from the peer, due to end of stream.");
					}
					engine.closeOutbound();
					// After closeOutbound the engine will be set to
					// WRAP state, in order to try to send a close
					// message to the client.
					handshakeStatus = engine.getHandshakeStatus();
					break;
				}

				// Process incoming handshaking data
				netRecvBuffer.flip();
				SSLEngineResult res;
				try {
                    res = engine.unwrap(netRecvBuffer, myPeerAppData);
					netRecvBuffer.compact();
					handshakeStatus = res.getHandshakeStatus();
				} catch (SSLException sslException) {
					NeoLog.e("A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection...");
					failure = sslException;
					engine.closeOutbound();
					handshakeStatus = engine.getHandshakeStatus();
					break;
				}
				switch (res.getStatus()) {
				case OK:
					// Might have handshaked
					break;

				case BUFFER_OVERFLOW:
					// Will occur if, for instance, the buffer_size it's too
					// small for this step.
                    myPeerAppData = enlargeApplicationBuffer(engine, myPeerAppData);
					break;

				case BUFFER_UNDERFLOW:
					// Will occur either, if no data was read from the peer or
					// if the data
					// read is not enough to apply to unwrap phase.
					// We prepare to re-read data.
                    netRecvBuffer = handleBufferUnderflow(engine, netRecvBuffer);
					break;

				case CLOSED:
					if (!engine.isOutboundDone()) {
						// Inbound channel has been closed cleanly: close the
						// outbound as well.
						engine.closeOutbound();
						// After closeOutbound the engine will be set to
						// WRAP state, in order to try to send a close
						// message to the client.
						handshakeStatus = engine.getHandshakeStatus();
						break;
					} else {
						return false;
					}

				default:
					throw new IllegalStateException("Invalid SSL status: "
							+ res.getStatus());
				}
				break;

			case NEED_WRAP:
				// Empty the local network packet buffer.
				netSendBuffer.clear();

				// Generate handshaking data
				try {
					res = engine.wrap(myNetData, netSendBuffer);
					handshakeStatus = res.getHandshakeStatus();
				} catch (SSLException sslException) {
					NeoLog.e("A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection...");
					failure = sslException;
					engine.closeOutbound();
					handshakeStatus = engine.getHandshakeStatus();
					break;
				}

				switch (res.getStatus()) {
				case OK:

					netSendBuffer.flip();
					// Send the handshaking data to peer
					while (netSendBuffer.hasRemaining()) {
						socketChannel.write(netSendBuffer);
					}

					break;

				case BUFFER_OVERFLOW:
					// Will occur if, for instance, the buffer_size it's too
					// small for this step.
                    netSendBuffer = enlargePacketBuffer(engine, netSendBuffer);
					break;

				case BUFFER_UNDERFLOW:
					throw new SSLException(
							"Buffer underflow occured after a wrap. I don't think we should ever get here.");

				case CLOSED:
					try {
						netSendBuffer.flip();
						// Send the handshaking data to peer
						while (netSendBuffer.hasRemaining()) {
							socketChannel.write(netSendBuffer);
						}
						netRecvBuffer.clear();
					} catch (Exception e) {
						NeoLog.e("Failed to send server's CLOSE message due to socket channel's failure.");
						handshakeStatus = engine.getHandshakeStatus();
					}
					break;

				default:
					throw new IllegalStateException("Invalid SSL status: "
							+ res.getStatus());
				}
				break;

			case NEED_TASK:
				// Run the engine's delegated tasks here, so the status read after them is the next
				// step's
				Runnable task = null;
				while ((task = engine.getDelegatedTask()) != null) {
					task.run();
				}
				handshakeStatus = engine.getHandshakeStatus();
				break;
			default:
				throw new IllegalStateException("Invalid SSL status: "
						+ handshakeStatus);
			}

			// Status is read again after every step and reported to statusListener, which must not
			// be null.
			handshakeStatus = engine.getHandshakeStatus();
			statusListener.onHandShakeStatus(handshakeStatus);
		}

		if (failure != null) {
			throw failure;
		}
		handShakeDone = true;
		return true;
	}

	protected ByteBuffer enlargePacketBuffer(SSLEngine engine, ByteBuffer buffer) {
		return enlargeBuffer(buffer, engine.getSession().getPacketBufferSize());
	}
	
    protected ByteBuffer enlargeApplicationBuffer(SSLEngine engine, ByteBuffer buffer) {
		return enlargeBuffer(buffer, engine.getSession().getApplicationBufferSize());
	}

	/**
	 * Compares <code>sessionProposedCapacity<code> with buffer's capacity. If
	 * buffer's capacity is smaller, returns a buffer with the proposed
	 * capacity. If it's equal or larger, returns a buffer with capacity twice
	 * the size of the initial one.
	 * 
     * @param buffer
     *            - the buffer to be enlarged.
	 * @param sessionProposedCapacity
	 *            - the minimum size of the new buffer, proposed by
	 *            {@link SSLSession}.
	 * @return A new buffer with a larger capacity.
	 */
	protected ByteBuffer enlargeBuffer(ByteBuffer buffer, int sessionProposedCapacity) {
		// Example: capacity 1000 with proposed 16709 gives 16709; capacity 16709 with proposed
		// 16709 gives 33418. Contents are not copied.
		if (sessionProposedCapacity > buffer.capacity()) {
			buffer = ByteBuffer.allocate(sessionProposedCapacity);
		} else {
			buffer = ByteBuffer.allocate(buffer.capacity() * 2);
		}
		return buffer;
	}

	protected ByteBuffer handleBufferUnderflow(SSLEngine engine, ByteBuffer buffer) {
		// Keeps the buffer while it is larger than one packet. Otherwise flip exposes the unread
		// bytes (position was set by compact) and they are copied into a larger buffer.
		if (engine.getSession().getPacketBufferSize() < buffer.limit()) {
			return buffer;
		} else {
            ByteBuffer replaceBuffer = enlargePacketBuffer(engine, buffer);
			buffer.flip();
			replaceBuffer.put(buffer);
			return replaceBuffer;
		}
	}

    protected synchronized void doHandshake() throws IOException {
        if (Build.VERSION.SDK_INT <= 19) {
            doHandshake(channel, sslEngine);
        } else {
            doHandshake(true);
        }
    }

	/**
	 * Drives the handshake through readAndUnwrap and wrapAndWrite until it
	 * is finished.
	 * 
     * @param doRead - not used.
	 * @throws IOException if unwrapping or wrapping fails during the handshake.
	 */
    protected synchronized void doHandshake(boolean doRead) throws IOException {
		handShakeDone = false;
		HandshakeStatus handshakeStatus = sslEngine.getHandshakeStatus();

        ByteBuffer myPeerAppData = null;
		if (handshakeStatus != HandshakeStatus.FINISHED
                && handshakeStatus != HandshakeStatus.NOT_HANDSHAKING) {
            myPeerAppData = ByteBuffer.allocate(sslEngine.getSession().getApplicationBufferSize());
		}

		while (handshakeStatus != HandshakeStatus.FINISHED
                && handshakeStatus != HandshakeStatus.NOT_HANDSHAKING) {
			switch (handshakeStatus) {
			case NEED_UNWRAP:
				NeoLog.i("luzhi", "NEED_UNWRAP");
                myPeerAppData.clear();
                // handShakeDone is false here, so readAndUnwrap does not return early on an empty
                // read.
                if(readAndUnwrap(myPeerAppData) < 0)
                	throw new IOException("SSLHandshake failed when need unwrap");
                // Handshake unwraps produce no application data.
                assert myPeerAppData.position() == 0;
				break;
			case NEED_TASK:
				NeoLog.i("luzhi", "NEED_TASK");
                // Attention: delegated tasks can block! They run here, so the status read after
                // them is the next step's.
				Runnable task;
                while ((task = sslEngine.getDelegatedTask()) != null) {
                    task.run();
                }
				break;

			case NEED_WRAP:
				NeoLog.i("luzhi", "NEED_WRAP");
                // clear then flip gives an empty buffer (position 0, limit 0), so wrap consumes no
                // application bytes and emits only handshake data.
                myPeerAppData.clear();
                myPeerAppData.flip();
				if(wrapAndWrite(myPeerAppData) < 0)
                    throw new IOException("SSLHandshake failed when need wrap");
				break;
			}

			handshakeStatus = sslEngine.getHandshakeStatus();
			statusListener.onHandShakeStatus(handshakeStatus);
		}

		handShakeDone = true;
	}
}
