/*
 * Keeps a push socket alive with a self-adjusting heartbeat, reacts to screen, connectivity and
 * package broadcasts, and passes commands and notification clicks between client apps and
 * NeoPushSocketManager. Most control arrives as intents to onStartCommand, where the action string
 * picks a branch, and many branches call back into this same service through startService with
 * another action. PingTask on the Timer thread shares heartbeat state with the main-looper
 * handlers pongHandler, pingTimeoutHandler and reconnectRetryHandler, while the interval values
 * live in the BeatHeartConfig singleton. Slower work goes through sendMessageToHandler into a
 * single-thread executor, so those tasks run one at a time in the order they were queued.
 * Broadcasts are debounced on a HandlerThread before they reach that executor.
 */
package cn.dradaria.neopush.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.neopush.PackageChangeReceiver;
import cn.dradaria.neopush.PushApplication;
import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.commons.NetworkUtils;
import cn.dradaria.neopush.commons.PublishMessageHandler;
import cn.dradaria.neopush.configuration.Configuration;
import cn.dradaria.neopush.database.MessageDbHelper;
import cn.dradaria.neopush.protocol.model.BeatHeartConfig;
import cn.dradaria.neopush.protocol.model.ClientMessage;
import cn.dradaria.neopush.protocol.model.message.Active;
import cn.dradaria.neopush.protocol.model.message.Click;
import cn.dradaria.neopush.protocol.model.message.MessageContent;
import cn.dradaria.neopush.protocol.model.message.Ping;
import cn.dradaria.neopush.protocol.model.message.RegisterMsg;
import cn.dradaria.neopush.protocol.model.message.SettingMsg;
import cn.dradaria.neopush.protocol.model.message.SubScribeMsg;
import cn.dradaria.neopush.receiver.NetWorkStatusReceiver;
import cn.dradaria.neopush.receiver.PackageStatusReceiver;
import cn.dradaria.neopush.receiver.PhoneScreenStatusReceiver;
import cn.dradaria.neopush.sdk.NeoPushMessage;
import cn.dradaria.neopush.sdk.SDKPrefEditor;
import cn.dradaria.neopush.service.aidl.INBPushService;
import cn.dradaria.neopush.service.aidl.IPushMessageHandler;
import cn.dradaria.neopush.timers.PingTimer;
import cn.dradaria.neopush.timers.RepingTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A long-lived Service. onCreate must create the executor before anything is queued, and onDestroy
 * tears down receivers, timers, handlers and the executor in that order. The handlers declared as
 * fields are built with the no-argument Handler constructor, so they bind to the looper of the
 * thread that constructs the service.
 */
public class NeoPushService extends Service {

    /**
     * These codes share one numbering space but go to two consumers. doSingleTask switches on
     * SaveReginfo through Package_Replace, Ping_Timer, REPING_CHECK_TIMER, SHOULD_QUERY_DATA,
     * CHECK_UPGRADE and SEND_PING. broadcastEventHandler switches on CONNECT_CHANGE,
     * PACKAGE_ADD_EVENT and PACKAGE_REPLACED_EVENT. A new code must not collide with any value
     * already listed.
     */
    public static final int PostDelayReconnect = 5;
    public static final int SaveReginfo = 1;
    public static final int SaveActiveinfo = 2;
    public static final int SaveSetDeviceinfo = 3;
    public static final int ReceiveBroadCast = 4;

    public static final int  Ping_Timer = 8;
    public static final int  REPING_CHECK_TIMER = 9;
    public static final int  STOP_PING_SERVICE = 11;
    public static final int  CONNECT_CHANGE = 12;
    public static final int  Package_Add = 6;
    public static final int  PACKAGE_ADD_EVENT = 13;

    public static final int  Package_Replace = 7;
    public static final int  PACKAGE_REPLACED_EVENT = 14;
    public static final int  SHOULD_QUERY_DATA = 10;
    public static final int CHECK_UPGRADE= 15;
    public static final int SEND_PING = 16;


    /**
     * A static, process-wide mirror of the registration data that generateClientMessage writes to
     * the "reg_apps" preferences, under the same keys: packageName, packageName+"_alias",
     * "_topics", "_appid", "_appkey" and "_SDK_Version". It is filled on the calling thread before
     * the matching preference commit runs on the executor, so getSaveConfig returns the values
     * even while that commit is still queued.
     */
    public static final HashMap<String,Object> SaveConfigMap = new HashMap<>();

    String action;
    /**
     * Time of the last trackActive call. The "active" command uses it to report at most one active
     * event per 400 ms.
     */
    long lastTrackActivetime = 0;
    /**
     * The ConnectivityManager network type that last triggered a reconnect, or -1 after a
     * disconnect or a slow mobile subtype. A connectivity change to the same non-Wi-Fi type while
     * the socket is connected therefore does not reconnect again.
     */
    long lastNetWorkType = -1;
    /**
     * Debounce delay in milliseconds. A burst of connectivity broadcasts collapses into one
     * CONNECT_CHANGE, posted this long after the last broadcast.
     */
    long NetWorkTChange_Dis_Time = 1200;
    /**
     * Holds the exact objects used as msg.obj for pending package messages.
     * Handler.removeMessages(what, obj) matches obj by reference, so a later broadcast for the
     * same package must reuse the stored instance to cancel the earlier pending message.
     */
    private List<Object> msgObjList = new ArrayList<>();
    /**
     * Debounce delay in milliseconds for package added or replaced events before they reach
     * doSingleTask.
     */
    long PackageChange_Dis_Time = 1500;
    Handler broadcastEventHandler;
    boolean isScreenOn = true;
    /**
     * Registering for CONNECTIVITY_ACTION delivers the current sticky state at once. Setting this
     * flag just before each registration makes dealPackageChangeAndNetChange drop that first
     * delivery.
     */
    boolean firstTimeRegisterNetWork = false;
    /**
     * Forces the next time-tick pass to query the message database. It starts true,
     * SHOULD_QUERY_DATA sets it again, and it is cleared after a query runs.
     */
    boolean shouldQueryDatabase = true;
    /**
     * Set to 0 by SHOULD_QUERY_DATA and to 1 after one deferred tick. This lets a requested
     * database query wait exactly one tick before running.
     */
    int querytime = 0;
    /**
     * Counts consecutive deferred ticks. The deferral branch is taken only while this is below 4,
     * and the counter returns to 0 whenever a query runs.
     */
    long waitquery = 0;
    /**
     * Time of the bindService call in the sdkVersion -1 delivery path. The connection callback
     * uses it only to log how long the bind took.
     */
    long mbindtime = 0;

    /**
     * Per message id, how many times this service instance has shown that message through the
     * time-tick replay. The count caps replays at three unless the query is forced.
     */
    HashMap<Long,Integer>notifyids= new HashMap<>();

    /**
     * A static flag exposed only through getIsReCreate and setIsReCreate; nothing in this class
     * reads it.
     */
    private static boolean isreCreate = true;

    /**
     * Static cache of {"showtime","overtime"} pairs, in seconds since the epoch, rebuilt from each
     * database query. Each time tick scans it to see whether a message is due without touching the
     * database.
     */
    private static List<HashMap> msgShowTimeList = new ArrayList<>();
    /**
     * Set on each onCreate. The connectivity branch of doReceive ignores reconnects within 2000 ms
     * of this time.
     */
    static long oncreateTime = 0;
    /**
     * Records when the last RECONNECT action arrived; read through getreconnectTime.
     */
    static  long reconnectTime = 0;

    /**
     * Stays null until onCreate runs, and sendMessageToHandler drops work while it is null. After
     * onDestroy shuts it down, new submissions are rejected and only logged.
     */
    ExecutorService singleTaskExecutorService ;



    /**
     * Does the setup in a fixed order. It installs the crash handler, creates the executor before
     * CHECK_UPGRADE is queued, registers receivers on a background thread, disables
     * PackageChangeReceiver in the fixed package and starts the one-minute tick.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The process-killing crash handler is installed only when all of these hold: a package
        // other than cn.dradaria.neopush, a process other than the package's main one (see
        // shouldSetUncatchHandler), and a non-debug build.
        if (getPackageName()!=null&&!(getPackageName().equals("cn.dradaria.neopush"))&&shouldSetUncatchHandler()&&!BuildConfig.isDebug()) {
            NeoLog.i("push_debug","ShouldSetUncatchHandler");
            setUncaughtExceptionHandler();
        }

        // Must come before the sendMessageToHandler call below, because that method silently drops
        // work while the executor is null.
        singleTaskExecutorService= Executors.newSingleThreadExecutor();
        if (BuildConfig.isDebug()) {
            NeoLog.i("neopush_version", "NeoPushService onCreate packageName =" + getPackageName()+" test 162 ");
        }else {
            Log.i("neopush_version", "NeoPushService onCreate packageName =" + getPackageName()+" release 162 ");
        }

        // Only in the fixed package: queues CHECK_UPGRADE, which only logs on the executor, and
        // loads the local Configuration from the application context.
        if (("cn.dradaria.neopush".equals(getPackageName()))){

            sendMessageToHandler(CHECK_UPGRADE,null);
            Configuration.getInstance().initLocalConfiguration(getApplicationContext());
        }
        oncreateTime = System.currentTimeMillis();
        NeoLog.i("push_debug","registerReceiver phoneScreenStatusReceiver");


        // Receiver setup runs on its own thread. Receivers are registered when the service runs in
        // the fixed package or when the negated AppUtil check holds; otherwise all three are
        // unregistered, and the IllegalArgumentException for one that was never registered is
        // ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (("cn.dradaria.neopush".equals(getPackageName()) || (((!AppUtil.shouldUseNubiaPush(getApplicationContext()))))))
                    {
                        IntentFilter screenStatusIF = new IntentFilter();
                        screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
                        screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
                        screenStatusIF.addAction(Intent.ACTION_USER_PRESENT);
                        registerReceiver(phoneScreenStatusReceiver, screenStatusIF);
                        try {
                            if (handlerThread != null && handlerThread.isAlive()) {
                                handlerThread.quit();
                            }
                        } catch (Exception e) {

                        }
                        // handlerThread's looper backs both broadcastEventHandler and
                        // dealBroadCastHandler. Receiver callbacks and their debounced follow-up
                        // events therefore run one after another on this single thread.
                        handlerThread.start();
                        // The debounced events land here and are forwarded to the executor.
                        // Package events also drop their object from msgObjList, so a later
                        // broadcast for the same package posts a fresh message instead of
                        // cancelling this finished one.
                        broadcastEventHandler = new Handler(handlerThread.getLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                switch (msg.what) {
                                    case CONNECT_CHANGE:
                                        sendMessageToHandler(ReceiveBroadCast, ConnectivityManager.CONNECTIVITY_ACTION);
                                        break;
                                    case PACKAGE_ADD_EVENT:
                                        try {
                                            // Turns the stored object into its text. doSingleTask
                                            // then expects a "scheme:package" form and takes the
                                            // part after the first colon.
                                            String pkginfo = msg.obj + "";
                                            sendMessageToHandler(Package_Add, pkginfo);
                                            msgObjList.remove(msg.obj);
                                        } catch (Exception e) {
                                        }
                                        break;

                                    case PACKAGE_REPLACED_EVENT:
                                        try {
                                            String pkginfo = msg.obj + "";
                                            sendMessageToHandler(Package_Replace, pkginfo);
                                            msgObjList.remove(msg.obj);
                                        } catch (Exception e) {
                                        }
                                        break;

                                }
                            }
                        };

                        // Passed as the scheduler to registerReceiver. The receivers' onReceive
                        // then runs on handlerThread instead of the main thread, which keeps
                        // msgObjList and the broadcastEventHandler queue on one thread.
                        dealBroadCastHandler = new Handler(handlerThread.getLooper());

                        // The network and package receivers both hand their intents to
                        // dealPackageChangeAndNetChange, which debounces them. Any exception is
                        // logged so it does not propagate into the receiver.
                        netWorkStatusReceiver.registedoReceiveListener(new NetWorkStatusReceiver.doReceveListener() {
                            @Override
                            public void todoReceive(Intent intent) {
                                try {
                                    dealPackageChangeAndNetChange(getApplicationContext(), intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Set immediately before registration so that the first connectivity
                        // delivery, the current state, is discarded.
                        firstTimeRegisterNetWork = true;
                        IntentFilter netWorkFilter = new IntentFilter();
                        netWorkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        registerReceiver(netWorkStatusReceiver, netWorkFilter, null, dealBroadCastHandler);


                        packageStatusReceiver.registedoReceiveListener(new PackageStatusReceiver.doReceveListener() {
                            @Override
                            public void todoReceive(Intent intent) {
                                try {
                                    dealPackageChangeAndNetChange(getApplicationContext(), intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        IntentFilter packageFilter = new IntentFilter();
                        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                        // Package broadcasts carry a package: URI as data. Without this scheme the
                        // filter would not match ACTION_PACKAGE_ADDED or ACTION_PACKAGE_REPLACED.
                        packageFilter.addDataScheme("package");
                        registerReceiver(packageStatusReceiver, packageFilter, null, dealBroadCastHandler);
                    }else {
                        // Here the service does not handle broadcasts itself. Each unregister is
                        // guarded on its own, so a receiver that was never registered does not
                        // stop the others from being removed.
                        try {
                            unregisterReceiver(phoneScreenStatusReceiver);
                        } catch (IllegalArgumentException e) {

                        } catch (Exception e) {
                        }
                        try {
                            unregisterReceiver(netWorkStatusReceiver);
                        } catch (IllegalArgumentException e) {

                        } catch (Exception e) {
                        }
                        try {
                            unregisterReceiver(packageStatusReceiver);
                        } catch (IllegalArgumentException e) {

                        } catch (Exception e) {

                        }

                    }
                }catch (IllegalArgumentException e){

                }catch (Exception e){

                }
            }
        }).start();

        // Disables the manifest PackageChangeReceiver component in the fixed package.
        // DONT_KILL_APP keeps the running process alive while the component state changes, and
        // failures are ignored in setCompnentDisabled.
        if ("cn.dradaria.neopush".equals(getPackageName())) {
            setCompnentDisabled(getApplicationContext(), new ComponentName("cn.dradaria.neopush", PackageChangeReceiver.class.getName()));
        }

        // Starts the synthetic minute tick: first run after 60 s, then every 60 s, each run
        // queuing ReceiveBroadCast with ACTION_TIME_TICK.
        initTimeTickTask();

    }

    /**
     * Skips a null context and ignores any PackageManager failure, such as a missing component or
     * a permission error.
     */
    private void setCompnentDisabled(Context context,ComponentName componentName){
        if (context!=null){
            try {
                context.getPackageManager().setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }catch (Exception e){

            }
        }
    }

    /**
     * The single pending heartbeat task. Every scheduling site cancels the previous task before
     * creating a new one, so at most one ping is waiting on the timer.
     */
    PingTask pingTask;
    /**
     * Created with the service instance and started in the onCreate background thread. onDestroy
     * quits it.
     */
    HandlerThread handlerThread = new HandlerThread("DealBroadCastThread");
    Handler dealBroadCastHandler;

    /**
     * Armed for 5 s by the "send_ping" action while the socket is connected. If BEAT_HEART_NORMAL,
     * RECONNECT or user-present does not cancel it first, it clears haveSendNetActiveMessage and
     * requests a reconnect from a background thread.
     */
    Handler sdkPingTimeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            haveSendNetActiveMessage = false;
            Log.i("NubiaPush","ping by sdk fail begin reconnect");
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Context context = getApplicationContext();
                    boolean isNetworkAvaiable = NetworkUtils.isNetworkAvaiable(context);
                    int networkType = NetworkUtils.getNetworkType(context);
                    // Reconnects only when a network is available and NetworkUtils reports a type
                    // other than 2.
                    if (isNetworkAvaiable && networkType != 2)
                    {
                        try {
                            // The condition reduces to "fixed package, or the AppUtil check is
                            // false", and the screen must also be on. The same guard appears in
                            // userPresentHandler and doReceive.
                            if ((("cn.dradaria.neopush".equals(context.getPackageName())) || (
                                    ((!AppUtil.shouldUseNubiaPush(context)) && (!"cn.dradaria.neopush".equals(context.getPackageName())))
                            )) && AppUtil.isScreenOn(context)){
                                reconnect(context);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        }
    };

    /**
     * Posted 5 s after ACTION_USER_PRESENT; a screen-off or a newer user-present replaces it. When
     * it fires, it cancels any pending SDK ping timeout and requests a reconnect under the same
     * network and screen conditions as sdkPingTimeoutHandler.
     */
    Handler userPresentHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (sdkPingTimeoutHandler!=null){
                sdkPingTimeoutHandler.removeCallbacksAndMessages(null);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Context context = getApplicationContext();
                    boolean isNetworkAvaiable = NetworkUtils.isNetworkAvaiable(context);
                    int networkType = NetworkUtils.getNetworkType(context);
                    if (isNetworkAvaiable && networkType != 2)
                    {
                        try {
                            if ((("cn.dradaria.neopush".equals(context.getPackageName())) || (
                                    ((!AppUtil.shouldUseNubiaPush(context)) && (!"cn.dradaria.neopush".equals(context.getPackageName())))
                            )) && AppUtil.isScreenOn(context)){
                                reconnect(context);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        }
    };


    /**
     * Fires 8 s after each heartbeat-timeout reconnect unless a pong or BEAT_HEART_NORMAL removes
     * it first. It marks the link down and schedules a ping after the backoff for the current
     * attempt count.
     */
    Handler reconnectRetryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isconnect = false;
            if (pingTask != null) {
                pingTask.cancel();
            }
            pingTask = new PingTask();
            if (timer==null) {
                timer = new Timer();
            }
            try {
                // By the time this runs, pingTimeoutHandler has already incremented reConnecttime.
                // After the first timeout the count is 1, so the ping waits 3 minutes; after the
                // third it is 3, so it waits 5 minutes.
                timer.schedule(pingTask, getReconnectTime(reConnecttime));
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted 8 s after each ping that PingTask sends. A first timeout while connected only
     * schedules a confirmation ping after getSureMsgTime. If that confirmation also times out, or
     * the link was not marked connected, it counts as a real timeout: the interval may shrink and
     * a reconnect starts.
     */
    Handler pingTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // haveSendSureMsg makes the confirmation a one-shot. The next timeout takes the else
            // branch unless a pong resets the flag in between.
            if (!haveSendSureMsg && isconnect) {

                NeoLog.i("push_debug", BeatHeartConfig.getInstance().getSureMsgTime() + "后发送验证包！");

                if (pingTask!=null) {
                    pingTask.cancel();
                }
                pingTask = new PingTask();
                if (timer==null) {
                    timer = new Timer();
                }
                try {
                    timer.schedule(pingTask, BeatHeartConfig.getInstance().getSureMsgTime());
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
                haveSendSureMsg = true;

            } else {
                // A real timeout. It clears the pending retry and SDK-timeout messages and the
                // outstanding-ping flag before the interval is adjusted.
                haveSendSureMsg = false;
                reconnectRetryHandler.removeCallbacksAndMessages(null);
                sdkPingTimeoutHandler.removeCallbacksAndMessages(null);
                haveSendMessage = false;
                // The interval is adjusted on the first timeout of a run (reConnecttime 0). It is
                // also adjusted on the third (reConnecttime 2), but only if the first did not
                // already adjust it.
                if (reConnecttime == 0) {
                        hasadjust = false;
                    // isLastNetConnect stays true only while no connectivity broadcast has arrived
                    // since the last pong, because doReceive sets it to false on every network
                    // change.
                    if (BeatHeartConfig.getInstance().isLastNetConnect()) {

                        BeatHeartConfig.getInstance().setLastTimeout(true);
                        // Above the default interval the ping gap shrinks by getTimeReduceDis; at
                        // or below it the gap resets to the default. For example, with current
                        // 300000, default 240000 and reduce step 30000, one timeout leaves 270000.
                        if (BeatHeartConfig.getInstance().getCurrentTime() > BeatHeartConfig.getInstance().getTimeDeafault()) {
                            // haveAcktime is set when a pong followed an earlier timeout or the
                            // interval reached its maximum. In that case the gap shrinks only if
                            // the previous timeout happened less than getTimeOutMax ago, and the
                            // time of this timeout is recorded.
                            if (haveAcktime) {
                                long currt = System.currentTimeMillis();
                                if (currt - lastTimeOutTime < BeatHeartConfig.getInstance().getTimeOutMax()) {
                                    hasadjust = true;
                                    BeatHeartConfig.getInstance().setCurrentTime(BeatHeartConfig.getInstance().getCurrentTime() - BeatHeartConfig.getInstance().getTimeReduceDis());
                                    NeoLog.i("push_debug", "上次超时距离本次超时小于1小时，调整时间为" + BeatHeartConfig.getInstance().getCurrentTime());
                                } else {
                                    NeoLog.i("push_debug", "上次超时距离本次超时大于1小时，不调整时间");
                                }
                                lastTimeOutTime = currt;
                            } else {
                                // With no acknowledged interval, the gap shrinks unconditionally
                                // and the timeout-spacing clock restarts.
                                lastTimeOutTime = 0;
                                BeatHeartConfig.getInstance().setCurrentTime(BeatHeartConfig.getInstance().getCurrentTime() - BeatHeartConfig.getInstance().getTimeReduceDis());
                                hasadjust = true;
                            }
                        } else {
                            // The interval is already at or below the default, so it is pinned to
                            // the default and all adjustment flags are cleared.
                            BeatHeartConfig.getInstance().setCurrentTime(BeatHeartConfig.getInstance().getTimeDeafault());
                            BeatHeartConfig.getInstance().setLastTimeout(false);
                            lastTimeOutTime = 0;
                            haveAcktime = false;
                            hasadjust = true;
                        }
                        NeoLog.i("push_debug", "超时了,网络正常情况下超时！下次时间  " + BeatHeartConfig.getInstance().getCurrentTime());
                    } else {
                        // The network changed since the last pong, so this timeout resets the
                        // interval to the default instead of shrinking it.
                        BeatHeartConfig.getInstance().setLastNetConnect(true);
                        BeatHeartConfig.getInstance().setLastTimeout(false);
                        BeatHeartConfig.getInstance().setCurrentTime(BeatHeartConfig.getInstance().getTimeDeafault());
                        haveAcktime = false;
                        hasadjust = true;
                        lastTimeOutTime = 0;
                        NeoLog.i("push_debug", "上次网络断了，这次又超时回到初始时间  " + BeatHeartConfig.getInstance().getCurrentTime());
                    }
                }else if(reConnecttime == 2&&!hasadjust){
                    BeatHeartConfig.getInstance().setCurrentTime(BeatHeartConfig.getInstance().getCurrentTime() - BeatHeartConfig.getInstance().getTimeReduceDis());
                    NeoLog.i("push_debug", "重连超过两次，调整时间为" + BeatHeartConfig.getInstance().getCurrentTime());
                }


                // The socket reconnect runs on a new thread so that socket work stays off the main
                // looper these handlers use.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("NubiaPush", "ping by push time out,reconnect");
                        NeoPushSocketManager.INSTANCE.reconnect(getApplicationContext());
                    }
                }).start();
                // Arms the backoff step. If no pong or BEAT_HEART_NORMAL cancels it within 8 s,
                // reconnectRetryHandler schedules a ping after getReconnectTime.
                reconnectRetryHandler.sendMessageDelayed(reconnectRetryHandler.obtainMessage(), 8000);
                NeoLog.i("push_debug", "重连次数" + reConnecttime);
                // Counts consecutive real timeouts. pongHandler, BEAT_HEART_NORMAL and the stop
                // actions set it back to 0.
                reConnecttime++;
            }


        }
    };

    /**
     * The fields below are heartbeat state shared by PingTask on the Timer thread and the handlers
     * on the main looper. lastTimeOutTime, haveAcktime and hasadjust steer the interval changes in
     * pingTimeoutHandler.
     */
    long lastTimeOutTime = 0;
    boolean haveAcktime = false;
    boolean haveSendSureMsg = false;
    int reConnecttime = 0;
    /**
     * True from the moment PingTask sends a ping until a pong or a real timeout. BEAT_HEART_NORMAL
     * and BEAT_HEART_RECONNECT use it to decide whether the event counts as the reply.
     */
    boolean haveSendMessage = false;
    /**
     * True while a ping requested through the "send_ping" action is waiting for a reply.
     * BEAT_HEART_NORMAL cancels the SDK timeout only in that state.
     */
    boolean haveSendNetActiveMessage = false;
    boolean hasadjust = false;
    /**
     * Set by pongHandler and cleared by reconnectRetryHandler and BEAT_HEART_STOP.
     * pingTimeoutHandler sends a confirmation ping only while it is true.
     */
    boolean isconnect = false;
    /**
     * Handles a heartbeat reply. It resets the timeout counters, cancels the timeout and retry
     * messages, may grow the interval, and schedules the next ping after
     * BeatHeartConfig.getCurrentTime().
     */
    Handler pongHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isconnect = true;
            haveSendSureMsg = false;
            reConnecttime = 0;
            haveSendMessage = false;
            pingTimeoutHandler.removeCallbacksAndMessages(null);
            reconnectRetryHandler.removeCallbacksAndMessages(null);
            if (BeatHeartConfig.getInstance().isLastNetConnect()) {
                // A pong right after a timeout, with no network change since, keeps the interval
                // and sets haveAcktime. A later timeout then shrinks the interval only if it comes
                // soon after the previous one.
                if (BeatHeartConfig.getInstance().isLastTimeout()) {

                    haveAcktime = true;
                    NeoLog.i("push_debug", "上次超时了，现在连接正常下次时间不变  " + BeatHeartConfig.getInstance().getCurrentTime());
                    if (pingTask != null) {
                        pingTask.cancel();
                    }
                    if (timer==null) {
                        timer = new Timer();
                    }
                    pingTask = new PingTask();
                    try {
                        timer.schedule(pingTask, BeatHeartConfig.getInstance().getCurrentTime());
                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                } else {
                    // Normal pong: the interval grows by getTimeAddDis only while a full step
                    // still fits under the maximum. With max 600000, current 580000 and step
                    // 30000, the remaining 20000 is too small, so the interval stays and
                    // haveAcktime becomes true.
                    BeatHeartConfig.getInstance().setLastNetConnect(true);
                    BeatHeartConfig.getInstance().setLastTimeout(false);
                    if (BeatHeartConfig.getInstance().getmaxTime() - BeatHeartConfig.getInstance().getCurrentTime() >= BeatHeartConfig.getInstance().getTimeAddDis()) {
                        BeatHeartConfig.getInstance().setCurrentTime(BeatHeartConfig.getInstance().getCurrentTime() + BeatHeartConfig.getInstance().getTimeAddDis());
                        haveAcktime = false;
                        lastTimeOutTime = 0;
                    } else {
                        haveAcktime = true;
                    }
                    NeoLog.i("push_debug", "上次没超时了，现在连接正常下次时间  " + BeatHeartConfig.getInstance().getCurrentTime());
                    if (pingTask != null) {
                        pingTask.cancel();
                    }
                    pingTask = new PingTask();
                    if (timer==null) {
                        timer = new Timer();
                    }
                    try {
                        timer.schedule(pingTask, BeatHeartConfig.getInstance().getCurrentTime());
                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }

                }
            } else {
                // First pong after a network change. It takes the same growth rule as a normal
                // pong and marks the network as stable again.
                BeatHeartConfig.getInstance().setLastNetConnect(true);
                BeatHeartConfig.getInstance().setLastTimeout(false);
                if (BeatHeartConfig.getInstance().getmaxTime() - BeatHeartConfig.getInstance().getCurrentTime() >= BeatHeartConfig.getInstance().getTimeAddDis()) {
                    BeatHeartConfig.getInstance().setCurrentTime(BeatHeartConfig.getInstance().getCurrentTime() + BeatHeartConfig.getInstance().getTimeAddDis());
                    haveAcktime = false;
                    lastTimeOutTime = 0;
                } else {
                    haveAcktime = true;
                }
                NeoLog.i("push_debug", "上次网络断了！，现在连接正常下次时间  " + BeatHeartConfig.getInstance().getCurrentTime());
                if (pingTask != null) {
                    pingTask.cancel();
                }
                pingTask = new PingTask();
                if (timer==null) {
                    timer = new Timer();
                }
                try {
                    timer.schedule(pingTask, BeatHeartConfig.getInstance().getCurrentTime());
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Set to null by BEAT_HEART_STOP, COMMAND_STOP and onDestroy, and recreated by any scheduling
     * site that finds it null. A cancelled Timer makes schedule throw IllegalStateException, which
     * each site catches and logs.
     */
    Timer timer = new Timer();

    /**
     * Drives TimeTickTask. It is cancelled and nulled by COMMAND_STOP and onDestroy, and
     * initTimeTickTask recreates it.
     */
    Timer time_tick_timer = new Timer();
    TimeTickTask timeTickTask = null;

    /**
     * Runs on time_tick_timer's thread. It queues ACTION_TIME_TICK as a plain action string, and
     * doSingleTask wraps that string in a new intent for doReceive.
     */
    class TimeTickTask extends TimerTask{
        @Override
        public void run() {
            sendMessageToHandler(ReceiveBroadCast,Intent.ACTION_TIME_TICK);

        }
    }

    /**
     * Every bind gets the same ServiceStub. Its two calls serve only the app whose uid owns the
     * named package.
     */
    @Override
    public IBinder onBind(Intent intent) {
        NeoLog.i("push_trace","NeoPushService onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        NeoLog.i("push_trace","NeoPushService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * One binder per service instance, created together with the service object.
     */
    private IBinder mBinder = new ServiceStub(this);

    /**
     * Holds the service through a WeakReference, so a binder still held by remote callers does not
     * keep a destroyed service reachable. Both calls return null once the service is gone or the
     * caller's uid does not own pkgName.
     */
    private class ServiceStub extends INBPushService.Stub{
        WeakReference<NeoPushService> mServices;

        ServiceStub(NeoPushService services){
            mServices = new WeakReference<NeoPushService>(services);
        }

        @Override
        public Bundle getPassthroughMessageList(String pkgName) throws RemoteException {
            NeoPushService services = mServices.get();
            if(services != null && checkCallingApp(pkgName)){
                return services.getPassthroughMessageList(pkgName);
            }
            return null;
        }

        @Override
        public Bundle getClickedMessage(long msgId, String pkgName) throws RemoteException {
            NeoPushService services = mServices.get();
            if(services != null && checkCallingApp(pkgName)){
                // The AIDL method takes (msgId, pkgName) and the service method takes (pkgName,
                // msgId), so the arguments are swapped here on purpose.
                return services.getClickedMessage(pkgName,msgId);
            }
            return null;
        }

    }

    /**
     * Binder.getCallingUid is only meaningful during an incoming binder call, which is why this
     * runs inside the stub methods. An unknown package gives false.
     */
    private boolean checkCallingApp(String pkgName){
        int callingUid = Binder.getCallingUid();
        NeoLog.i("push_trace","NeoPushService getClickedMessage uid="+callingUid);
        boolean ret = false;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo =
                    pm.getApplicationInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
            // A caller can only read messages stored for its own package: the package's
            // install-time uid must equal the calling uid.
            if (appInfo != null && appInfo.uid == callingUid) {
                NeoLog.i("push_trace","NeoPushService getClickedMessage info.uid="+appInfo.uid);
                ret = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads straight from MessageDbHelper on the binder thread; this service keeps no cache of
     * these messages.
     */
    private Bundle getPassthroughMessageList(String pkgName){
        NeoLog.i("getPassthroughMessageList packageName=" + pkgName);
        return MessageDbHelper.getPassThroughMessages(getApplicationContext(),pkgName);
    }

    private Bundle getClickedMessage(String pkgName,long msgId){
        NeoLog.i("getClickedMessage packageName=" + pkgName);
        return MessageDbHelper.getClickedMessage(getApplicationContext(),pkgName,msgId);
    }


    /**
     * Runs on the main thread and dispatches on the intent action. Many actions come from this
     * same service through startPingService, stopPingService, reconnect and the alarm helpers. A
     * null intent, as on a sticky restart, runs no branch.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        NeoLog.i("push_trace","NeoPushService onStartCommand package="+getPackageName());

        if (intent != null){
            String action = intent.getAction();
            NeoLog.i("push_trace","NeoPushService onStartCommand action="+action);
            // Starts RepingTask on a new thread with the application context.
            if("cn.dradaria.neopush.TIMER".equals(action)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getApplicationContext();
                        RepingTask.getInstance().start(context);
                    }
                }).start();
            }else if("cn.dradaria.neopush.RECONNECT".equals(action)){
                // Records the reconnect time and cancels any pending SDK ping timeout, since this
                // reconnect replaces the reconnect that timeout would have started.
                reconnectTime = System.currentTimeMillis();
                if (sdkPingTimeoutHandler!=null){
                    sdkPingTimeoutHandler.removeCallbacksAndMessages(null);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NeoPushSocketManager.INSTANCE.reconnect(getApplicationContext());
                    }
                }).start();
            }else if("cn.dradaria.neopush.SEND_COMMAND".equals(action)){
                // Turns the extras into a protocol message through generateClientMessage and sends
                // it. Extras without a "command" are ignored.
                try {
                    sendCommand(intent.getExtras());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }else if("cn.dradaria.neopush.RESTART_PUSH_SERVICE".equals(action)){
                // Asks NeoPushSocketManager on a background thread to connect the control channel
                // again.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NeoPushSocketManager.INSTANCE.connectControlToServer(getApplicationContext());
                    }
                }).start();

            } else if("BEAT_HEART_NORMAL".equals(action)){


                // The socket layer reports a healthy link. Any pending SDK ping is treated as
                // answered and its timeout is cancelled.
                if (haveSendNetActiveMessage){
                    if (sdkPingTimeoutHandler!=null){
                        sdkPingTimeoutHandler.removeCallbacksAndMessages(null);
                    }
                    haveSendNetActiveMessage =false;
                }
                // is_on_open marks a freshly opened socket. That event never counts as the reply
                // to an outstanding ping.
                boolean isOnOpen = intent.getBooleanExtra("is_on_open",false);
                reConnecttime = 0;
                boolean doStart = false;
                if (reconnectRetryHandler != null) {
                    reconnectRetryHandler.removeCallbacksAndMessages(null);
                }
                // When a ping is outstanding and this is not an open event, pongHandler handles
                // the reply on the main looper and schedules the next ping itself. Otherwise the
                // next ping is scheduled directly at the current interval.
                if (pongHandler != null && haveSendMessage&&!isOnOpen) {
                    pongHandler.sendMessage(pongHandler.obtainMessage());
                    doStart = true;
                }

                if (!doStart){
                    if (pingTask != null) {
                        pingTask.cancel();
                    }
                    pingTask = new PingTask();
                    if (timer==null) {
                        timer = new Timer();
                    }
                    try {
                        timer.schedule(pingTask, BeatHeartConfig.getInstance().getCurrentTime());
                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                }

            }else if ("BEAT_HEART_STOP".equals(action)){
                // Halts timer-based heartbeats. The Timer is cancelled and nulled because a
                // cancelled Timer cannot accept tasks, so the next scheduling site builds a new
                // one.
                isconnect = false;
                reconnectRetryHandler.removeCallbacksAndMessages(null);
                pingTimeoutHandler.removeCallbacksAndMessages(null);
                if (timer!=null){
                    timer.cancel();
                }
                reConnecttime = 0;
                timer = null;
                haveSendMessage = false;
            }else if("COMMAND_STOP".equals(action)){
                // Full shutdown. Heartbeats and the minute tick stop, the socket disconnects, and
                // stopSelf leads to onDestroy.
                reconnectRetryHandler.removeCallbacksAndMessages(null);
                pingTimeoutHandler.removeCallbacksAndMessages(null);
                if (timer!=null){
                    timer.cancel();
                }
                if (time_tick_timer!=null) {
                    time_tick_timer.cancel();
                }
                if (timeTickTask!=null) {
                    timeTickTask.cancel();
                }
                reConnecttime = 0;
                timer = null;
                time_tick_timer = null;
                haveSendMessage = false;
                NeoPushSocketManager.INSTANCE.disConnect();
                NeoPushService.this.stopSelf();

            }else if ("BEAT_HEART_RECONNECT".equals(action)){
                // Reconnect confirmation: an outstanding ping counts as answered, then a ping is
                // scheduled one second later.
                if (reconnectRetryHandler != null) {
                    reconnectRetryHandler.removeCallbacksAndMessages(null);
                }
                // pongHandler's message runs only after this branch returns. When haveSendMessage
                // is true it cancels the one-second task below and schedules the next ping at the
                // current interval instead.
                if (pongHandler != null && haveSendMessage) {
                    pongHandler.sendMessage(pongHandler.obtainMessage());
                }
                if (pingTask != null) {
                    pingTask.cancel();
                }
                pingTask = new PingTask();
                if (timer==null) {
                    timer = new Timer();
                }
                try {
                    timer.schedule(pingTask, 1000);
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            } else if("PING_ALARM_STOP".equals(action)){
                // Stops the screen-off alarm heartbeat on a background thread.
                new Thread() {
                    public void run() {
                        super.run();
                        NeoLog.i("push_debug", "stop_ping_alarm");
                        PingTimer.INSTACE.stopPingAlarm(getApplicationContext());
                    };
                }.start();
                // Restarts the minute tick. initTimeTickTask cancels the previous task first, so
                // repeated alarm-stop events still leave one tick running.
                initTimeTickTask();
            }else if("PING_ALARM_START".equals(action)){
                // Starts the alarm heartbeat on a background thread; PingTimer receives false
                // here, while Ping_Timer passes true.
                new Thread() {
                    public void run() {
                        super.run();
                        NeoLog.i("push_debug", "start_ping_alarm");
                        PingTimer.INSTACE.startPingAlarm(getApplicationContext(),false);
                    };
                }.start();
            }
            else if("CLICK_NORMAL_APP_BROADCAST".equals(action)) {

                // A notification click for an app opened through an intent. With
                // use_common_control the target intent is built by dealpackage; otherwise the
                // app's launcher activity starts, if it has one. The same extras are then sent as
                // a command.
                Bundle bundle = intent.getExtras();

                if (bundle.getBoolean("use_common_control",false)) {
                    dealpackage(getApplicationContext(),bundle.getString("package_name"),bundle.getString("common_type"),
                            bundle.getString("common_action"),bundle.getString("common_uri"),bundle.getString("common_classname"),bundle.getBundle("common_extra"));

                }else {
                    PackageManager pk = getApplicationContext().getPackageManager();
                    Intent i = pk.getLaunchIntentForPackage(bundle.getString("package_name"));
                    if (i != null) {
                        startActivity(i);
                    }
                }

                NeoLog.i("push_debug", "拉起app" + bundle.getString("package_name") + "    " + bundle.getLong("message_id"));

                // sendCommand only acts if the extras carry a "command"; otherwise nothing reaches
                // the socket.
                try {
                    sendCommand(bundle);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }else if("CLICK_SDK_APP_BROADCAST".equals(action)){


                // Created on the main thread to host the 400 ms fallback below. Whichever
                // connection callback arrives first removes that fallback.
                final Handler mhandler = new Handler();

                // The message fields are copied into final locals so that the connection callbacks
                // and the delayed runnable can use them after this branch returns.
                final long msgid = intent.getLongExtra("message_id", 0);
                final String package_name = intent.getStringExtra("package_name");
                final int subtype = intent.getIntExtra("message_sub_type",0);
                final int msgtype = intent.getIntExtra("message_type",0);
                final int result_code = intent.getIntExtra("result_code",0);
                final String reason = intent.getStringExtra("reason");
                final String topics = intent.getStringExtra("topics");
                AppUtil.addWhiteList();

                SharedPreferences reg_apps = getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
                // The SDK version stored by generateClientMessage under
                // packageName+"_SDK_Version"; it is 0 when nothing was stored. The value picks the
                // delivery path: 0 starts the client's handler service, -1 binds with a timed
                // fallback to startService, and any other value binds only.
                final int sdkVersion = reg_apps.getInt(package_name + "_SDK_Version", 0);
                AppUtil.resumeWhiteList();
                NeoLog.i("push_debug", "sdkVersion " + sdkVersion);
                if (sdkVersion == 0) {
                    Intent intend = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");
                    intend.setComponent(new ComponentName(package_name, "cn.dradaria.neopush.sdk.PushMessageHandler"));
                    Bundle bundle = new Bundle();
                    bundle.putLong("message_id", msgid);
                    bundle.putInt("message_type", msgtype);
                    bundle.putInt("message_sub_type", subtype);
                    bundle.putInt("message_type", msgtype);
                    bundle.putInt("result_code", result_code);
                    bundle.putString("reason", reason);
                    bundle.putString("topics", topics);
                    intend.putExtras(bundle);
                    startService(intend);


                }else if (sdkVersion==-1){

                    Intent mIntent = new Intent();
                    mIntent.setComponent(new ComponentName(package_name, "cn.dradaria.neopush.sdk.PushMessageHandler"));

                    // Delivers the message through the client's IPushMessageHandler and then
                    // unbinds, so each connection carries exactly one call.
                    final ServiceConnection conn = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            NeoLog.i("push_debug", "bind time dis = " + (System.currentTimeMillis() - mbindtime));
                            // Removes the pending fallback so the message is not delivered a
                            // second time through startService.
                            mhandler.removeCallbacksAndMessages(null);
                            IPushMessageHandler messageHandler = IPushMessageHandler.Stub.asInterface(service);
                            try {
                                if (messageHandler != null)
                                    messageHandler.getMessage(msgid, msgtype, subtype, package_name, result_code, topics, reason);
                                NeoLog.i("push_debug", "do success");

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            try {
                                unbindService(this);
                            }catch (Exception e){

                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            NeoLog.i("push_debug", "bind fail");

                        }
                    };

                    try {
                        bindService(mIntent, conn, Context.BIND_AUTO_CREATE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Stamped after bindService returns; onServiceConnected logs the elapsed time
                    // against it.
                    mbindtime = System.currentTimeMillis();
                    // Fall back to the start-service delivery if binding does not connect in time
                    mhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Unbinding before the fallback means a connection that arrives
                                // late gets no callback and cannot deliver a second copy. The
                                // exception for a connection that never bound is ignored.
                                unbindService(conn);
                            }catch (Exception e){

                            }
                            NeoLog.i("push_debug","use old style");
                            Intent intend = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");
                            intend.setComponent(new ComponentName(package_name, "cn.dradaria.neopush.sdk.PushMessageHandler"));
                            Bundle bundle = new Bundle();
                            bundle.putLong("message_id", msgid);
                            bundle.putInt("message_type", msgtype);
                            bundle.putInt("message_sub_type", subtype);
                            bundle.putInt("message_type", msgtype);
                            bundle.putInt("result_code", result_code);
                            bundle.putString("reason", reason);
                            bundle.putString("topics", topics);
                            intend.putExtras(bundle);
                            startService(intend);
                        }
                    },400);
                }else {
                    // Newer SDK versions get only the bound delivery. There is no startService
                    // fallback if the bind never connects.
                    final long bindtime = System.currentTimeMillis();
                    Intent mIntent = new Intent();
                    mIntent.setComponent(new ComponentName(package_name, "cn.dradaria.neopush.sdk.PushMessageHandler"));

                    ServiceConnection conn = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            NeoLog.i("push_debug", "bind time dis = " + (System.currentTimeMillis() - bindtime));
                            mhandler.removeCallbacksAndMessages(null);
                            IPushMessageHandler messageHandler = IPushMessageHandler.Stub.asInterface(service);
                            try {
                                if (messageHandler != null)
                                    messageHandler.getMessage(msgid, msgtype, subtype, package_name, result_code, topics, reason);
                                NeoLog.i("push_debug", "do success");

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            try {
                                unbindService(this);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            NeoLog.i("push_debug", "bind fail");

                        }
                    };

                    try {
                        bindService(mIntent, conn, Context.BIND_AUTO_CREATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }else if ("SET_ISDEBUG".equals(action)){

                // Switching between debug and release credentials: if no earlier flag is stored,
                // or the stored one differs, the ticket, all stored messages and the HasSetDevice
                // flag are cleared before the new flag is saved.
                boolean isDebug = intent.getBooleanExtra("IS_DEBUG",false);
                if (SDKPrefEditor.isDebugTicket(getApplicationContext())==null||SDKPrefEditor.isDebugTicket(getApplicationContext()).equals("")){

                    NeoPushSocketManager.INSTANCE.clearTicket(getApplicationContext());
                    MessageDbHelper.removeAllMessage(getApplicationContext());
                    SharedPreferences configPre = getApplicationContext().getSharedPreferences("SetDeviceTime", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = configPre.edit();
                    editor.putBoolean("HasSetDevice", false);
                    editor.commit();
                    NeoLog.i("push_debug", "last_info_is_null clear config");

                }else {

                    // The stored flag is the text "yes" or "no". For example, a stored "no" with
                    // IS_DEBUG true does not match "yes", so everything is cleared.
                    if (!SDKPrefEditor.isDebugTicket(getApplicationContext()).equals(isDebug?"yes":"no")){
                        NeoPushSocketManager.INSTANCE.clearTicket(getApplicationContext());
                        MessageDbHelper.removeAllMessage(getApplicationContext());
                        SharedPreferences configPre = getApplicationContext().getSharedPreferences("SetDeviceTime", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = configPre.edit();
                        editor.putBoolean("HasSetDevice", false);
                        editor.commit();
                        NeoLog.i("push_debug", "info is change clear config");
                    }
                }

                BuildConfig.setIsDebug(isDebug);
                SDKPrefEditor.saveTicketIsDebug(getApplicationContext());
                // After the flag is saved, the service stops itself when the AppUtil check holds.
                if (AppUtil.shouldUseNubiaPush(getApplicationContext())){
                    stopSelf();
                }
            } else if("PACKAGE_REPLACED".equals(action)){
                        // These actions only forward to the executor, where doSingleTask does the
                        // work in queue order.
                        sendMessageToHandler(Package_Replace, intent.getStringExtra("packinfo"));
            } else if("cn.dradaria.neopush.PING_TIMER".equals(action)){
                sendMessageToHandler(Ping_Timer,null);
            } else if("cn.dradaria.neopush.REPING_CHECK_TIMER".equals(action)){
                sendMessageToHandler(REPING_CHECK_TIMER,null);
            } else if("RECEVE_BROAD_CAST".equals(action)){
                sendMessageToHandler(ReceiveBroadCast,intent.getStringExtra("BROADCAST_ACTION"));
            }else if("SHOULD_QUERY_DATABASE".equals(action)){
                sendMessageToHandler(SHOULD_QUERY_DATA,null);
            } else if ("SEARCH_APP_IN_NEOSTORE".equals(action)){
                // Opens the target described by the extras through dealpackage, using the same
                // common_* fields as the click path.
                dealpackage(getApplicationContext(),intent.getStringExtra("package_name"),intent.getStringExtra("common_type"),
                              intent.getStringExtra("common_action"),intent.getStringExtra("common_uri"),intent.getStringExtra("common_classname"),intent.getBundleExtra("common_extra"));
            }else if("send_ping".equals(action)){
                // A ping requested by an SDK client. The 5 s timeout is armed only while the
                // socket reports connected, and BEAT_HEART_NORMAL cancels it when the reply
                // arrives.
                Log.i("NubiaPush","send ping by sdk");
                if (sdkPingTimeoutHandler!=null){
                    sdkPingTimeoutHandler.removeCallbacksAndMessages(null);
                }
                haveSendNetActiveMessage = true;
                sendMessageToHandler(SEND_PING,null);
                if (sdkPingTimeoutHandler!=null&&NeoPushSocketManager.INSTANCE.isConnect()){
                    sdkPingTimeoutHandler.sendMessageDelayed(sdkPingTimeoutHandler.obtainMessage(),5*1000);
                }
            }
        }

        return super.onStartCommand(intent, START_STICKY, startId);
    }

    /**
     * A null bundle or one without "command" sends nothing. An unrecognised command leaves
     * generateClientMessage returning null, and that null is what reaches sendMessage.
     */
    private void sendCommand(Bundle bundle) throws RemoteException {
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("command"))){
            NeoLog.i("NeoPushService sendCommand");
            ClientMessage msg = generateClientMessage(bundle);
            NeoPushSocketManager.INSTANCE.sendMessage(getApplicationContext(),msg);

        }
    }

    /**
     * Maps a command string to a protocol message. register_app and active also persist the
     * client's ids, and in the fixed package most commands also report an analytics event.
     */
    private ClientMessage generateClientMessage(Bundle bundle) {
        ClientMessage msg = null;
        String type = bundle.getString("command");
        if ("register_app".equals(type)){
            String package_name = bundle.getString("package_name");
            NeoLog.i("push_debug", "注册id" + bundle.getString("reg_id"));

            SharedPreferences reg_apps = getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = reg_apps.edit();
            editor.putString(package_name, bundle.getString("reg_id"));
            editor.putString(package_name + "_alias", bundle.getString("alias"));
            editor.putString(package_name + "_topics", bundle.getString("topics"));
            editor.putString(package_name + "_appid", bundle.getString("appId"));
            editor.putString(package_name + "_appkey", bundle.getString("appKey"));
            // The SDK version is read as an int extra keyed by the package name itself; a missing
            // extra gives 0. That stored value later picks the click delivery path.
            editor.putInt(package_name + "_SDK_Version", bundle.getInt(package_name));

            // The static map is updated at once, while the preference commit waits on the executor
            // behind any tasks queued earlier.
            SaveConfigMap.put(package_name, bundle.getString("reg_id"));
            SaveConfigMap.put(package_name + "_alias", bundle.getString("alias"));
            SaveConfigMap.put(package_name + "_topics", bundle.getString("topics"));
            SaveConfigMap.put(package_name + "_appid", bundle.getString("appId"));
            SaveConfigMap.put(package_name + "_appkey", bundle.getString("appKey"));
            SaveConfigMap.put(package_name + "_SDK_Version", bundle.getInt(package_name));
            // The commit runs on the executor, so this branch returns without waiting for disk.
            sendMessageToHandler(SaveReginfo, editor);

            if ("cn.dradaria.neopush".equals(getPackageName())) {
                Bundle settingBundle = new Bundle();
                settingBundle.putString("relate_id", AppUtil.getSolidDeviceID(getApplicationContext()));
                settingBundle.putString("app_package", bundle.getString("package_name"));
                settingBundle.putString("app_version", AppUtil.getPackageVersionName(getApplicationContext(), bundle.getString("package_name")));
                settingBundle.putString("push_app_regid", bundle.getString("reg_id"));
                settingBundle.putString("push_app_alias",bundle.getString("alias"));
                settingBundle.putString("push_app_topic",bundle.getString("topics"));
                trackAppRegister(getApplicationContext(), settingBundle);
            }
            msg = (new RegisterMsg.Register(bundle.getString("package_name"),bundle.getString("alias"),
                    bundle.getString("topics"),bundle.getString("reg_id"),bundle.getString("appId"),bundle.getString("appKey")));

        }else if("unregister_app".equals(type)){

            if ("cn.dradaria.neopush".equals(getPackageName())) {
                Bundle settingBundle = new Bundle();
                settingBundle.putString("relate_id", AppUtil.getSolidDeviceID(getApplicationContext()));
                settingBundle.putString("app_package", bundle.getString("package_name"));
                settingBundle.putString("app_version", AppUtil.getPackageVersionName(getApplicationContext(), bundle.getString("package_name")));
                settingBundle.putString("push_app_regid", bundle.getString("reg_id"));
                // The analytics reason is 1 for unreg_flag 0 and 2 for any other value. unreg()
                // sends -1, which reports as 2.
                int reason =  bundle.getInt("unreg_flag", 0);
                if (reason != 0){
                    reason = 2;
                }else {
                    reason = 1;
                }
                settingBundle.putInt("push_unregister_reason",reason);
                trackUnregister(getApplicationContext(), settingBundle);
            }
            msg = (new RegisterMsg.UnRegister(bundle.getString("package_name"),bundle.getString("reg_id")));
        }else if("set_alias".equals(type)){
            msg = (new SettingMsg.SetAlias(generateRequestId(), bundle.getString("package_name"),bundle.getString("reg_id"),bundle.getString("alias")));
        }else if("set_topic".equals(type)){
            msg = (new SubScribeMsg.SubScribe(generateRequestId(), bundle.getString("package_name"),bundle.getString("reg_id"),bundle.getString("topics")));
        }else if("unset_topic".equals(type)){
            msg = (new SubScribeMsg.UnSubscribe(generateRequestId(), bundle.getString("package_name"),bundle.getString("reg_id"),bundle.getString("topics")));
        }else if("send_click".equals(type)){
            // The same request id goes into the Click message and into the analytics retcode, so
            // the two can be matched.
            int requestId = generateRequestId();
            if ("cn.dradaria.neopush".equals(getPackageName())) {
                trackNotificationClick(getApplicationContext(), bundle.getString("package_name"), bundle.getLong("message_id"), requestId);
            }

            msg = (new Click(requestId,bundle.getLong("message_id")));
        }else if ("getTopics".equals(type)){
            msg = (new SubScribeMsg.GetSubScribe(bundle.getString("package_name"),bundle.getString("reg_id")));
        }else if("active".equals(type)){

            String package_name = bundle.getString("package_name");
            SharedPreferences reg_apps = getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = reg_apps.edit();
            final int sdkversion = bundle.getInt(package_name);
            // Alias and topics are written only when the reported version is 157 or higher. Lower
            // versions keep whatever alias and topics are already stored.
            if (sdkversion>= 157) {
                editor.putString(package_name + "_alias", bundle.getString("alias"));
                editor.putString(package_name + "_topics", bundle.getString("topics"));
                SaveConfigMap.put(package_name + "_alias", bundle.getString("alias"));
                SaveConfigMap.put(package_name + "_topics", bundle.getString("topics"));
            }
            SaveConfigMap.put(package_name, bundle.getString("reg_id"));
            SaveConfigMap.put(package_name + "_appid", bundle.getString("appId"));
            SaveConfigMap.put(package_name + "_appkey", bundle.getString("appKey"));
            SaveConfigMap.put(package_name + "_SDK_Version", bundle.getInt(package_name));

            editor.putString(package_name, bundle.getString("reg_id"));
            editor.putString(package_name + "_appid", bundle.getString("appId"));
            editor.putString(package_name + "_appkey", bundle.getString("appKey"));
            editor.putInt(package_name + "_SDK_Version", bundle.getInt(package_name));

            sendMessageToHandler(SaveActiveinfo, editor);

            long nowtime = System.currentTimeMillis();
            // At most one active event per 400 ms. lastTrackActivetime advances only in the fixed
            // package, the only place the event is sent.
            if (nowtime - lastTrackActivetime > 400) {
                if ("cn.dradaria.neopush".equals(getPackageName())) {
                    lastTrackActivetime = nowtime;
                    Bundle settingBundle2 = new Bundle();
                    settingBundle2.putString("relate_id", AppUtil.getSolidDeviceID(getApplicationContext()));
                    settingBundle2.putString("app_package", bundle.getString("package_name"));
                    settingBundle2.putString("push_app_regid", bundle.getString("reg_id"));
                    trackActive(getApplicationContext(), settingBundle2);
                }
            }
            msg = (new Active(bundle.getString("package_name"),bundle.getString("reg_id"),bundle.getString("appId"),bundle.getString("appKey")));
        }

        return msg;
    }

    /**
     * A persistent counter. It returns the stored value and saves value+1; the first call returns
     * 0. apply() updates the in-memory preferences at once, so back-to-back calls still get
     * distinct ids.
     */
    private int generateRequestId() {
        AppUtil.addWhiteList();
        SharedPreferences sp = getSharedPreferences("nubiapush_extra", MODE_PRIVATE);
        int requestId = sp.getInt("requestId", 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("requestId", requestId+1);
        edit.apply();
        NeoLog.i("generateRequestId = " + requestId);
        AppUtil.resumeWhiteList();
        return requestId;
    }

    /**
     * Teardown. Receivers are unregistered, ignoring any that were never registered, then timers,
     * tasks and handler queues are cleared, the HandlerThread quits and the executor shuts down.
     * In a non-main process of another package where the AppUtil check holds, the process is then
     * killed.
     */
    @Override
    public void onDestroy() {
        NeoLog.i("push_trace","NeoPushService onDestroy");

        NeoLog.i("push_debug","unregisterReceiver phoneScreenStatusReceiver");
        try {
            unregisterReceiver(phoneScreenStatusReceiver);
        } catch (IllegalArgumentException e) {

        } catch (Exception e) {
        }
        try {
            unregisterReceiver(netWorkStatusReceiver);
        } catch (IllegalArgumentException e) {

        } catch (Exception e) {
        }
        try {
            unregisterReceiver(packageStatusReceiver);
        } catch (IllegalArgumentException e) {

        } catch (Exception e) {

        }
        // The timers are nulled after cancelling, so any stray onStartCommand path builds new ones
        // instead of scheduling on cancelled timers.
        try {

            if (timeTickTask!=null){
                timeTickTask.cancel();
            }
            if (time_tick_timer!=null) {
                time_tick_timer.cancel();
            }
            if (timer!=null){
                timer.cancel();
            }
            if (pingTask!=null){
                pingTask.cancel();
            }
            time_tick_timer = null;
            timer = null;
            pingTask = null;
            timeTickTask = null;

        } catch (IllegalArgumentException e) {

        } catch (Exception e) {
        }

        try {

            if (pongHandler!=null){
                pongHandler.removeCallbacksAndMessages(null);
            }
            if (pingTimeoutHandler!=null){
                pingTimeoutHandler.removeCallbacksAndMessages(null);
            }
            if (reconnectRetryHandler!=null){
                reconnectRetryHandler.removeCallbacksAndMessages(null);
            }
            if (userPresentHandler!=null){
                userPresentHandler.removeCallbacksAndMessages(null);
            }
            if (broadcastEventHandler!=null){
                broadcastEventHandler.removeCallbacksAndMessages(null);
            }

            if (sdkPingTimeoutHandler!=null){
                sdkPingTimeoutHandler.removeCallbacksAndMessages(null);
            }
            try {
                handlerThread.quit();
            } catch (Exception e) {
            }
            // shutdown() still lets already queued tasks finish. Later sendMessageToHandler calls
            // are rejected and only logged.
            if (singleTaskExecutorService!=null) {
                singleTaskExecutorService.shutdown();
            }

            // The process is killed before super.onDestroy runs. The condition mirrors the
            // crash-handler test in onCreate, apart from the debug check.
            if (!("cn.dradaria.neopush".equals(getPackageName()))&&AppUtil.shouldUseNubiaPush(getApplicationContext())&&shouldSetUncatchHandler()){
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }catch (Exception e){

        }
        super.onDestroy();

    }

    @Override
    public void onRebind(Intent intent) {
        NeoLog.i("push_trace","NeoPushService onRebind");
        super.onRebind(intent);
    }

    /**
     * Backoff table in milliseconds: 1 gives 3 min, 2 gives 4, 3 gives 5, 4 gives 6, 5 gives 15, 6
     * gives 30, and 7 or more gives 60. A count of 0 or below gives 0, an immediate ping.
     */
    public long getReconnectTime(long reconnectCount) {
        long reconnectTime = 0;
        if (reconnectCount == 1) {
            reconnectTime = 3 * 60 * 1000;
        } else if (reconnectCount == 2) {
            reconnectTime = 4 * 60 * 1000;
        } else if (reconnectCount == 3) {
            reconnectTime = 5 * 60 * 1000;
        } else if (reconnectCount == 4) {
            reconnectTime = 6 * 60 * 1000;
        } else if (reconnectCount == 5) {
            reconnectTime = 15 * 60 * 1000;
        } else if (reconnectCount == 6) {
            reconnectTime = 30 * 60 * 1000;
        } else if (reconnectCount >= 7) {
            reconnectTime = 60 * 60 * 1000;
        }
        return reconnectTime;
    }

    /**
     * Runs on the Timer thread. It does nothing while the heartbeat is switched off in
     * BeatHeartConfig; otherwise it sends one ping tagged with the current network type.
     */
    class PingTask extends TimerTask {

        @Override
        public void run() {
            if (BeatHeartConfig.getInstance().isBeatHeartOn()) {
                Log.i("NubiaPush","start ping by push time dis "+BeatHeartConfig.getInstance().getCurrentTime()) ;
                // The 8 s timeout is posted before the ping is sent, so a fast reply handled by
                // pongHandler can still remove it.
                pingTimeoutHandler.sendMessageDelayed(pingTimeoutHandler.obtainMessage(), 8000);
                // Marks a reply as expected; BEAT_HEART_NORMAL reads this flag to decide whether
                // to call pongHandler.
                haveSendMessage = true;
                NeoPushSocketManager.INSTANCE.sendPing(new Ping(NetworkUtils.getNetworkType(getApplicationContext())));

            }
        }

    }

    /**
     * Both getters expose the static timestamps that onCreate and the RECONNECT action record.
     */
    public static long getOncreateTime(){
        return oncreateTime;
    }

    public static  long getreconnectTime(){
        return reconnectTime;
    }

    /**
     * Replaces the process-wide default handler. On any uncaught exception it stops this service,
     * waits one second, then kills its own process and exits with status 10.
     */
    private void setUncaughtExceptionHandler() {
        if (!BuildConfig.isDebug()) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    NeoLog.i("setUncaughtExceptionHandler ");
                    try {
                        Intent intent = new Intent(getApplicationContext(),
                                NeoPushService.class);
                        stopService(intent);
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        NeoLog.i("setUncaughtExceptionHandler ="+ex.getMessage());
                        ex.printStackTrace();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            });
        }
    }

    /**
     * Returns the live static map, not a copy.
     */
    public static HashMap<String,Object> getSaveConfig(){
        return SaveConfigMap;
    }

    /**
     * Finds this process by pid in the running-process list. An empty list, no match or any
     * exception gives false.
     */
    public  boolean shouldSetUncatchHandler(){
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            String mainProcess = getPackageName();
            int myPid = android.os.Process.myPid();
            boolean isOtherProcess = false;
            // True when this service runs in a process other than the package's main process
            if (processInfos != null&&processInfos.size()>0) {
                for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                    if (info.pid == myPid&&!(mainProcess.equals(info.processName))) {
                        isOtherProcess = true;
                        break;
                    }
                }
            }
            return isOtherProcess;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * These accessors read and write the static isreCreate flag; the setter also logs the new
     * value.
     */
    public static boolean getIsReCreate(){
        return isreCreate;
    }

    public static void setIsReCreate(boolean isReCreate){
        isreCreate = isReCreate;
        NeoLog.i("push_debug","setIsReCreate "+isReCreate);
    }

    /**
     * Sends an unregister_app command to this service by intent, so it follows the same
     * SEND_COMMAND path as client requests. unreg_flag -1 reports as reason 2.
     */
    private void unreg(Context context,String pacinfo,String regid){

        Context appcontext = context.getApplicationContext();

        Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
        intent.setComponent(new ComponentName(context.getPackageName(), "cn.dradaria.neopush.service.NeoPushService"));
            Bundle bundle = new Bundle();
            bundle.putString("command", "unregister_app");
        bundle.putString("package_name", pacinfo);
        bundle.putString("reg_id", regid);
            bundle.putInt("unreg_flag", -1);
            intent.putExtras(bundle);
        appcontext.startService(intent);
    }

    /**
     * True when the package declares the client handler service at the fixed class name.
     * resolveService returns null when no such component exists.
     */
    public  static boolean hassdk(Context context,String pack){
        boolean bool  = false;
        PackageManager manager = context.getPackageManager();
        Intent intend = new Intent();
        NeoLog.i("push_debug","获取service");
        intend.setClassName(pack, "cn.dradaria.neopush.sdk.PushMessageHandler");
        ResolveInfo resolveinfo = manager.resolveService(intend, PackageManager.GET_INTENT_FILTERS);
        if (resolveinfo!=null){
            NeoLog.i("push_debug","service名"+resolveinfo.serviceInfo.name+"包名"+resolveinfo.serviceInfo.name);
            bool = true;
        }
        return bool;
    }

    /**
     * Runs on the single executor thread, so these cases never overlap each other and run in
     * submission order.
     */
    private  void doSingleTask(int type,Object obj){
        switch (type){
            case SaveReginfo:
                try {
                    SharedPreferences.Editor edit = (SharedPreferences.Editor) obj;
                    edit.commit();
                    NeoLog.i("push_debug", "SaveReginfo success");
                } catch (Exception e) {
                }
                break;
            case SaveActiveinfo:
                try {
                    SharedPreferences.Editor edit = (SharedPreferences.Editor) obj;
                    edit.commit();
                    NeoLog.i("push_debug", "SaveActiveinfo success");
                } catch (Exception e) {
                }
                break;
            case SaveSetDeviceinfo:
                try {
                    SharedPreferences.Editor edit = (SharedPreferences.Editor) obj;
                    edit.commit();
                } catch (Exception e) {
                }
                break;
            case ReceiveBroadCast:
                try {
                    String action = (String) obj;
                    // Only these five actions are handled; any other action string is dropped. The
                    // wrapper intent carries just the action, with no extras.
                    if (Intent.ACTION_SCREEN_ON.equals(action)||Intent.ACTION_SCREEN_OFF.equals(action)
                            ||ConnectivityManager.CONNECTIVITY_ACTION.equals(action)||Intent.ACTION_USER_PRESENT.equals(action)||Intent.ACTION_TIME_TICK.equals(action)){
                        Intent fakeintent = new Intent();
                        fakeintent.setAction(action);
                        doReceive(getApplicationContext(),fakeintent);
                    }
                } catch (Exception e) {
                }

                break;
            // For an installed package with a stored reg id but no client handler service, the
            // stored registration is withdrawn through unreg.
            case Package_Add:
                try {
                    String packInfo = (String) obj;
                    if (packInfo != null) {
                        NeoLog.i("push_debug", "安装了" + packInfo);
                        SharedPreferences reg_apps = getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
                        // Takes the text after the first colon, so "package:com.example.app"
                        // yields "com.example.app". Text with no colon gives indexOf -1, and the
                        // whole string is used.
                        int start = packInfo.indexOf(":");
                        String packageName = packInfo.substring(start + 1, packInfo.length());
                        boolean hass = hassdk(getApplicationContext(), packageName);
                        if (!hass) {
                            String regid = reg_apps.getString(packageName, "");
                            if (regid != null && !regid.equals("")) {
                                NeoLog.i("push_debug", "REG_ID  " + regid + "  package   " + packageName);
                                unreg(getApplicationContext(), packageName, regid);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case Package_Replace:
                try {
                    String packInfo = (String) obj;
                    if (packInfo != null) {
                        NeoLog.i("push_debug", "替换了" + packInfo);
                        SharedPreferences reg_apps = getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
                        int start = packInfo.indexOf(":");
                        String packageName = packInfo.substring(start + 1, packInfo.length());
                        boolean hass = hassdk(getApplicationContext(), packageName);
                        if (!hass) {
                            String regid = reg_apps.getString(packageName, "");
                            if (regid != null && !regid.equals("")) {
                                NeoLog.i("push_debug", "REG_ID  " + regid + "  package   " + packageName);
                                unreg(getApplicationContext(), packageName, regid);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            // The alarm heartbeat. While the screen is off the alarm is re-armed first. Then, if
            // the network is usable, a wake lock is taken and a RECONNECT intent is sent to the
            // push service component.
            case Ping_Timer:
                try {

                        Context context = getApplicationContext();
                        boolean isNetworkAvaiable = NetworkUtils.isNetworkAvaiable(context);
                        int networkType = NetworkUtils.getNetworkType(context);
                        NeoLog.i("push_trace", "PingReceiver on receive networkAvaliable = "
                                + isNetworkAvaiable + ";networkType=" + networkType);

                    try {
                        if (!AppUtil.isScreenOn(context)) {
                            PingTimer.INSTACE.startPingAlarm(context,true);
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }


                        if (isNetworkAvaiable && networkType != 2) {
                            try {
                                // A SecurityException from taking the wake lock is logged, and the
                                // reconnect still goes out.
                                AppUtil.acqureLock(context);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                            Intent reconnectIntent = new Intent();
                            ComponentName comp = AppUtil.getPushServiceComponentName(context);
                            reconnectIntent.setComponent(comp);
                            reconnectIntent.setAction("cn.dradaria.neopush.RECONNECT");
                            NeoLog.i("push_trace", "reconnect");
                            context.startService(reconnectIntent);

                        }

                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
            case REPING_CHECK_TIMER:
                try {
                    RepingTask.getInstance().rePing(getApplicationContext());
                }catch (Exception e){
                }
                break;

            // Makes the next tick query the database after one deferred tick: querytime 0 allows a
            // single deferral.
            case SHOULD_QUERY_DATA:
                shouldQueryDatabase = true;
                querytime = 0;
                break;

            case CHECK_UPGRADE:

                NeoLog.i("push_debug","check upgrade");
                break;

            // The SDK-requested ping goes through sendPingMakePushActive instead of the sendPing
            // that PingTask uses.
            case SEND_PING:
                NeoLog.i("push_debug","send ping");
                NeoPushSocketManager.INSTANCE.sendPingMakePushActive(getApplicationContext(),new Ping(NetworkUtils.getNetworkType(getApplicationContext())));
                break;
        }
    }

    /**
     * Reacts to the synthetic broadcasts. Screen on and off switch the heartbeat between the Timer
     * and the alarm. User-present triggers a delayed reconnect, connectivity changes adjust pings
     * and reconnect, and the time tick drives upgrade checks, log upload and the replay of due
     * notifications.
     */
    private   void doReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            isScreenOn = true;
            try {
                // The flag is set again so the CONNECTIVITY_ACTION that comes right after
                // re-registering is discarded.
                firstTimeRegisterNetWork = true;
                IntentFilter netWorkFilter = new IntentFilter();
                netWorkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(netWorkStatusReceiver, netWorkFilter,null,dealBroadCastHandler);
            } catch (IllegalArgumentException e) {

            } catch (Exception e) {
            }
            // Screen on: the alarm heartbeat stops and the Timer-driven heartbeat starts, if the
            // network is usable.
            stopPingAlarm(context);

            NeoPushSocketManager.INSTANCE.setCurrentBeatHeartStyle("BEAT_HEART_BY_TIMER");
            boolean isNetworkAvaiable = NetworkUtils.isNetworkAvaiable(context);
            int networkType = NetworkUtils.getNetworkType(context);

            if (isNetworkAvaiable && networkType != 2) {
                startPingService(context);
            }

        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // Screen off: connectivity broadcasts are no longer received, the Timer heartbeat and
            // any pending user-present reconnect are cancelled, and the alarm heartbeat starts if
            // Wi-Fi or mobile data is enabled.
            isScreenOn = false;
            try {
                unregisterReceiver(netWorkStatusReceiver);
            } catch (IllegalArgumentException e) {

            } catch (Exception e) {
            }
            if (userPresentHandler!=null){
                userPresentHandler.removeCallbacksAndMessages(null);
            }
            stopPingService(context);
            NeoPushSocketManager.INSTANCE.setCurrentBeatHeartStyle("BEAT_HEART_BY_ALARM");

            if (NetworkUtils.isWifiOpen(getApplicationContext())|| NetworkUtils.getMobileDataIsOpen(getApplicationContext())){

                startPingAlarm(context);

            }

        } else if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
            NeoLog.i("push_trace","ACTION_USER_PRESENT");
            if (userPresentHandler!=null){
                userPresentHandler.removeCallbacksAndMessages(null);
                // Restarts the 5 s delay, so several unlock events in a row lead to one reconnect.
                userPresentHandler.sendMessageDelayed(userPresentHandler.obtainMessage(),5*1000);
            }
            String currentPackageName = context.getPackageName();
            if ("cn.dradaria.neopush".equals(currentPackageName)) {
                PushApplication.getNewConfiguration();
            }
        }else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = null;
            if (manager != null)
                netinfo = manager.getActiveNetworkInfo();

            // No active network, or one that is not available, goes to the disconnect branch at
            // the end.
            if (netinfo != null && netinfo.isAvailable()) {
                // On these slow mobile subtypes the heartbeat stops and no reconnect is requested.
                switch (netinfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        BeatHeartConfig.getInstance().setLastNetConnect(false);
                        lastNetWorkType = -1;
                        stopPingService(context);
                        break;
                    default:
                        // Any other network marks a network change, so the next pingTimeoutHandler
                        // timeout resets the interval to the default.
                        BeatHeartConfig.getInstance().setLastNetConnect(false);
                        Log.i("NubiaPush","net connect");
                        try {

                            if ("BEAT_HEART_BY_TIMER".equals(NeoPushSocketManager.INSTANCE.getCurrentBeatHeartStyle())) {
                                startPingService(context);
                            }

                            if (("cn.dradaria.neopush".equals(context.getPackageName())) || (
                                    ((!AppUtil.shouldUseNubiaPush(context)) && (!"cn.dradaria.neopush".equals(context.getPackageName())))
                                      )) {

                                if (AppUtil.isScreenOn(context)) {
                                    long now =System.currentTimeMillis();
                                    // Changes arriving within 2 s of onCreate are ignored, which
                                    // skips a reconnect while the service is still starting.
                                    long timeDis = now - getOncreateTime();
                                    if (timeDis > 2000) {
                                        // Reconnects when the network type differs from the one
                                        // last used, when it is Wi-Fi, or when the socket is down.
                                        // For example, mobile to mobile while connected does
                                        // nothing, while a Wi-Fi event always reconnects.
                                        if ((lastNetWorkType != netinfo.getType() || netinfo.getType() == ConnectivityManager.TYPE_WIFI) || (!NeoPushSocketManager.INSTANCE.isConnect())) {
                                            lastNetWorkType = netinfo.getType();
                                            reconnect(context);
                                        }
                                    }
                                }
                            }
                            break;
                        }catch (Exception e){
                            if (e!=null&&e.getMessage()!=null) {
                                NeoLog.i("push_debug", "kill by man" + e.getMessage().toString());
                            }
                            break;
                        }
                }
            }else {
                // With no usable network the heartbeat stops. A reconnect is still requested when
                // the package guard and the screen allow it.
                Log.i("NubiaPush","net disconnect");
                BeatHeartConfig.getInstance().setLastNetConnect(false);
                lastNetWorkType = -1;
                stopPingService(context);
                try {
                    if (("cn.dradaria.neopush".equals(context.getPackageName())) || (
                            ((!AppUtil.shouldUseNubiaPush(context)) && (!"cn.dradaria.neopush".equals(context.getPackageName())))
                    )) {

                        if (AppUtil.isScreenOn(context)) {
                            reconnect(context);
                        }

                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }


            }

        } else if (Intent.ACTION_TIME_TICK.equals(intent.getAction())){

            // Only the fixed package records upgrade checks. Logs upload only when AppUtil allows
            // it and the network type is 1.
            if (context.getPackageName()!=null&&context.getPackageName().equals("cn.dradaria.neopush")) {
                checkUpgrade(context);
            }
            try {
                if (AppUtil.isCanUpload(context))
                    if (NetworkUtils.getNetworkType(context) == 1)
                        AppUtil.uploadLogs(context, false);
            }catch (Exception e){
                e.printStackTrace();
            }
            boolean hasShowingMessage = false;
            if (msgShowTimeList!=null&&msgShowTimeList.size()>0){
                for (int i=0;i<msgShowTimeList.size();i++){
                    HashMap map = msgShowTimeList.get(i);
                    long showtime = (long)map.get("showtime");
                    long overtime = (long)map.get("overtime");
                    // Times are in seconds. A message is due when its show time is less than 60 s
                    // away, or already past, and it has not expired. For example, show time now+30
                    // with expiry now+3600 is due.
                    if (((showtime -System.currentTimeMillis()/1000)<60) &&overtime>=System.currentTimeMillis()/1000){
                        hasShowingMessage = true;
                        break;
                    }
                }
            }

            SharedPreferences pref = getApplicationContext(). getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
            long lastQueryTime = pref.getLong("QUERY_DATABASE_NORMAL_TIME",0);
            long lastForceQueryTime = pref.getLong("QUERY_DATABASE_FLAG_TIME",0);
            // The query runs when a cached message is due, when a query was requested, when 3
            // hours have passed since the last normal query, or when 8 hours have passed since the
            // last forced one.
            if (hasShowingMessage ||shouldQueryDatabase||System.currentTimeMillis()-lastQueryTime>=3*60*60*1000||System.currentTimeMillis()-lastForceQueryTime>=8*60*60*1000){
                // Requested queries wait one tick. After SHOULD_QUERY_DATA, the first tick only
                // sets querytime and waitquery to 1, and the next tick runs the query.
                if (shouldQueryDatabase&&querytime==0&&waitquery<4){
                    querytime++;
                    waitquery++;
                }else {
                    waitquery = 0;
                    boolean shouldForceQuery = false;
                    // More than 8 hours since the last forced query makes this one forced. It
                    // passes true to getNotNotifyMessages, updates the forced timestamp and
                    // ignores the three-show cap.
                    if (System.currentTimeMillis()-lastForceQueryTime>8*60*60*1000){
                        shouldForceQuery = true;
                    }
                    if (msgShowTimeList!=null) {
                        // The cache is rebuilt from this query's results, so it holds only
                        // messages returned by the latest query.
                        msgShowTimeList.clear();
                    }
                    NeoLog.i("push_debug","QueryDatabase");
                    Bundle notNotifystrMessage = null;
                    if (shouldForceQuery){
                        notNotifystrMessage = MessageDbHelper.getNotNotifyMessages(context, true);
                        SharedPreferences.Editor editor3 = getApplicationContext(). getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE).edit();
                        editor3.putLong("QUERY_DATABASE_FLAG_TIME", System.currentTimeMillis());
                        editor3.apply();
                    }else {
                        notNotifystrMessage = MessageDbHelper.getNotNotifyMessages(context, false);
                        SharedPreferences.Editor editor3 = getApplicationContext(). getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE).edit();
                        editor3.putLong("QUERY_DATABASE_NORMAL_TIME", System.currentTimeMillis());
                        editor3.apply();
                    }


                    if (notNotifystrMessage!=null){

                        Set<String> keys = notNotifystrMessage.keySet();
                        if (keys!=null){
                            for (String key:keys){
                                Bundle bundle = (Bundle) notNotifystrMessage.get(key);
                                if (msgShowTimeList!=null&&bundle!=null){
                                    HashMap map = new HashMap();
                                    map.put("showtime",bundle.getLong("notify_time"));
                                    map.put("overtime",bundle.getLong("overdate_time"));
                                    msgShowTimeList.add(map);
                                }
                               if (bundle!=null&&((bundle.getLong("notify_time")-System.currentTimeMillis()/1000)<60) &&bundle.getLong("overdate_time")>=System.currentTimeMillis()/1000){
                                   MessageContent content = NeoPushMessage.transBundle(bundle);
                                   NeoLog.i("push_debug","has message");
                                   // Each message is shown at most three times unless this is a forced query
                                   if ((notifyids!=null&&!(notifyids.containsKey(content.messageId)))||(notifyids!=null&&notifyids.get(content.messageId)<3)||shouldForceQuery) {

                                       // The show count goes up before the notification is posted,
                                       // so the third replay records 3. On the fourth tick the
                                       // message goes to updateMessageFlag instead of being shown.
                                       if (notifyids.containsKey(content.messageId)){
                                           notifyids.put(content.messageId,notifyids.get(content.messageId)+1);
                                       }else {
                                           notifyids.put(content.messageId,1);
                                       }

                                       if (content != null) {
                                           NeoLog.i("push_debug","start notify message");
                                           boolean isNeedSoundAndVibrate = shouldUseSoundOrVibrate(context, content);
                                           PublishMessageHandler.showMessageNotCache(context, content, isNeedSoundAndVibrate);
                                       }
                                   }else {
                                       MessageDbHelper.updateMessageFlag(getApplicationContext(), content.messageId);
                                   }

                               }

                            }
                        }

                    }
                    // Cleared only after a query actually runs, so a deferred request stays
                    // pending.
                    shouldQueryDatabase = false;
                }
            }

        }

    }

    /**
     * Sound and vibration are used only if the same notification id was last shown more than 60 s
     * ago. A last time of 0 always passes.
     */
    private static boolean shouldUseSoundOrVibrate(Context context, MessageContent msg) {
        int uniqueId = AppUtil.generateActualNotifyId(msg.packageName, msg.notifyId, msg.type);
        long lastNotifyTime = MessageDbHelper.getLastNotifyTime(context, uniqueId);
        NeoLog.i("shouldUseSoundOrVibrate lastNotifyTime="+lastNotifyTime);
        return System.currentTimeMillis()-lastNotifyTime>60*1000;
    }


    /**
     * Only stamps check_upgrade_time, at most once per 24 hours. Math.abs also lets a clock moved
     * backwards by more than a day trigger it.
     */
    private void checkUpgrade(Context context) {
        try {
            long lastCheckTime = 0;
            SharedPreferences sharedPreferences =  context.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
            if (sharedPreferences!=null) {
                lastCheckTime = sharedPreferences.getLong("check_upgrade_time", 0);
            }
            if (Math.abs(System.currentTimeMillis()-lastCheckTime)>24*60*60*1000){
                new Thread() {
                    public void run() {
                        super.run();
                        SharedPreferences sharedPreferences =  context.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("check_upgrade_time",System.currentTimeMillis());
                        editor.commit();
                        NeoLog.i("push_debug","CHECK_UPGRADE_TIME SAVE SUCCESS");
                    };
                }.start();
            }
        } catch (Exception e) {


        }
    }

    /**
     * These helpers send an intent back to the push service component. The heartbeat state changes
     * then run in onStartCommand on the main thread, not on the caller's thread.
     */
    private void startPingService(Context context) {
        Intent intent = new Intent("BEAT_HEART_NORMAL");
        intent.setComponent(AppUtil.getPushServiceComponentName(context.getApplicationContext()));
        context.startService(intent);
    }

    private void stopPingService(Context context) {
        Intent intent = new Intent("BEAT_HEART_STOP");
        intent.setComponent(AppUtil.getPushServiceComponentName(context.getApplicationContext()));
        context.startService(intent);
    }

    /**
     * Leads to the RECONNECT branch of onStartCommand, which reconnects the socket on a background
     * thread.
     */
    private void reconnect(Context context) {
        NeoLog.i("push_debug", "reconnect start service");
        Intent reconnectIntent = new Intent("cn.dradaria.neopush.RECONNECT");
        reconnectIntent.setComponent(AppUtil.getPushServiceComponentName(context.getApplicationContext()));
        context.startService(reconnectIntent);
        NeoLog.i("push_debug", "reconnect start service end");
    }

    /**
     * The alarm helpers target this class directly, unlike the ping helpers, which use AppUtil's
     * component.
     */
    private   void stopPingAlarm(Context context) {
        Intent alarmIntent = new Intent(context, NeoPushService.class);
        alarmIntent.setAction("PING_ALARM_STOP");
        context.startService(alarmIntent);
    }

    private   void startPingAlarm(Context context) {
        Intent alarmIntent = new Intent(context, NeoPushService.class);
        alarmIntent.setAction("PING_ALARM_START");
        context.startService(alarmIntent);
    }

    /**
     * Created with the service; onCreate registers them in the qualifying case, and doReceive also
     * registers and unregisters the network receiver on screen changes.
     */
    PhoneScreenStatusReceiver phoneScreenStatusReceiver = new PhoneScreenStatusReceiver();
    NetWorkStatusReceiver netWorkStatusReceiver = new NetWorkStatusReceiver();
    PackageStatusReceiver packageStatusReceiver = new PackageStatusReceiver();

    /**
     * Despite its name, this queues onto the single-thread executor rather than a Handler. Tasks
     * are dropped while the executor is null and only logged after shutdown.
     */
    private   void sendMessageToHandler(final int what,final Object obj){
        if (singleTaskExecutorService!=null) {
            try {
                singleTaskExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {

                        // Exceptions are caught per task, so one failing task is logged and the
                        // tasks queued behind it still run.
                        try {
                            doSingleTask(what, obj);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                NeoLog.i("push_debug","reject");
            }
        }

    }

    /**
     * Keeps one repeating minute task. Any existing task is cancelled first, and a timer that
     * rejects scheduling because it was cancelled is nulled, so the next call creates a new one.
     */
    private void initTimeTickTask(){

        if (timeTickTask != null) {
            try {
                timeTickTask.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        timeTickTask = new TimeTickTask();
        if (time_tick_timer == null) {
            time_tick_timer = new Timer();
        }
        try {
            time_tick_timer.schedule(timeTickTask, 60 * 1000, 60 * 1000);
        } catch (IllegalStateException e) {
            if (time_tick_timer != null) {
                try {
                    time_tick_timer.cancel();
                    time_tick_timer = null;
                } catch (Exception e1) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The message id is sent as text and the request id as the retcode, matching the Click message
     * built for the same tap.
     */
    private void trackNotificationClick(Context context, String packageName, long msgId, int requestId) {
        if (context != null) {
            Bundle notiBundle = new Bundle();
            notiBundle.putString("push_message_id", "" + msgId);
            notiBundle.putInt("push_message_retcode", requestId);
            notiBundle.putString("relate_id", AppUtil.getSolidDeviceID(context));
            notiBundle.putString("app_package", packageName);
            AppUtil.trackAppEvent(context, "push_message_click", "count", "1", notiBundle);
        }
    }

    private void trackUnregister(Context context,Bundle notiBundle){
        AppUtil.trackAppEvent(context, "push_app_unregister", "count", "1", notiBundle);
    }

    private void trackAppRegister(Context context, Bundle notiBundle) {
        if (context != null) {
            AppUtil.trackAppEvent(context, "push_app_register", "count", "1", notiBundle);
        }
    }

    private void trackActive(Context context, Bundle notiBundle) {
        if (context != null) {
            AppUtil.trackAppEvent(context, "push_app_active", "count", "1", notiBundle);
        }
    }

    /**
     * Debounces receiver callbacks on handlerThread. Each package event replaces any pending event
     * for the same package, and connectivity events collapse into one CONNECT_CHANGE posted 1200
     * ms after the last. For example, ADDED then REPLACED within 1.5 s yields a single
     * Package_Replace.
     */
    private  void dealPackageChangeAndNetChange(Context context, Intent intent){

        if (context!=null&&intent!=null){
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)){

                String pkgName = intent.getStringExtra("packinfo");
                Object obj = null;
                // Finds the object already used for this package's pending message. removeMessages
                // matches by reference, so reusing that object is what lets the old message be
                // cancelled.
                if (msgObjList!=null&&msgObjList.size()>0){
                    for (int i = 0;i<msgObjList.size();i++){
                        if (pkgName!=null&&pkgName.equals(msgObjList.get(i)+"")){
                            obj = msgObjList.get(i);
                            break;
                        }
                    }
                }
              if (broadcastEventHandler!=null){
                  if (obj!=null)
                    broadcastEventHandler.removeMessages(PACKAGE_ADD_EVENT,obj);
                  Message msg = broadcastEventHandler.obtainMessage();
                  msg.what = PACKAGE_ADD_EVENT;
                  if (obj!=null){
                      msg.obj = obj;
                  }else {
                      msg.obj = pkgName;
                  }
                  // The object is recorded so the next event for the same package can find it.
                  // broadcastEventHandler removes it once the event fires.
                  if (msgObjList!=null&&(!msgObjList.contains(msg.obj))) {
                      msgObjList.add(msg.obj);
                  }
                  broadcastEventHandler.sendMessageDelayed(msg,PackageChange_Dis_Time);
              }
            } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                // The first delivery after each registration reports the current state, not a
                // change, and is dropped.
                if (firstTimeRegisterNetWork) {
                    firstTimeRegisterNetWork = false;
                }else {
                    if (broadcastEventHandler != null) {
                        broadcastEventHandler.removeMessages(CONNECT_CHANGE);
                        Message msg = broadcastEventHandler.obtainMessage();
                        msg.what = CONNECT_CHANGE;
                        broadcastEventHandler.sendMessageDelayed(msg, NetWorkTChange_Dis_Time);
                    }
                }
            }else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)){
                String pkgName = intent.getStringExtra("packinfo");
                Object obj = null;
                if (msgObjList!=null&&msgObjList.size()>0){
                    for (int i = 0;i<msgObjList.size();i++){
                        if (pkgName!=null&&pkgName.equals(msgObjList.get(i)+"")){
                            obj = msgObjList.get(i);
                            break;
                        }
                    }
                }
                if (broadcastEventHandler!=null){
                    if (obj!=null) {
                        // A replace also cancels a pending add for the same package, so only the
                        // replace event is processed.
                        broadcastEventHandler.removeMessages(PACKAGE_REPLACED_EVENT, obj);
                        broadcastEventHandler.removeMessages(PACKAGE_ADD_EVENT, obj);
                    }
                    Message msg = broadcastEventHandler.obtainMessage();
                    msg.what = PACKAGE_REPLACED_EVENT;
                    if (obj!=null){
                        msg.obj = obj;
                    }else {
                        msg.obj = pkgName;
                    }
                    if (msgObjList!=null&&(!msgObjList.contains(msg.obj))) {
                        msgObjList.add(msg.obj);
                    }

                    broadcastEventHandler.sendMessageDelayed(msg,PackageChange_Dis_Time);
                }
            }

        }


    }


    /**
     * Builds and fires an intent from the common_* fields. common_control picks startService,
     * startActivity or sendBroadcast; any other value fires nothing. Failures are only logged.
     */
    private void  dealpackage(Context context,String packageName,String common_control,String common_action,String common_uri,String common_classname,Bundle commonbundle){


        try {

            Intent intent = null;

            // With both a URI and an action, non-broadcast targets get an intent with action and
            // data. Broadcasts get the action only here, and their data is set just before
            // sending.
            if (!TextUtils.isEmpty(common_uri) && !TextUtils.isEmpty(common_action)) {
                if (!("sendBroadcast".equals(common_control))) {
                    Uri uri = Uri.parse(common_uri);
                    intent = new Intent(common_action, uri);
                }else {
                    if (!TextUtils.isEmpty(common_action)) {
                        if (intent == null) {
                            intent = new Intent();
                        }
                        intent.setAction(common_action);
                    }
                }
            } else {

                if (!TextUtils.isEmpty(common_action)) {
                    if (intent == null) {
                        intent = new Intent();
                    }
                    if ("startService".equals(common_control)){
                        // startService with an action but no URI uses a new Intent(action) in
                        // place of the empty one created just above.
                        intent = new Intent(common_action);
                    }else {
                        intent.setAction(common_action);
                    }

                }
            }

            // Broadcast intents get no class name or package, so they reach every receiver that
            // matches the action.
            if (!TextUtils.isEmpty(common_classname)&&!("sendBroadcast".equals(common_control))){
                if (intent == null) {
                    intent = new Intent();
                }
                intent.setClassName(packageName, common_classname);
            }

            if (!TextUtils.isEmpty(packageName)&&!("sendBroadcast".equals(common_control))){
                if (intent == null) {
                    intent = new Intent();
                }
                intent.setPackage(packageName);
            }

            if (intent!=null&&commonbundle!=null){
                intent.putExtras(commonbundle);
            }


            if ("startService".equals(common_control)&&intent!=null) {
                context.startService(intent);
            }else if ("startActivity".equals(common_control)&&intent!=null){
                // FLAG_ACTIVITY_NEW_TASK is required when a Service context starts an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else if ("sendBroadcast".equals(common_control)&&intent!=null){
                // The URI is attached at send time, so a broadcast keeps its data even when the
                // intent was built from the action alone.
                if (!TextUtils.isEmpty(common_uri)) {
                    intent.setData(Uri.parse(common_uri));
                }
                NeoLog.i("push_debug","send broadcast action "+common_action);
                context.sendBroadcast(intent);
            }

        } catch (Exception e) {
          e.printStackTrace();
        }
    }
}
