/*
 * Keeps one push-protocol connection to a server over a SocketChannel, with TLS by default.
 * connect stores its arguments and starts a NeoSocketConnector thread. That thread tears down any
 * earlier connection, opens the socket, sets up TLS, builds the writer, and sends the Connect
 * message 800 ms later. Server messages, error messages and reconnect ticks all arrive on
 * mMasterHandler's own HandlerThread, which answers QoS acknowledgements and checks the CONNACK
 * signature. The connector thread, the master handler thread and callers all share mActive,
 * mReconnectTime, mTransportChannel and mWriter, and sendMessage/sendReply need a writer, which
 * only exists after a connect attempt.
 */
package cn.dradaria.neopush.protocol;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.neopush.protocol.model.PushUri;
import cn.dradaria.neopush.protocol.model.ServerMessage;
import cn.dradaria.neopush.protocol.model.message.Connect;
import cn.dradaria.neopush.protocol.model.message.ConnectAck;
import cn.dradaria.neopush.protocol.model.message.ErrorMsg;
import cn.dradaria.neopush.protocol.model.message.MessageContent;
import cn.dradaria.neopush.protocol.model.message.PublishMsg;
import cn.dradaria.neopush.protocol.ssl.IHandShakeStatusListener;
import cn.dradaria.neopush.protocol.ssl.SSLHandler;
import cn.dradaria.neopush.protocol.utils.CommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class NeoPushSocketConnection implements NeoPushSocket {
    private static final String TAG = NeoPushSocketConnection.class.getName();
    /**
     * True from the start of a connector run until disconnect; reconnect ticks and the delayed
     * Connect send do nothing while it is false.
     */
    private boolean mActive;
    /**
     * Counts scheduled reconnects since the last accepted CONNACK or disconnect; scheduleReconnect
     * stops at 3 and uses it to stretch the delay.
     */
    private int mReconnectTime = 0;
    /**
     * Picks the TLS path for initSSL, createWriter and createReader; with TLS the reader is
     * created only after the handshake finishes.
     */
    private boolean mSslSupport = true;

    private static final int MSG_RECONNECT = 1;
    private static final int MSG_CONNECT = 2;
    private NeoPushSocketReader mReader;
    private NeoPushSocketWriter mWriter;
    private Handler waitResponseHandler;
    private NeoPushSocketOptions mOptions;
    private PushUri mUri;
    private Connect mConnect;
    protected SocketChannel mTransportChannel;
    private SSLHandler mSSLHandler;
    private SSLEngine mSslEngine;
    private TrustManager[] trustManagers;
    private ConnectionHandler mConnectionHandler;
    private String mAppid;
    private String mAppkey;
    /**
     * Set once the Connect message has been handed to the writer; scheduleReconnect needs it, so a
     * connection that never reached that point is not retried automatically.
     */
    private boolean mPrevConnected;
    // Reader的线程池
    private Executor mReaderThreadExecutor;
    /**
     * Time of the last close with code 2, 3 or 5, used by onClose to ignore failures that follow
     * each other too closely.
     */
    private long lastConnectExceptiontime = 0;

    /**
     * Together with mConnectCount, lets onConnectFail call onSendReconnect only when the very
     * first attempt fails.
     */
    private long mConnectFailCount = 0;
    private long mConnectCount = 0;

    /**
     * Every reader/writer result and every reconnect tick is posted here, so protocol handling
     * runs on a single thread.
     */
    private Handler mMasterHandler;
    HandlerThread mMasterHandlerThread = null;
    protected HandlerThread mWriterThread;

    public NeoPushSocketConnection() {
        NeoLog.d(TAG, "created");
        // The master handler must exist before any connector runs, because the writer, reader and
        // delayed tasks all post to it.
        createHandler();
        mActive = false;
        mPrevConnected = false;
        mReaderThreadExecutor = Executors.newSingleThreadExecutor();
    }


    /**
     * Each start() is one connection attempt; connect and reconnect both create a fresh instance.
     */
    private class NeoSocketConnector extends Thread {

        @Override
        public void run() {
            // Locking the outer instance makes connector runs queue behind each other instead of
            // overlapping on the shared channel and writer.
            synchronized (NeoPushSocketConnection.this) {
                mActive = true;
                Thread.currentThread().setName("SocketConnector");
                NeoLog.e(TAG, "NeoSocketConnector run");
                try {
                    // Tears down the previous reader, writer and channel, so a reconnect never
                    // leaves the old socket open next to the new one.
                    quit();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                Log.i("NubiaPush", "begin connect to server");

                try {
                    mConnectCount = mConnectCount + 1;
                    NeoLog.i("NeoConn", "连接次数" + mConnectCount);
                    mTransportChannel = SocketChannel.open();
                    // The connect itself blocks, with the timeout from the options; the channel is
                    // switched to non-blocking only afterwards.
                    mTransportChannel.socket().connect(new InetSocketAddress(mUri.getHost(), mUri.getPort()),
                            mOptions.getSocketConnectTimeout());

                    mTransportChannel.socket().setSoTimeout(mOptions.getSocketReceiveTimeout());
                    mTransportChannel.socket().setTcpNoDelay(mOptions.getTcpNoDelay());
                    mTransportChannel.socket().setKeepAlive(true);
                    if (Build.VERSION.SDK_INT >= 24) {
                        NeoLog.i("NeoConn", "android 7.0 configureBlocking false");
                        try {
                            // On API 24 and later the channel is used in non-blocking mode after
                            // connecting; a failure to switch is only printed and the channel
                            // stays blocking.
                            mTransportChannel.configureBlocking(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Builds the SSLEngine and SSLHandler on the freshly connected channel; it is
                    // skipped when mSslSupport is false.
                    initSSL(mSslSupport);

                } catch (IOException e) {
                    onConnectFail(2);
                    Log.i("NubiaPush", "connect to server fail" + "          reason:" + e.getMessage());

                } catch (Exception ee) {
                    onConnectFail(2);
                    Log.i("NubiaPush", "connect to server error" + "          reason:" + ee.getMessage());
                    ee.printStackTrace();
                } catch (AssertionError e) {
                    Log.i("NubiaPush", "channel connect AssertionError " + e.getMessage());
                }

                // The writer is built even when connecting failed, so sendMessage has a writer
                // object after every attempt.
                createWriter(mSslSupport);
                if (!mSslSupport) {
                    createReader(mSslSupport);
                }


                if (mMasterHandler != null) {
                    // Clears every pending message and runnable, including a queued MSG_RECONNECT
                    // and earlier delayed Connect sends, so only this attempt's timers remain.
                    mMasterHandler.removeCallbacksAndMessages(null);
                }
                if (mMasterHandler != null) {
                    mMasterHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The Connect message goes out only if the socket is connected and
                            // disconnect has not run within the 800 ms; otherwise the attempt is
                            // reported as failure code 2.
                            if (mTransportChannel != null && mTransportChannel.isConnected() && mActive) {
                                try {
                                    Log.i("NubiaPush", "have connect to server, begin send connect");

                                    mWriter.forward(mConnect);
                                    mPrevConnected = true;
                                } catch (Exception e) {
                                    // A failure while forwarding Connect goes through onClose with
                                    // code 5, which can schedule a reconnect.
                                    onClose(5);
                                }
                            } else {
                                onConnectFail(2);
                            }

                        }
                    }, 800);
                }

                // When the process holds the lock, it is released after 8 seconds, and the handler
                // is told about a screen-off self disconnect first if the lock is still held then.
                if (AppUtil.isHasLock()) {
                    NeoLog.i("NeoConn", "current process has lock");
                    if (mMasterHandler != null) {
                        mMasterHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (AppUtil.isHasLock()) {
                                        mConnectionHandler.onScreenOffDisConnectByself();
                                        AppUtil.releaseLock();
                                    }
                                } catch (SecurityException e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }, 8000);
                    }
                }
            }
        }
    }

    @Override
    public void connect(String appid, String appkey, PushUri uri, Connect connect, ConnectionHandler handler)
            throws NeoPushException {
        // Passing null options makes the full overload fall back to default NeoPushSocketOptions.
        connect(appid, appkey, uri, connect, handler, null);
    }

    @Override
    public void connect(String appid, String appkey, PushUri uri, Connect connect, ConnectionHandler handler,
            NeoPushSocketOptions options) throws NeoPushException {
        NeoLog.i("NeoConn", "NeoPushSocketConnection connect");
        mUri = uri;
        if (options != null) {
            mOptions = options;
        } else {
            mOptions = new NeoPushSocketOptions();
        }
        mConnect = connect;
        mConnectionHandler = handler;
        mAppid = appid;
        mAppkey = appkey;
        // Returns right away; the outcome arrives later through the ConnectionHandler callbacks
        // onOpen, onClose or onConnectFail.
        new NeoSocketConnector().start();
    }

    @Override
    public void disconnect() {
        NeoLog.i("NeoConn", "close normal");
        // Reports code 1 while the handler is still set; that code never schedules a reconnect in
        // onClose.
        onClose(1);
        // Clearing these flags makes any later scheduleReconnect return false, even if a failure
        // callback is already in flight.
        mActive = false;
        mPrevConnected = false;
        mReconnectTime = 0;
        if (mMasterHandler != null) {
            // Drops queued reconnect ticks and the delayed Connect and lock tasks before the
            // channel is closed.
            mMasterHandler.removeCallbacksAndMessages(null);
        }
        try {
            quit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isConnected() {

        // Only reflects the TCP channel state; it can be true before the CONNACK has been
        // accepted.
        return mTransportChannel != null && mTransportChannel.isConnected();
    }

    @Override
    public void sendMessage(ClientMessage msg) throws NeoPushException {

        // mWriter is null before the first connect and after quit() nulls it.
        if (mWriter == null) {
            throw new NeoPushException("socket writer init error ");
        }
        System.out.println("开始发送消息！");

        try {
            mWriter.forward(msg);
        } catch (NullPointerException ee) {
            ee.printStackTrace();
        }
    }

    protected boolean scheduleReconnect() {
        NeoLog.i("NeoRetry", "scheduleReconnect mReconnectTime=" + mReconnectTime);
        int interval = mOptions.getReconnectInterval();
        // A reconnect is scheduled only for a connection that had sent Connect, is still active,
        // has a positive interval and has used fewer than three retries.
        boolean reconnecting = mActive && mPrevConnected && interval > 0 && mReconnectTime < 3;
        if (reconnecting && mMasterHandler != null) {
            mMasterHandler.removeMessages(MSG_RECONNECT);
            NeoLog.i("NeoRetry", "scheduleReconnect MSG_RECONNECT");
            // Linear backoff: with an interval of 5000 ms, retries wait 5000, 10000 and 15000 ms
            // for mReconnectTime 0, 1 and 2, and the fourth call returns false.
            mMasterHandler.sendEmptyMessageDelayed(MSG_RECONNECT, interval * (mReconnectTime + 1));
        }
        return reconnecting;
    }

    private boolean reconnect() {
        NeoLog.d("NeoRetry", "NeoPushSocketConnection reconnect");
        boolean reconnecting = false;

        // A null host or a port of -1 skips the attempt and returns false.
        if (mUri.getHost() != null && mUri.getPort() != -1) {
            new NeoSocketConnector().start();
            reconnecting = true;
        }
        return reconnecting;
    }

    private synchronized void createWriter(boolean sslSupport) {

        // Each call starts a new HandlerThread, and the writer is constructed on its looper.
        mWriterThread = new HandlerThread("PushSocketWriter");
        mWriterThread.start();
        if (mWriterThread != null && mWriterThread.getLooper() != null) {
            if (sslSupport) {
                // With TLS the writer gets the SSLHandler built by initSSL; it is null if initSSL
                // threw or found no SSLContext.
                mWriter = new NeoPushSocketWriter(mWriterThread.getLooper(), mMasterHandler, mTransportChannel,
                        mSSLHandler, mOptions);
            } else {
                mWriter = new NeoPushSocketWriter(mWriterThread.getLooper(), mMasterHandler, mTransportChannel,
                        mOptions);
            }
        } else {
            onClose(2);
        }
        NeoLog.d(TAG, "writer created and started");
    }

    private void createReader(boolean sslSupport) {

        if (sslSupport) {
            mReader = new NeoPushSocketReader(mMasterHandler, mTransportChannel, mSSLHandler, mOptions,
                    "NeoSocketReader");
        } else {
            // The plain reader is created right after connecting; the TLS reader comes from
            // handShakeStatusListener instead.
            mReader = new NeoPushSocketReader(mMasterHandler, mTransportChannel, mOptions, "NeoSocketReader");
        }
        mReaderThreadExecutor.execute(mReader);
    }

    protected void createHandler() {
        try {
            try {
                // Quits any earlier master thread before replacing it, so calling this again does
                // not leave a second looper running.
                if (mMasterHandlerThread != null) {
                    mMasterHandlerThread.quit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mMasterHandlerThread = new HandlerThread("mMasterHandlerThread");
            mMasterHandlerThread.start();
            mMasterHandler = new Handler(mMasterHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Object-carrying messages are checked before msg.what, so MSG_RECONNECT is
                    // recognised only for messages whose obj is neither a ServerMessage nor an
                    // ErrorMsg.
                    if (msg.obj instanceof ServerMessage) {
                        ServerMessage message = (ServerMessage) msg.obj;
                        NeoLog.e("NeoProto",
                                "get ServerMessage " + message.getMessageType() + "message size"
                                        + message.getMessageLength());
                        switch (message.getMessageType()) {
                            case MessageHeader.CONNACK:
                                processConnectAck(message);
                                break;
                            case MessageHeader.PUBLISH:
                                if (mConnectionHandler != null) {
                                    // The handler sees PUBLISH and PUBREL messages before the
                                    // matching acknowledgement is written back.
                                    mConnectionHandler.onMessage(message);
                                    processPublish(message);
                                } else {
                                    NeoLog.d(TAG, "could not call onMessage() .. handler already NULL");
                                }
                                break;
                            case MessageHeader.PUBREL:
                                if (mConnectionHandler != null) {
                                    mConnectionHandler.onMessage(message);
                                    processPubRel(message);
                                } else {
                                    NeoLog.d(TAG, "could not call onMessage() .. handler already NULL");
                                }
                                break;
                            default:
                                if (mConnectionHandler != null) {
                                    mConnectionHandler.onMessage(message);
                                } else {
                                    NeoLog.d(TAG, "could not call onMessage() .. handler already NULL");
                                }
                                break;
                        }
                    } else if (msg.obj instanceof ErrorMsg) {
                        ErrorMsg errorMsg = (ErrorMsg) msg.obj;
                        // Error messages posted by the reader or writer end up in onClose with
                        // their own code, which may schedule a reconnect.
                        connectFail(errorMsg.getErrorCode());
                    } else if (msg.what == MSG_RECONNECT) {
                        // Incremented before the attempt, so the next scheduleReconnect delay
                        // grows and stops after the third retry.
                        mReconnectTime++;
                        boolean isScreenOn = NeoPushSocketManager.INSTANCE.isScreenOn();

                        NeoLog.i("NeoRetry", "NeoPushSocketConnection reconnect time " + mReconnectTime + ";screenOn="
                                + isScreenOn);
                        // While the screen is off the tick is used up without reconnecting, and no
                        // new tick is scheduled here.
                        if (mActive && isScreenOn) {
                            reconnect();
                        }
                    }
                }
            };

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processPublish(ServerMessage message) {
        NeoLog.i("processPublish =" + System.currentTimeMillis());
        PublishMsg.Publish publish = (PublishMsg.Publish) message;
        ArrayList<MessageContent> msgs = publish.getMsgs();
        // A PUBLISH with no contents sends no acknowledgement at all.
        if (msgs == null || msgs.size() <= 0) {
            return;
        }
        int size = msgs.size();
        NeoLog.i("processPublish msgSize" + size);
        int qos1num = 0;
        // Sized for every message but filled only from the front by QoS 1 entries; qos1num tells
        // the receiver how many slots are valid.
        long[] messageIds = new long[size];
        String[] packageNames = new String[size];
        for (int i = 0; i < size; i++) {
            NeoLog.i("processPublish size index = " + i);
            MessageContent msg = msgs.get(i);
            int qosValue = msg.flag.Qos;
            long messageId = msg.messageId;
            String packageName = msg.packageName;
            switch (qosValue) {
            // qos为1的消息id集合，后面要根据这些messageId回pubAck
            case 1:
                messageIds[qos1num] = messageId;
                packageNames[qos1num++] = packageName;
                NeoLog.i("processPublish qos1num = " + qos1num);
                break;
            // 如果qos==2，向推送服务返回qos2的应答消息
            case 2:
                // A negative message id is answered with return code 1, any other id with 0.
                int returnCode = messageId >= 0 ? 0 : 1;
                PublishMsg.PubRec pubRec = new PublishMsg.PubRec(returnCode, messageId, packageName);
                try {
                    sendReply(pubRec);
                } catch (NeoPushException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
        }
        // All QoS 1 contents of one PUBLISH are answered together in one PubAck.
        if (qos1num > 0) {
            // 创建一个pubAck消息对象
            PublishMsg.PubAck pubAck = new PublishMsg.PubAck(0, qos1num, messageIds, packageNames);
            // 异步方式向推送服务返回qos1的应答消息
            try {
                sendReply(pubAck);
            } catch (NeoPushException e) {
                e.printStackTrace();
            }
        }
    }

    private void processPubRel(ServerMessage message) {
        int returnCode;
        PublishMsg.PubRel pubRel = (PublishMsg.PubRel) message;
        // Same rule as for PubRec: return code 1 only for a negative message id.
        returnCode = pubRel.getMessageId() >= 0 ? 0 : 1;
        // 创建一个pubComp消息对象
        PublishMsg.PubComp pubComp = new PublishMsg.PubComp(returnCode, pubRel.getMessageId());
        // 异步方式向推送服务返回qos2的应答消息
        try {
            sendReply(pubComp);
        } catch (NeoPushException e) {
            e.printStackTrace();
        }
    }

    private void processConnectAck(ServerMessage msg) {

        ConnectAck connectAck = (ConnectAck) msg;
        // Return code 0 still needs a matching signature before onOpen is called; a mismatch
        // closes with code 9.
        if (connectAck.getReturnCode() == 0) {
            if (checkoutSign(connectAck.getReturnSign())) {
                if (mConnectionHandler != null) {
                    mConnectionHandler.onOpen();
                    // A successful handshake resets the retry budget and cancels any pending
                    // reconnect tick.
                    mReconnectTime = 0;
                    if (mMasterHandler != null) {
                        mMasterHandler.removeMessages(MSG_RECONNECT);
                    }
                    NeoLog.e("NeoProto", "connect Success");
                } else {
                    NeoLog.d(TAG, "could not call onMessage() .. handler already NULL");
                }
            } else {
                onClose(9);

            }
        }

        else if (connectAck.getReturnCode() == 12) {
            NeoLog.e("NeoProto", "returncode REJECTED_TICKET_INVAILD");
            onClose(10);
        } else {
            onClose(8);
        }

    }

    private void connectFail(int errorCode) {

        onClose(errorCode);

    }

    private void onClose(int code) {
        boolean reconnecting = false;
        Log.i("NubiaPush", "NeoPushSocketConnection onClose " + code);
        // Only codes 2, 3 and 5 may trigger an automatic reconnect; other codes are passed
        // straight to the handler.
        if (code == 2 || code == 3 || code == 5) {

            long currentTime = System.currentTimeMillis();
            // Example with a 3000 ms limit: failures at 10000 and 11000 ms schedule a reconnect
            // only for the first, and since the timestamp still moves to 11000, a failure at 13500
            // is also ignored.
            if ((currentTime - lastConnectExceptiontime) > mOptions.getConnectLostTimeDis()) {
                NeoLog.i("NeoConn", "begin reconnect");
                reconnecting = scheduleReconnect();

            }
            lastConnectExceptiontime = currentTime;
            NeoLog.i("NeoRetry", "onClose code=" + code + ";scheduleReconnect reconnecting=" + reconnecting);
        }

        if (mConnectionHandler != null) {

            try {
                if (reconnecting) {
                    // When a reconnect has been scheduled, the handler gets code 7 instead of the
                    // original code.
                    mConnectionHandler.onClose(7);
                } else {
                    mConnectionHandler.onClose(code);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            NeoLog.d(TAG, "mConnectionHandler already NULL");
        }
    }


    private void onConnectFail(int code) {
        NeoLog.i("NeoRetry", "NeoPushSocketConnection onClose " + code);
        if (code == 2 || code == 3 || code == 5) {

            mConnectFailCount = mConnectFailCount + 1;
            // Both counters are 1 only when the first connect attempt of this instance fails for
            // the first time.
            if (mConnectFailCount == 1 && mConnectCount == 1) {
                mConnectionHandler.onSendReconnect();
            }
        }

        if (mConnectionHandler != null) {

            try {
                // Unlike onClose, this never schedules a reconnect and always passes the original
                // code on.
                mConnectionHandler.onClose(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            NeoLog.d(TAG, "mConnectionHandler already NULL");
        }
    }

    private void quit() {
        Log.i("NubiaPush", "quit------");
        if (mReader != null) {
            NeoLog.e("NeoProto", "reader quit------");
            try {
                // mReader keeps its reference after quit; only the writer and channel fields are
                // nulled.
                mReader.quit();
            } catch (NullPointerException ee) {
                ee.printStackTrace();
            }
        }

        if (mWriter != null) {
            NeoLog.d("NeoProto", "mWriter already Not NULL");
            try {
                // Pending writes are dropped before the writer quits, so nothing queued reaches
                // the old channel.
                mWriter.removeCallbacksAndMessages(null);
                mWriter.quit();
            } catch (NullPointerException ee) {
                ee.printStackTrace();
            }
            mWriter = null;
        } else {
            NeoLog.d(TAG, "mWriter already NULL");
        }

        if (mTransportChannel != null) {

            try {
                // The socket and the channel are both closed; an IOException is only printed, and
                // the field is nulled either way.
                mTransportChannel.socket().close();
                mTransportChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException ee) {
                ee.printStackTrace();
            }

            if (mTransportChannel != null) {
                try {
                    NeoLog.i("mTransportChannel.isOpen()=" + mTransportChannel.isOpen());
                    NeoLog.i("mTransportChannel.isConnected()=" + mTransportChannel.isConnected());
                } catch (NullPointerException ee) {
                    ee.printStackTrace();
                }
            }

            mTransportChannel = null;
        } else {
            NeoLog.d(TAG, "mTransportChannel already NULL");
        }

    }

    private boolean checkoutSign(String returnSign) {
        boolean result = false;
        String sign = null;
        // The expected signature is an HMAC-SHA1 keyed with the app key over
        // "appid=<appid>&package=<package>&ticket=<ticket>" from the stored Connect message.
        String expectSign = "appid=" + mAppid + "&package=" + mConnect.getPackageName() + "&ticket="
                + mConnect.getTicket();

        try {
            sign = CommonUtils.getHmacSHA1(expectSign, mAppkey);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        // If computing the HMAC threw, sign stays null and the check returns false.
        if (returnSign.equals(sign)) {
            result = true;
        }

        return result;

    }

    public void initSSL(boolean isNeedSSL) throws Exception {

        if (isNeedSSL) {
            // The trust managers come from the platform's default trust store and are kept for
            // later reconnects.
            if (trustManagers == null) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                trustManagers = factory.getTrustManagers();
            }

            SSLContext sslcontext = null;
            try {
                sslcontext = SSLContext.getInstance("TLS");

                if (sslcontext != null) {
                    sslcontext.init(null, trustManagers, new SecureRandom());
                }

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            if (sslcontext != null) {
                // The engine is given the server host and port, and client mode makes it start the
                // handshake.
                mSslEngine = sslcontext.createSSLEngine(mUri.getHost(), mUri.getPort());
                mSslEngine.setUseClientMode(true);
                if (Build.VERSION.SDK_INT >= 24) {
                    SSLParameters parameters = mSslEngine.getSSLParameters();
                    // On API 24 and later, the "HTTPS" endpoint identification algorithm makes the
                    // engine check the server certificate against the host name.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    mSslEngine.setSSLParameters(parameters);
                }

                mSSLHandler = new SSLHandler(mSslEngine, mTransportChannel, handShakeStatusListener);

            }
        }

    }

    /**
     * Creates the TLS reader once the handshake reports NOT_HANDSHAKING, so reading starts only
     * after the handshake has finished.
     */
    IHandShakeStatusListener handShakeStatusListener = new IHandShakeStatusListener() {

        @Override
        public void onHandShakeStatus(SSLEngineResult.HandshakeStatus handshakeStatus) {
            if (handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                NeoLog.e("NeoProto", "onHandShakeStatus " + handshakeStatus);
                createReader(true);

            }

        }
    };

    private void trackReceivePublish(Context context, Bundle bundle) {
        // A null context skips tracking; otherwise one "push_message_ack" event with count 1 is
        // recorded along with the reply details.
        if (null == context) {
            return;
        }
        AppUtil.trackAppEvent(context, "push_message_ack", "count", "1", bundle);
    }

    @Override
    public void sendReply(ClientMessage message) throws NeoPushException {
        try {
            // Reply tracking runs only when the handler's context package name equals the fixed
            // package string; any exception while tracking is swallowed, so the reply is still
            // sent.
            if (mConnectionHandler != null && mConnectionHandler.getContext() != null
                    && "cn.dradaria.neopush".equals(mConnectionHandler.getContext().getPackageName())) {
                Bundle bundle = new Bundle();
                if (message instanceof PublishMsg.PubAck) {
                    PublishMsg.PubAck re = (PublishMsg.PubAck) message;
                    bundle.putInt("message_type", MessageHeader.PUBACK);
                    // The full fixed-size arrays from processPublish are recorded, and message_num
                    // gives how many leading entries are valid.
                    bundle.putLongArray("MESSAGE_ID_ARRAY", re.getMessageids());
                    bundle.putInt("message_return_code", re.getReturncode());
                    bundle.putInt("message_num", re.getMessageNum());
                    bundle.putInt("push_message_qos", 1);
                    bundle.putStringArray("MESSAGE_PACKAGENAME_ARRAY", re.getPackagesnames());

                } else if (message instanceof PublishMsg.PubRec) {
                    PublishMsg.PubRec re = (PublishMsg.PubRec) message;
                    bundle.putInt("message_type", MessageHeader.PUBREC);
                    bundle.putLong("message_id", re.getMessageId());
                    bundle.putInt("message_return_code", re.getReturnCode());
                    bundle.putInt("push_message_qos", 2);
                    bundle.putString("package_name", re.getPackageName());

                } else if (message instanceof PublishMsg.PubComp) {
                    PublishMsg.PubComp re = (PublishMsg.PubComp) message;
                    bundle.putInt("message_type", MessageHeader.PUBCOMP);
                    bundle.putLong("message_id", re.getMessageId());
                    bundle.putInt("message_return_code", re.getReturnCode());
                    bundle.putInt("push_message_qos", 2);
                }

                trackReceivePublish(mConnectionHandler.getContext(), bundle);
            }
        } catch (Exception e) {

        }
        // As in sendMessage, a missing writer is reported as NeoPushException, which
        // processPublish and processPubRel catch and print.
        if (mWriter == null) {
            throw new NeoPushException("socket writer init error ");
        }
        System.out.println("开始发送消息！");
        try {
            mWriter.forward(message);
        } catch (NullPointerException ee) {
        }
    }


}
