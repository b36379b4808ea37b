/*
 * Keeps one push socket connection for the process through the enum singleton, starting with a
 * ticket taken from memory, from shared preferences, or from an HTTP request signed with
 * HMAC-SHA1. With a ticket in hand it connects the socket to a ticket URI and sends a Connect
 * message built from device data. Messages sent while disconnected are queued and start a connect,
 * and the ConnectionHandler callback sends the queue on open, counts close codes to clear tickets
 * and reconnect, and routes server messages to handlers. The four-argument connect and the ticket
 * callback both run on one single-thread executor, so a connect attempt and a ticket arrival never
 * run at once.
 */
package cn.dradaria.neopush.commons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.protocol.ConnectionHandler;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.NeoPushSocket;
import cn.dradaria.neopush.protocol.NeoPushSocketConnection;
import cn.dradaria.neopush.protocol.NeoPushSocketOptions;
import cn.dradaria.neopush.protocol.http.HttpRequestListener;
import cn.dradaria.neopush.protocol.http.HttpUtils;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.neopush.protocol.model.PushUri;
import cn.dradaria.neopush.protocol.model.ServerMessage;
import cn.dradaria.neopush.protocol.model.Ticket;
import cn.dradaria.neopush.protocol.model.message.Active;
import cn.dradaria.neopush.protocol.model.message.ActiveAck;
import cn.dradaria.neopush.protocol.model.message.Connect;
import cn.dradaria.neopush.protocol.model.message.Ping;
import cn.dradaria.neopush.protocol.model.message.PublishMsg;
import cn.dradaria.neopush.protocol.model.message.RegisterMsg;
import cn.dradaria.neopush.protocol.model.message.SettingMsg;
import cn.dradaria.neopush.protocol.model.message.SubScribeMsg;
import cn.dradaria.neopush.protocol.utils.CommonUtils;
import cn.dradaria.neopush.sdk.SDKPrefEditor;
import cn.dradaria.neopush.service.NeoPushService;
import cn.dradaria.neopush.timers.PingTimer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An enum with one constant, so the whole process shares one manager and one socket.
 */
public enum NeoPushSocketManager {

	INSTANCE;
	/**
	 * The socket that every connect, send and disconnect goes through; its events come back
	 * through callback.
	 */
	private NeoPushSocket mNeoPushSocket = new NeoPushSocketConnection();
	private NeoPushSocketOptions mOptions;
	private String mPackageName;
	private String mAppId;
	private String mAppkey;
	private Ticket mTicket;
	/**
	 * Index into the ticket's URI list; connect resets it to 0, so the first URI is used.
	 */
	private int mUriIndex;
	private boolean bConnected = false;
	/**
	 * Either "BEAT_HEART_BY_TIMER" or "BEAT_HEART_BY_ALARM"; getCurrentBeatHeartStyle recomputes
	 * it from the screen state.
	 */
	private String currentBeatHeartStyle = "BEAT_HEART_BY_TIMER";
	private static final String TAG = "NeoPushSocketManager";
	private Context mContext;
	/**
	 * Concurrent queue because sendMessage adds from caller threads while onOpen drains it from
	 * the socket's callback.
	 */
	private final Queue<ClientMessage> mUnsendMessages = new ConcurrentLinkedQueue<ClientMessage>();
	/**
	 * Registration id from the last Register message, used by sendActive once REGACK arrives.
	 */
	private String mCurrentRegId;
	/**
	 * Time in ms from which the ticket's lifetime is counted; it is persisted with SDKPrefEditor
	 * when a ticket is requested.
	 */
	private long mTicketTime;
	private int closeNum=0;
	private int openNum=0;
	boolean firstonopen=false;
	/**
	 * Invalid-ticket closes since the last onOpen; onClose reconnects only while it is at most 2.
	 */
	int ticketInvaliadCount=0;
	int cannotConnectCount=0;
	/**
	 * Number of re-registers started after a failing ACTIVEACK; onReceiveNewMsg starts no more
	 * once it reaches 3.
	 */
	int activeFailCount=0;
	ExecutorService singleExecutorService=Executors.newSingleThreadExecutor();
	/**
	 * Posts the connect to the executor and does nothing when the network is unavailable, the
	 * network type is 2, or any of the three ids is empty.
	 */
	private void connect(final Context context, final String appid, final String appkey, final String packName) {
		mContext = context;
		try {
			singleExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					if (NetworkUtils.isNetworkAvaiable(context) && NetworkUtils.getNetworkType(context) != 2) {
						if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(appkey) && !TextUtils.isEmpty(packName)) {
							NeoLog.i("PushDebug","begin connect "+appid+"  "+packName);
							connect(context, appid, appkey, packName, null);
						}
					}
				}
			});

		} catch (Exception e) {
			NeoLog.i("PushDebug", "error occur");
		}
	}

	/**
	 * Runs on the executor. It closes any current socket, stores the app identity, and then either
	 * connects with a still-valid ticket or requests a new one. A ticket is valid while
	 * expiresIn*1000 + mTicketTime is at least now; for example, expiresIn 3600 and mTicketTime
	 * 1,000,000 give validity until 4,600,000 ms.
	 */
	private void connect(Context context, String appId, String appKey, String packageName, NeoPushSocketOptions options) {
		NeoLog.i("PushDebug", "NeoPushSocketManager connect appId=" + appId);
		NeoLog.i("PushDebug", "NeoPushSocketManager connect packName=" + packageName);
		// The app info is written to preferences only outside the shared control-app mode.
		if (!AppUtil.shouldUseNubiaPush(context)) {
			saveAppInfo(context, appId, appKey, packageName);
		}
		// The reping check alarm from an earlier ping is stopped, so it cannot fire during this
		// new connect.
		PingTimer.INSTACE.stopRepingCheckAlarm(context);
		NeoLog.i("PushDebug", "disconnect before connect");
		mContext = context;
		// The old socket is closed before the fields change, so its close is handled with the old
		// identity still in place.
		disConnect();
		mOptions = options;
		mAppId = appId;
		mPackageName = packageName;
		mAppkey = appKey;
		mUriIndex = 0;
		mTicketTime = SDKPrefEditor.getTicketTime(context);
		if (mTicket!=null&&(mTicket.getExpiresIn() * 1000 + mTicketTime) >= System.currentTimeMillis()) {
			connectToPushSocketServer();
		} else {
			// An expired in-memory ticket is also removed from preferences, so the read below
			// finds none and a new one is requested.
			if (mTicket!=null&&(mTicket.getExpiresIn() * 1000 + mTicketTime) < System.currentTimeMillis()){
				SDKPrefEditor.clearTicket(context);
			}
			String ticketFromSP = SDKPrefEditor.getTicket(context);
			if (ticketFromSP == null || ticketFromSP.equals("")) {
				NeoLog.i("PushDebug","ticket is null");
				// The same time is saved as ticket time and signed into the request, so the new
				// ticket's lifetime counts from the moment of the request.
				mTicketTime = System.currentTimeMillis();
				SDKPrefEditor.saveTicketTime(context, mTicketTime);
				getTicket(appId, appKey, mTicketTime, packageName);
			} else {
				NeoLog.i("PushDebug","ticket is not null");
				try {
					mTicket = new Ticket(ticketFromSP);
					if ((mTicket.getExpiresIn() * 1000 + mTicketTime) < System.currentTimeMillis()) {
						mTicketTime = System.currentTimeMillis();
						SDKPrefEditor.saveTicketTime(context, mTicketTime);
						getTicket(appId, appKey, mTicketTime, packageName);
					} else {
						connectToPushSocketServer();
					}
				} catch (NeoPushException e) {
					// A stored ticket that cannot be parsed is removed, and no connect happens on
					// this call; the next connect then requests a fresh ticket.
					SDKPrefEditor.clearTicket(context);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * bConnected becomes false even when the socket is null.
	 */
	public void disConnect() {
		if (mNeoPushSocket != null) {
			mNeoPushSocket.disconnect();
		}
		bConnected=false;
	}

	/**
	 * reconnect
	 */
	public void reconnect(Context context) {
		NeoLog.i("reconnect");
		mContext=context;
		if (AppUtil.shouldUseNubiaPush(context)) {
			connect(context, BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY, "cn.dradaria.neopush");
		} else {
			if (mAppId == null || mAppkey == null || mPackageName == null) {
				mAppId = AppUtil.getAppID(context);
				mAppkey = AppUtil.getAppKey(context);
				mPackageName = AppUtil.getAppPackName(context);
				NeoLog.i("PushDebug","get appinfo "+mAppId+" "+mPackageName);
			}
			connect(context, mAppId, mAppkey, mPackageName);
		}
		
	}

	/**
	 * Does nothing unless the shared control-app mode is in use.
	 */
	public void connectControlToServer(Context context) {
		if (AppUtil.shouldUseNubiaPush(context)) {
			mContext = context;
			connect(context, BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY, "cn.dradaria.neopush");
		}
	}

	/**
	 * Needs mTicket and mContext set, because it reads the ticket string and the device state
	 * through them.
	 */
	private Connect createConnect() {
		final Connect.Builder builder = new Connect.Builder();
		
		Map<String, Double> location = AppUtil.getLocation(mContext);
		builder.setProtocolVersion(Constant.PROTOCOL_VERSION)
				.setPackageName(AppUtil.shouldUseNubiaPush(mContext) ? "cn.dradaria.neopush" : mContext.getPackageName()).setTicket(mTicket.getTicket())
				.setIp(AppUtil.getIpAddress(mContext)).setNetwork(NetworkUtils.getNetworkType(mContext));
		// With no saved device id, HasSetDevice is reset to false, which makes onOpen send
		// SetDevice after this connect.
		if(!AppUtil.isHasDeviceID(mContext)){
			NeoLog.i("PushDebug","not have deviceid ,should setdevices");
			builder.setDeviceId(AppUtil.getDeviceId(mContext));
			SharedPreferences mSetDeviceTime=mContext.getSharedPreferences("SetDeviceTime", Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor= mSetDeviceTime.edit();
			mEditor.putBoolean("HasSetDevice", false);
			mEditor.commit();
		}else {
			NeoLog.i("PushDebug","have deviceid ");
			builder.setDeviceId(AppUtil.getHasSavedDeviceID(mContext));
		}
		
		if (location != null) {
			// Coordinates are scaled by 100 and truncated to int, so a latitude of 31.2345 is sent
			// as 3123.
			builder.setLatitude((int) (location.get("latitude") * 100)).setLongitude((int) (location.get("longitude") * 100));
		}
		
		NeoLog.e("createConnect ="+builder.toString());
		return builder.builder();
	}

	/**
	 * send message 未连接时先建立连接，连接成功后再发送
	 *
	 * @param context
	 */
	public void sendMessage(Context context, ClientMessage clientMessage) {
		if(context==null||clientMessage==null){
			return;
		}
		if (clientMessage instanceof RegisterMsg.Register) {
				mCurrentRegId = ((RegisterMsg.Register) clientMessage).getRegId();
				mContext = context;
				mUnsendMessages.add(clientMessage);
				if (AppUtil.shouldUseNubiaPush(context)) {
					connect(context, BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY, "cn.dradaria.neopush");
				}else {
					NeoLog.i("PushDebug","registe");
					RegisterMsg.Register register=(RegisterMsg.Register)clientMessage;
					connect(context, register.getAppId(), register.getAppKey(), register.getPackageName());
				}
				return;
		}
		
		// Messages sent before onOpen are queued, and onOpen sends them all in order.
		mContext = context;
		if (!bConnected) {
			NeoLog.i("PushDebug connect before sendMessage");
			mUnsendMessages.add(clientMessage);
			if (AppUtil.shouldUseNubiaPush(context)) {
				connect(context, BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY, "cn.dradaria.neopush");
			}else {
				if(clientMessage instanceof RegisterMsg.Register){
					RegisterMsg.Register register=(RegisterMsg.Register)clientMessage;
					connect(context, register.getAppId(), register.getAppKey(), register.getPackageName());
				}else if(clientMessage instanceof Active){
					Active active=(Active)clientMessage;
					NeoLog.i("PushDebug","active "+active.getAppID());
					connect(context, active.getAppID(), active.getAppKey(), active.getPackageName());
				}
				else if (context.getPackageName() != null && context.getPackageName().equals("cn.dradaria.neopush")) {
					NeoLog.i("PushDebug","connect to neopush");
					connect(context,BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY, "cn.dradaria.neopush");
				} else {
					// The identity lookup is wrapped in addWhiteList and resumeWhiteList, and it
					// runs only when some cached field is null.
					if (mAppId == null || mAppkey == null || mPackageName == null) {
						AppUtil.addWhiteList();
						mAppId = AppUtil.getAppID(context);
						mAppkey = AppUtil.getAppKey(context);
						mPackageName = AppUtil.getAppPackName(context);
						AppUtil.resumeWhiteList();
						NeoLog.i("PushDebug","get appinfo "+mAppId+" "+mPackageName);
					}
					connect(context, mAppId, mAppkey, mPackageName);
				}
			}
			
		} else {
			sendMessage(clientMessage);
			// After sending a ping, the reping check alarm is armed.
			if (clientMessage.getMessageHeader().getMsgType() == MessageHeader.PINGREQ) {
				PingTimer.INSTACE.startRepingCheckAlarm(context.getApplicationContext());
			}
		}
	}
	
	/**
	 * Like sendMessage, except that a disconnected call only reconnects; the ping itself is not
	 * queued.
	 */
	public void sendPingMakePushActive(Context context, ClientMessage clientMessage) {
		if(context==null||clientMessage==null){
			return;
		}
		mContext = context;
		if (!bConnected) {
			Log.i("NubiaPush","send ping by sdk ,but push is not connected, reconnect ");
			if (AppUtil.shouldUseNubiaPush(context)) {
				connect(context, BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY, "cn.dradaria.neopush");
			}else {
				if (context.getPackageName() != null && context.getPackageName().equals("cn.dradaria.neopush")) {
					NeoLog.i("PushDebug","connect to neopush");
					connect(context,BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY, "cn.dradaria.neopush");
				} else {
					if (mAppId == null || mAppkey == null || mPackageName == null) {
						AppUtil.addWhiteList();
						mAppId = AppUtil.getAppID(context);
						mAppkey = AppUtil.getAppKey(context);
						mPackageName = AppUtil.getAppPackName(context);
						AppUtil.resumeWhiteList();
						NeoLog.i("PushDebug","get appinfo "+mAppId+" "+mPackageName);
					}
					connect(context, mAppId, mAppkey, mPackageName);
				}
			}
			
		} else {
			sendMessage(clientMessage);
			if (clientMessage.getMessageHeader().getMsgType() == MessageHeader.PINGREQ) {
				PingTimer.INSTACE.startRepingCheckAlarm(context.getApplicationContext());
			}
		}
	}

	/**
	 * A send that throws NeoPushException is only logged, and the message is not put back on the
	 * queue.
	 */
	private void sendMessage(ClientMessage clientMessage) {
		try {
			NeoLog.i("PushDebug"," sendMessage type=" + clientMessage.getMessageHeader().getMsgType());
			mNeoPushSocket.sendMessage(clientMessage);
			NeoLog.i("PushDebug"," sendMessage end");
		} catch (NeoPushException e) {
			NeoLog.i("PushDebug"," sendMessage exeption");
			e.printStackTrace();
		}
	}

	/**
	 * Sends without checking bConnected and without arming the reping alarm, and it swallows any
	 * exception.
	 */
	public void sendPing(Ping clientMessage) {
		try {
			NeoLog.i("NeoPushSocketManager sendMessage type=" + clientMessage.getMessageHeader().getMsgType());
			mNeoPushSocket.sendMessage(clientMessage);
			NeoLog.i("NeoPushSocketManager sendMessage end");
		} catch (Exception e) {
			NeoLog.i("NeoPushSocketManager sendMessage exeption");
			e.printStackTrace();
		}
	}

	/**
	 * 请求ticket
	 *
	 * @param appId
	 * @param appKey
	 * @param time
	 * @param packageName
	 */
	private void getTicket(String appId, String appKey, long time, String packageName) {
		String data = "appid=" + appId + "&package=" + packageName + "&time=" + time;
		String sign = null;
		try {
			sign = CommonUtils.getHmacSHA1(data, appKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		NeoLog.i("PushDebug", "getTicket  " + data + "        sign=" + sign);
		String deviceId;
		if (!AppUtil.isHasDeviceID(mContext)) {
			deviceId = AppUtil.getDeviceId(mContext);
		} else {
			deviceId = AppUtil.getHasSavedDeviceID(mContext);
		}
		String manu = AppUtil.getDeviceManufature();
		String deviceType = AppUtil.getDeviceModel();
		String imei = AppUtil.getImei(mContext);
		String uiVersion=AppUtil.getUiVersion();
		String versionName="";
		// versionName is filled only in control-app mode; otherwise the request carries an empty
		// string.
		try {
			if (AppUtil.shouldUseNubiaPush(mContext)) {
				versionName=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String deviceInternal=AppUtil.getDeviceInternal();
		NeoLog.i("PushDebug","软件版本号  "+deviceInternal);
		HttpUtils.reqeustTicketPost(time, sign, packageName, deviceId, manu,deviceType,imei,uiVersion,deviceInternal,versionName, mRequestListener);
	}

	/**
	 * ticket请求回调，成功时保存ticket并连接
	 */
	HttpRequestListener mRequestListener = new HttpRequestListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(final String data) {
			singleExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						mTicket = new Ticket(data);

						// The raw response is saved only after it parses as a Ticket, so a bad
						// response is never persisted.
						SDKPrefEditor.saveTicket(mContext, data);
						connectToPushSocketServer();
					} catch (Exception e) {

						e.printStackTrace();
					}

				}
			});

		}

		@Override
		public void onError(int error) {
			NeoLog.i("PushTrace","getTicket error="+error);
		}

	};

	/**
	 * 事件监听
	 */
	private ConnectionHandler callback = new ConnectionHandler() {

		@Override
		public void onOpen() {
			// A successful open resets the can-not-connect and invalid-ticket counters. SetDevice is
			// resent when more than one day (86400000 ms) has passed since LastDeviceTime, when
			// HasSetDevice is false, or when the service was recreated.
			AppUtil.clearCanNotConnect(mContext);
			ticketInvaliadCount = 0;
			firstonopen=true;
			openNum++;
			Log.i("NubiaPush", "connect onOpen ");
			bConnected = true;
			long currentSDKTime = System.currentTimeMillis();
			SharedPreferences mSetDeviceTime = mContext.getSharedPreferences("SetDeviceTime", Context.MODE_PRIVATE);
			long lastDevicesTime = mSetDeviceTime.getLong("LastDeviceTime", 0);
			boolean neverSaveDevice = mSetDeviceTime.getBoolean("HasSetDevice", false);
			// For example, LastDeviceTime 0 always passes the age test, so SetDevice goes out on
			// the first open.
			if (currentSDKTime - lastDevicesTime > 1 * 24 * 60 * 60 * 1000 || !neverSaveDevice||NeoPushService.getIsReCreate()) {
				setDevice();
				NeoLog.i("PushDebug","setDevice");
			}
			// The queued messages are sent before the heartbeat is started; each is taken off the
			// queue as it is sent, so one queued meanwhile is sent too and none is dropped.
			for (ClientMessage message; (message = mUnsendMessages.poll()) != null; ) {
				NeoLog.i("PushDebug","send unSendMessage");
				sendMessage(message);
			}
			boolean isNetworkAvaiable = NetworkUtils.isNetworkAvaiable(mContext);
			int networkType = NetworkUtils.getNetworkType(mContext);
			if (isNetworkAvaiable && networkType != 2 && "BEAT_HEART_BY_TIMER".equals(getCurrentBeatHeartStyle())) {
				notifyReceivePongMsg(true);
			}
		}

		@Override
		public void onClose(int code) {
			// Close codes 2, 3, 5, 6 and 8 add to a persistent can-not-connect count kept by
			// AppUtil, which onOpen clears.
			closeNum++;
			if(code==2||code==3||code==5
					||code==6||code==8){
				AppUtil.addCanNotConnect(mContext);
			}
			
			// Once more than 4 such closes have built up, a fifth one clears the stored ticket,
			// but only while the network is available.
			if(AppUtil.getCanNotConnect(mContext)>4&&(NetworkUtils.isNetworkAvaiable(mContext))){
				NeoLog.i("PushDebug","clear ticket by connect error");
				SDKPrefEditor.clearTicket(mContext);
			}
			// Codes 9 and 10 mean the ticket is invalid. An automatic reconnect is made only for
			// the first two such closes since the last successful open.
			if(code==10||code==9){
				SDKPrefEditor.clearTicket(mContext);
			}
			Log.i("NubiaPush","SocketManager listenning onClose = " + code);
			bConnected = false;

			// ticket 无效，重新获取 ticket
			if (code == 10 || code == 9) {
				ticketInvaliadCount++;
				NeoLog.i("onClose CLOSE_TICKET_INVAILD");

					// With both the stored and in-memory ticket cleared, the reconnect below finds
					// no ticket in connect and calls getTicket.
					mTicket = null;

				if(ticketInvaliadCount<=2){
					NeoLog.i("PushDebug","ticket invalid reconnect");
					SDKPrefEditor.clearTicket(mContext);
					reconnect(mContext);
				}
				
			}
		}

		@Override
		public void onMessage(ServerMessage serverMessage) {
			long currentTime= System.currentTimeMillis();
			long reconnectTime=NeoPushService.getreconnectTime() ;
			long messageTime= currentTime-reconnectTime;
		    NeoLog.i("PushDebug","receve messagetime = "+messageTime);
			NeoLog.i("PushTrace", "onMessage消息类型" + serverMessage.getMessageType() + "   消息长度" + serverMessage.getMessageLength());
			onReceiveNewMsg(serverMessage);
		}

		@Override
		public Context getContext() {
			return mContext;
		}

		@Override
		public void onSendReconnect() {
			sendReconnect();
		}

		@Override
		public void onScreenOffDisConnectByself() {
			if(!AppUtil.isScreenOn(mContext))
			{
				NeoLog.i("PushDebug","disconnect in screenoff");
				disConnect();
			}
		}
	};
	/**
	 * handle server message
	 *
	 * @param serverMessage
	 */
	private void onReceiveNewMsg(ServerMessage serverMessage) {
		if (serverMessage != null) {
			NeoLog.i("NeoPushSocketManager onReceiveNewMsg=" + serverMessage.getMessageType());
			switch (serverMessage.getMessageType()) {
			case MessageHeader.PINGRESP:
				Log.i("NubiaPush", "receive ping response");
				boolean isNetworkAvaiable = NetworkUtils.isNetworkAvaiable(mContext);
				int networkType = NetworkUtils.getNetworkType(mContext);
				if (isNetworkAvaiable && networkType != 2 && "BEAT_HEART_BY_TIMER".equals(getCurrentBeatHeartStyle())) {
					notifyReceivePongMsg(false);
				}
				break;

			case MessageHeader.PUBLISH:
				try {
					NeoLog.i("PushDebug", "receive publish");
					PublishMsg.Publish message = (PublishMsg.Publish) serverMessage;

					PublishMessageHandler.handlePublishMessage(mContext, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MessageHeader.SETDEVICEACK:
				NeoLog.i("PushDebug", "receive SETDEVICEACK return_code=" + ((SettingMsg.SetDeviceAck) serverMessage).getReturnCode());
				CommandMessageHandler.onSetDeviceAck(mContext, (SettingMsg.SetDeviceAck) serverMessage);
				break;
			case MessageHeader.REGACK:
				RegisterMsg.RegAck regAck = (RegisterMsg.RegAck) serverMessage;
				NeoLog.i("PushDebug","receive REGACK return_code=" + regAck.getReturnCode());
				CommandMessageHandler.onRegisterAck(mContext, regAck);
				sendActive(regAck.getPackageName());
				break;

			case MessageHeader.ACTIVEACK:
				// active 返回错误码时，用保存的注册信息重新注册
				try {
					ActiveAck ackActive = (ActiveAck) serverMessage;
					int return_code = ackActive.getReturnCode();
					String activePackName = ackActive.getPackageName();
					HashMap<String, Object> maps = NeoPushService.getSaveConfig();
					// A missing version counts as 0, so the ack is passed on without a re-register.
					Object savedVersion = maps == null ? null : maps.get(activePackName + "_SDK_Version");
					int sdk_version = savedVersion == null ? 0 : (Integer) savedVersion;
					NeoLog.i("PushDebug","get sdk version="+sdk_version);
					if ((return_code == 8) || (return_code == 9) 
							|| (return_code == 10)) {
						// For example, a return code of 9 with a saved version of 157 and
						// activeFailCount of 0 re-registers, while a saved version of 150 passes
						// the ack on unchanged.
						if (activeFailCount < 3&&sdk_version>=157) {
							NeoLog.i("PushDebug","receive active error");
							activeFailCount++;
							if (maps != null && !maps.isEmpty()) {
								String regId = (String) maps.get(activePackName);
								String aliasName = (String) maps.get(activePackName + "_alias");
								String topics = (String) maps.get(activePackName + "_topics");
								String appId = (String) maps.get(activePackName + "_appid");
								String appKey = (String) maps.get(activePackName + "_appkey");

								if (regId != null && !regId.equals("") && appId != null && !appId.equals("") && appKey != null && !appKey.equals("")) {
									NeoLog.i("PushDebug","active fail rereg regid= "+regId+"   "+appId);
									// The re-register is sent as a command intent to the push
									// service, carrying the saved id, alias, topics and SDK
									// version under the package key.
									Intent i = new Intent("cn.dradaria.neopush.SEND_COMMAND");
									i.setComponent(AppUtil.getPushServiceComponentName(mContext.getApplicationContext()));
									Bundle bb = new Bundle();
									bb.putString("command", "register_app");
									bb.putString("appId", appId);
									bb.putString("appKey", appKey);
									bb.putString("package_name", activePackName);
									bb.putString("reg_id", regId);
									bb.putString("alias", aliasName);
									bb.putInt(activePackName, sdk_version);
									bb.putString("topics", topics);
									i.putExtras(bb);
									mContext.startService(i);
									// The re-register stands in for the ack; with incomplete saved
									// registration data the ack is passed on below.
									break;
								}

							}
						}
					}
					NeoLog.i("PushDebug","receive ACTIVEACK return_code=" + ackActive.getReturnCode());
					CommandMessageHandler.onActiveAck(mContext, ackActive);
					break;
					
				} catch (Exception e) {
					break;
				}
			case MessageHeader.UNREGACK:
				NeoLog.i("PushDebug","receive unREGACK");
				CommandMessageHandler.onUnRegisterAck(mContext, (RegisterMsg.UnRegAck) serverMessage);
				break;
			case MessageHeader.GETSUBACK:
				NeoLog.i("PushDebug","receive GETSUBACK");
				CommandMessageHandler.onGetTopicsAck(mContext, (SubScribeMsg.GetSubAck) serverMessage);
				break;
			case MessageHeader.SUBACK:
				NeoLog.i("PushDebug","receive SubScribeMsg return_code=" + ((SubScribeMsg.SubAck) serverMessage).getReturnCode());
				CommandMessageHandler.onSetTopicAck(mContext, (SubScribeMsg.SubAck) serverMessage);
				break;
			case MessageHeader.UNSUBACK:
				NeoLog.i("PushDebug","receive UNSUBACK");
				CommandMessageHandler.onUnsetTopicAck(mContext, (SubScribeMsg.UnSubAck) serverMessage);
				break;
			case MessageHeader.SETALIASACK:
				NeoLog.i("PushDebug","receive SetAliasAck return_code=" + ((SettingMsg.SetAliasAck) serverMessage).getReturnCode());
				CommandMessageHandler.onSetAliasAck(mContext, (SettingMsg.SetAliasAck) serverMessage);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Nothing is sent unless both the package name and mCurrentRegId are non-empty.
	 */
	private void sendActive(String packageName) {
		NeoLog.i("NeoPushSocketManager sendActive");
		NeoLog.i("NeoPushSocketManager packageName=" + packageName);
		NeoLog.i("NeoPushSocketManager mCurrentRegId=" + mCurrentRegId);
		if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(mCurrentRegId)) {
			Active active = new Active(packageName, mCurrentRegId);
			sendMessage(active);
		}
	}

	private void setDevice() {
		NeoLog.i("NeoPushSocketManager setDevice");
		List<String> allImeis=AppUtil.getAllImei(mContext);
		// With no IMEIs reported, the list falls back to the single IMEI from getImei.
		if(allImeis.size()==0) {
			allImeis.add(AppUtil.getImei(mContext));
		}
		SettingMsg.SetDevice deviceMessage =new SettingMsg.SetDevice(AppUtil.getUiVersion(), AppUtil.getNubiaId(mContext), AppUtil.getDeviceManufature(), 
				     AppUtil.getDeviceModel(), allImeis, AppUtil.getMEID(mContext), AppUtil.getDeviceInternal());
		sendMessage(deviceMessage);
	}

	/**
	 * A ticket with a non-zero code, no URI list, or mUriIndex past its end stops the attempt and
	 * clears the stored ticket. For example, an empty URI list gives 0 >= 0, so no connect is
	 * made.
	 */
	private void connectToPushSocketServer() {
		NeoLog.i("PushDebug"," socketManager  connectToPushSocketServer");
		if (mTicket.getCode() != 0 || mTicket.getUris() == null || mUriIndex >= mTicket.getUris().size()) {
			NeoLog.i("PushDebug","ticket get fail  return "+mTicket.getCode()+" "+mUriIndex);
			SDKPrefEditor.clearTicket(mContext);
			return;
		}

		try {
			NeoLog.i("PushDebug","begin socketconnection connect");
			// createConnect runs before the socket connects, so the ticket, context and device
			// data must be ready at this point.
			mNeoPushSocket.connect(mAppId, mAppkey, (PushUri) mTicket.getUris().get(mUriIndex), createConnect(), callback, mOptions);
		} catch (NeoPushException e) {
			NeoLog.e("PushError", "NeoPushException e " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * True from onOpen until disConnect or onClose sets it false.
	 */
	public boolean isConnect() {
		return bConnected;
	}
	/**
	 * Returns true off the special ROM without checking the screen, and false before any context
	 * has been set.
	 */
	public boolean isScreenOn() {
		if (mContext != null) {
			if (!AppUtil.isNubiaRom(mContext)) {
				return true;
			}
			return AppUtil.isScreenOn(mContext);
		}
		return false;
	}

	/**
	 * heart beat 接收广播
	 * @param isOnOpen 
	 */
	private void notifyReceivePongMsg(boolean isOnOpen) {
		if ("BEAT_HEART_BY_TIMER".equals(currentBeatHeartStyle)) {
			Intent i = new Intent("BEAT_HEART_NORMAL");
			i.setComponent(AppUtil.getPushServiceComponentName(mContext.getApplicationContext()));
			i.putExtra("is_on_open", isOnOpen);
			mContext.startService(i);
		}
	}

	/**
	 * Overwrites the field from the screen state on every call, so a style set with
	 * setCurrentBeatHeartStyle holds only until the next call here.
	 */
	public String getCurrentBeatHeartStyle() {
		if (AppUtil.isScreenOn(mContext)) {
			currentBeatHeartStyle = "BEAT_HEART_BY_TIMER";
		} else {
			currentBeatHeartStyle = "BEAT_HEART_BY_ALARM";
		}
		return currentBeatHeartStyle;
	}

	/**
	 * Any string other than the two known styles is ignored.
	 */
	public void setCurrentBeatHeartStyle(String style) {
		if ("BEAT_HEART_BY_ALARM".equals(style) || "BEAT_HEART_BY_TIMER".equals(style)) {
			this.currentBeatHeartStyle = style;
		}
	}

	/**
	 * Replaces only the in-memory ticket; preferences keep the old stored ticket.
	 */
	public void changeTicket(Ticket ticket) {
		this.mTicket = ticket;
	}

	/**
	 * Reads the field without recomputing it, so it uses the style from the last
	 * getCurrentBeatHeartStyle call or setter.
	 */
	public void sendReconnect() {

		if ("BEAT_HEART_BY_TIMER".equals(currentBeatHeartStyle)) {
			Intent i = new Intent("BEAT_HEART_RECONNECT");
			i.setComponent(AppUtil.getPushServiceComponentName(mContext.getApplicationContext()));
			mContext.startService(i);
		}
	}

	public void clearTicket(Context context) {
		mTicket=null;
		SDKPrefEditor.clearTicket(context);
	}
	
	/**
	 * Written with MODE_MULTI_PROCESS, and commit writes synchronously before returning.
	 */
	private static void saveAppInfo(Context context, String appId,String appKey,String pkgName) {
		SharedPreferences mPref=context.getSharedPreferences("save_ticket_info", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor= mPref.edit();
		editor.putString("client_appid", appId);
		editor.putString("client_appkey", appKey);
		editor.putString("client_packname", pkgName);
		editor.commit();
	}

}
