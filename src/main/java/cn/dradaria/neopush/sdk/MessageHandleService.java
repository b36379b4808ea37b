/*
 * Receives push results and messages handed in through a static job queue and routes each one to
 * the receiver stored with it. Every start command queues a task on one single-thread executor,
 * which takes the oldest job and either converts a command acknowledgement into a result object
 * or, for a published message, binds to the push service, fetches the full click or pass-through
 * data and dispatches it. For clicks it also carries out the notification's action (open a link,
 * launch an app, activity, service or broadcast) and reports the click back to the push service.
 * After each piece of work a stop is scheduled four seconds later, and any new start cancels it
 * first.
 */
package cn.dradaria.neopush.sdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neopush.ControllerMessageHandler;
import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.service.aidl.INBPushService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Started-only service; the executor and the handler are per-instance, while the job queue is
 * static and outlives instances.
 */
public class MessageHandleService extends Service {

    /**
     * Posts the delayed stop on the thread that created it and holds the service only weakly, so a
     * pending message keeps nothing alive; a message arriving after the service is collected is
     * ignored.
     */
    private static class ServiceHandler extends Handler {
        public final int STOP = 1;
        WeakReference<MessageHandleService> weakReference;

        public ServiceHandler(MessageHandleService service) {
            weakReference = new WeakReference<MessageHandleService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == STOP) {
                MessageHandleService messageHandleService = weakReference.get();
                if (messageHandleService != null) {
                    NeoLog.i("devtag", "MessageHandleService stop");
                    messageHandleService.stopSelf();
                }
            }
        }
    }

    /**
     * Pairs the intent carrying a result or message with the receiver that should get the
     * callbacks for it.
     */
    public static class MessageHandleJob {
        private Intent intent;
        private PushMessageReceiver receiver;

        public MessageHandleJob(PushMessageReceiver receiver, Intent intent) {
            this.receiver = receiver;
            this.intent = intent;
        }

        public PushMessageReceiver getHandleReceiver() {
            return receiver;
        }

        public Intent getIntent() {
            return intent;
        }
    }

    /**
     * Jobs must be added with addJob before the start command that handles them; each start
     * consumes at most one job, oldest first.
     */
    private static ConcurrentLinkedQueue<MessageHandleJob> mJobs = new ConcurrentLinkedQueue<MessageHandleJob>();

    ServiceHandler handler;
    /**
     * One worker thread runs all jobs and remote calls in order, so only one job's callbacks are
     * being delivered at any time.
     */
    ExecutorService singleTaskExecutorService = Executors
            .newSingleThreadExecutor();

    int bindCount = 0;

    public static void addJob(MessageHandleJob job) {
        if (job != null) {
            mJobs.add(job);
        }
    }

    /**
     * Runs on the executor thread; the start intent is only checked for null, and all data comes
     * from the polled job's own intent, so an empty queue makes the call a no-op.
     */
    void onHandleIntent(Intent intent) {
        NeoLog.i("MessageHandleService onHandleIntent");
        if (intent != null) {

            MessageHandleJob job = mJobs.poll();
            if (job != null) {

                Bundle bundle = job.getIntent().getExtras();
                if (bundle != null) {
                    // A missing "message_type" reads as 0, which is then treated as a command
                    // result.
                    int type = bundle.getInt("message_type");
                    NeoLog.i("MessageHandleService onHandleIntent messageType=" + type);
                    // a PUBLISH is a received message, every other type is a command result
                    if (type == MessageHeader.PUBLISH) {
                        int subType = bundle.getInt("message_sub_type");
                        NeoLog.i("MessageHandleService onHandleIntent subMessageType=" + subType);
                        switch (subType) {
                            case 1:
                                handlePassThroughMessage(job);
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                handleClickMessage(job);
                                break;
                            default:
                                break;

                        }

                    } else {
                        // A missing result code defaults to -1 and so counts as a failure; only
                        // exactly 0 is success, and the failure reason is copied only on failure.
                        int resultCode = bundle.getInt("result_code", -1);
                        NeoPushCommandMessage result = new NeoPushCommandMessage();
                        NeoLog.i("MessageHandleService command resultCode = " + resultCode);
                        if (resultCode == 0) {
                            result.setResult(true);
                        } else {
                            result.setResult(false);
                            result.setReason(bundle.getString("reason"));
                        }

                        switch (type) {
                            case MessageHeader.REGACK:
                                if(result.isResult()) {
                                    // The registration values are read back from the SDK
                                    // preferences and copied into the "SaveReg" file only when the
                                    // registration ID is non-null and non-empty.
                                    String id = SDKPrefEditor.getRegId(MessageHandleService.this.getApplicationContext());
                                    String appId = SDKPrefEditor.getAppId(MessageHandleService.this.getApplicationContext());
                                    String appKey = SDKPrefEditor.getAppKey(MessageHandleService.this.getApplicationContext());
                                    if (!((id == null) || id.equals(""))) {
                                        SharedPreferences appReg = MessageHandleService.this.getSharedPreferences("SaveReg", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = appReg.edit();
                                        editor.putString("RegID", id);
                                        editor.putString("appID", appId);
                                        editor.putString("appKey", appKey);
                                        // commit writes synchronously, which is acceptable here
                                        // because this runs on the worker thread, not the main
                                        // thread.
                                        editor.commit();
                                        NeoLog.i("devtag", "registe success save regid success");
                                    }
                                }
                                result.setCommand("register_app");
                                // The register callback fires whether or not registration
                                // succeeded; only the saving of IDs depends on success.
                                job.getHandleReceiver().onReceiveRegisterResult(result);
                                break;
                            case MessageHeader.UNREGACK:
                                result.setCommand("unregister_app");
                                job.getHandleReceiver().onCommandResult(result);
                                break;
                            case MessageHeader.ACTIVEACK:
                                result.setCommand("active");
                                job.getHandleReceiver().onCommandResult(result);
                                break;
                            case MessageHeader.SUBACK:
                                result.setCommand("set_topic");
                                job.getHandleReceiver().onCommandResult(result);
                                break;
                            case MessageHeader.SETALIASACK:
                                result.setCommand("set_alias");
                                job.getHandleReceiver().onCommandResult(result);
                                break;
                            case MessageHeader.UNSUBACK:
                                result.setCommand("unset_topic");
                                job.getHandleReceiver().onCommandResult(result);
                                break;
                            case MessageHeader.GETSUBACK:
                                // A result code of -1000 is reported as a failed "getTopics"
                                // command; any other code, including 0, parses the "topics" string
                                // into a list for the topics callback.
                                if (resultCode == -1000) {
                                    result.setCommand("getTopics");
                                    job.getHandleReceiver().onCommandResult(result);
                                } else {
                                    String topicStr = bundle.getString("topics");
                                    List<String> topics = SDKUtils.parseTopicJSONToList(topicStr);
                                    job.getHandleReceiver().onReceiveTopicsResult(topics);
                                }

                                break;

                        }
                        // Only the command branch schedules the stop here; the message branches
                        // schedule it from their asynchronous work, and unhandled subtypes
                        // schedule none.
                        delayStopSelf();
                    }
                }
            }
        }

    }

    /**
     * Binds to the push service and, once connected, fetches the full data of the clicked message
     * by ID on the worker thread, then notifies the receiver, performs the click action and
     * reports the click.
     */
    private void handleClickMessage(MessageHandleJob job) {
        try {
            bindCount++;
            NeoLog.i("MessageHandleService handleClickMessage");
            Bundle b = job.getIntent().getExtras();

            // A missing "message_id" reads as 0 and is still sent to the remote lookup.
            final long messageId = b.getLong("message_id");
            NeoLog.i("MessageHandleService handleClickMessage messageId=" + messageId);
            String packageName = null;
            // Depending on an AppUtil check, the bind targets either the fixed shared push package
            // or this app's own package; the service class name is the same in both cases.
            if (AppUtil.shouldUseNubiaPush(this.getApplicationContext())) {
                packageName = "cn.dradaria.neopush";
            } else {
                packageName = this.getPackageName();
            }

            Intent i = new Intent();

            NeoLog.i("MessageHandleService handleClickMessage packageName = " + packageName);
            i.setComponent(new ComponentName(packageName, "cn.dradaria.neopush.service.NeoPushService"));

            ServiceConnection conn = new ServiceConnection() {
                public void onServiceConnected(ComponentName name,
                                               final IBinder service) {
                    try {
                        final ServiceConnection conn = this;
                        // The remote call is moved off the main thread, where connection callbacks
                        // arrive; if the executor was shut down in onDestroy, execute throws and
                        // only the log below runs.
                        singleTaskExecutorService.execute(new Runnable() {
                            public void run() {

                                NeoLog.i("sdktag",
                                        "MessageHandleService handleClickMessage onServiceConnected");
                                try {
                                    // A null result means nothing is delivered, but the connection
                                    // is still released in finally.
                                    Bundle result = INBPushService.Stub
                                            .asInterface(service)
                                            .getClickedMessage(messageId,
                                                    getPackageName());

                                    if (result != null) {
                                        NeoLog.i("MessageHandleService handleClickMessage result != null");
                                        // The receiver is called first; if it throws, the click
                                        // action and the click report are skipped, though the
                                        // finally block still unbinds and schedules the stop.
                                        job.getHandleReceiver()
                                                .onNotificationMessageClick(
                                                        NeoPushMessage.fromBundle(result));
                                        onMessageClick(result);
                                        sendClickMessage(result);
                                    }

                                } catch (Exception e) {
                                    NeoLog.i("sdktag",
                                            "MessageHandleService handleClickMessage execption="
                                                    + e.getMessage());
                                    e.printStackTrace();
                                } finally {
                                    // Unbinding and scheduling the stop happen in finally, so they
                                    // run once per connected task, whether the lookup succeeded,
                                    // returned null or threw.
                                    unbindService(conn);
                                    delayStopSelf();
                                }
                            }
                        });

                    } catch (Exception e) {
                        NeoLog.i("devtag", "excutor reject 3");

                    }

                }

                public void onServiceDisconnected(ComponentName name) {
                    NeoLog.i("sdktag",
                            "MessageHandleService handleClickMessage onServiceDisconnected");
                }

            };

            NeoLog.i("devtag", "bing NeoPushService"
                    + i.getComponent().getClassName() + "        "
                    + i.getComponent().getPackageName());
            // BIND_AUTO_CREATE starts the push service if it isn't running; the returned flag is
            // only logged.
            boolean bindResult = bindService(i, conn, Context.BIND_AUTO_CREATE);
            NeoLog.i("devtag", "bind " + bindResult);

        } catch (Exception e) {
            NeoLog.i("sdktag",
                    "MessageHandleService handleClickMessage execption="
                            + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Performs the action a clicked notification asks for, chosen by "message_type" in the fetched
     * bundle; the "extra" string is parsed into a key map for cases 3, 4 and 6.
     */
    private void onMessageClick(Bundle b) {
        String extStr = b.getString("extra");
        Map<String, String> extraMap = AppUtil.parseExtra(extStr);

        int type = b.getInt("message_type");
        NeoLog.i("onMessageClick messageType=" + type);
        switch (type) {
            // Type 3 opens "web_uri" with a view intent; NEW_TASK is required because
            // startActivity is called from a service context.
            case 3:
                if (extraMap != null && !TextUtils.isEmpty(extraMap.get("web_uri"))) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(extraMap.get("web_uri")));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                break;

            // Type 4 does the same with "download_uri"; nothing happens when the map is null or
            // the key is empty.
            case 4:

                if (extraMap != null
                        && !TextUtils.isEmpty(extraMap.get("download_uri"))) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(extraMap.get("download_uri")));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(i);

                }
                break;

            // Type 5 launches an app; the shared push package itself is excluded.
            case 5:
                String appPackageName = b.getString("package_name");
                NeoLog.i("NOTIFICATION_LAUNCH_APP package=" + appPackageName);

                if (!"cn.dradaria.neopush".equals(appPackageName)) {

                    String extraObj = b.getString("extra");
                    JSONObject jsonObject = null;
                    boolean isOpen = false;
                    // The installed version code of the target app is compared against the
                    // "targetVersion" given in the extra JSON.
                    int packageCode = AppUtil.getPackageCode
                            (getApplicationContext(), appPackageName);
                    String targetVersion = null;
                    try {
                        // Any parse failure, missing key or non-numeric version lands in the catch
                        // and falls back to a plain launch. For example, an installed code of 120
                        // with targetVersion "100" and isOpen "true" opens the configured target,
                        // while targetVersion "200" launches the app normally.
                        jsonObject = new JSONObject(extraObj);
                        targetVersion = jsonObject.getString("targetVersion");
                        isOpen = "true".equals(jsonObject.getString("isOpen"));
                        // only open the configured target when the installed version is new enough
                        if (packageCode >= Integer.valueOf(targetVersion)
                                && isOpen) {

                        } else {
                            isOpen = false;
                        }
                    } catch (Exception e) {
                        isOpen = false;

                    }

                    // The plain launch uses the package's launcher intent; an app with no launcher
                    // activity, or not installed, gives null and nothing starts.
                    if (!isOpen) {
                        Intent intent = getApplicationContext()
                                .getPackageManager()
                                .getLaunchIntentForPackage(appPackageName);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    } else {
                        try {
                            // All four keys are required; if any is missing the whole custom
                            // launch is abandoned without falling back to the launcher intent.
                            String action = jsonObject.getString("action");
                            String uri = jsonObject.getString("uri");
                            String launchClassName = jsonObject.getString("className");
                            String launchType = jsonObject.getString("type");

                            Bundle extra = null;
                            String extraString = null;
                            String[] strs = null;

                            // extras are encoded as "key$=value$$key$=value"
                            try {
                                extraString = jsonObject.getString("extra");
                                strs = extraString.split("\\$\\$");
                            } catch (Exception e) {
                                NeoLog.i("devtag", "json错误" + e.getMessage());
                            }
                            // For example "a$=1$$b$=2" gives a=1 and b=2; an entry without "$=",
                            // one with an empty value such as "d$=" (trailing empty parts are
                            // dropped by split), or one with two separators is skipped.
                            if (strs != null && strs.length > 0) {
                                extra = new Bundle();
                                for (int i = 0; i < strs.length; i++) {
                                    String str = strs[i];
                                    String[] keyvalue = null;
                                    if (str != null) {
                                        keyvalue = str.split("\\$=");
                                    }
                                    if (keyvalue != null && keyvalue.length == 2) {
                                        extra.putString(keyvalue[0], keyvalue[1]);
                                    }

                                }
                            }

                            // Launches the configured target in the app's package, using the
                            // launch kind from "type".
                            dealpackage(getApplicationContext(), appPackageName
                                    , launchType, action, uri, launchClassName, extra);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                break;

            // Type 6 starts an activity in the target package, using "intent_uri" from the extra
            // map as the intent action.
            case 6:

                appPackageName = b.getString("package_name");
                if (!"cn.dradaria.neopush"
                        .equals(appPackageName)) {

                    String extraObj2 = b.getString("extra");
                    NeoLog.i("NOTIFICATION_LAUNCH_ACTIVITY package="
                            + extraObj2);
                    if (extraMap != null
                            && !TextUtils.isEmpty(extraMap.get("intent_uri"))) {
                        Intent intent = new Intent();
                        intent.setPackage(b.getString("package_name"));
                        intent.setAction(extraMap.get("intent_uri"));
                        // The resolve check keeps startActivity from throwing when no activity in
                        // that package handles the action.
                        if (null != getPackageManager().resolveActivity(intent,
                                0)) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The message's "content" string is forwarded as an extra only when it
                            // is non-empty.
                            String value = b.getString("content");
                            if (!TextUtils.isEmpty(value)) {
                                intent.putExtra("content", value);
                            }
                            startActivity(intent);
                        }
                    }

                }

                break;
        }
    }

    /**
     * Binds to the push service, fetches every pending pass-through message for this package and
     * delivers those not consumed internally to the job's receiver.
     */
    private void handlePassThroughMessage(final MessageHandleJob job) {
        try {

            NeoLog.i("MessageHandleService handlePassThroughMessage");

            String packageName = null;
            if (AppUtil.shouldUseNubiaPush(this.getApplicationContext())) {
                packageName = "cn.dradaria.neopush";
            } else {
                packageName = this.getPackageName();
            }

            Intent i = new Intent();
            i.setComponent(new ComponentName(packageName,
                    "cn.dradaria.neopush.service.NeoPushService"));
            ServiceConnection conn = new ServiceConnection() {
                public void onServiceConnected(ComponentName name,
                                               final IBinder service) {

                    NeoLog.i("sdktag",
                            "MessageHandleService handlePassThroughMessage onServiceConnected");
                    try {
                        final ServiceConnection conn = this;
                        // As with clicks, the remote fetch runs on the worker thread, and execute
                        // fails only after onDestroy has shut the executor down.
                        singleTaskExecutorService.execute(new Runnable() {
                            public void run() {
                                try {

                                    Bundle result = INBPushService.Stub
                                            .asInterface(service)
                                            .getPassthroughMessageList(
                                                    getPackageName());
                                    if (result != null) {
                                        NeoLog.i("sdktag",
                                                "MessageHandleService handlePassThroughMessage="
                                                        + result.toString());
                                        // The fetched bundle is converted to a list; a null or
                                        // empty list means no callback is made.
                                        List<NeoPushMessage> messages = NeoPushMessage
                                                .fromBundleList(result);
                                        if (messages != null && messages.size() > 0) {
                                            List<NeoPushMessage> handled = new ArrayList<NeoPushMessage>();
                                            for (NeoPushMessage m : messages) {
                                                NeoLog.i("sdktag",
                                                        "MessageHandleService handlePassThroughMessage ="
                                                                + m.toString());
                                                // messages sourced from the push service itself are handled internally
                                                if (getPackageName() != null
                                                        && !getPackageName()
                                                        .equals("cn.dradaria.neopush")) {

                                                    // Content that isn't JSON or has no "source" key
                                                    // throws, is silently caught, and leaves the message
                                                    // in the list for the app.
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(
                                                                m.getContent());
                                                        if (jsonObject != null) {
                                                            String source = jsonObject
                                                                    .getString("source");

                                                            // Messages whose source matches the fixed value are
                                                            // passed to ControllerMessageHandler and marked as
                                                            // handled.
                                                            if (source != null
                                                                    && source.equals("NubiaPush")) {
                                                                ControllerMessageHandler
                                                                        .handlePassthroughMessage(
                                                                                m.getContent(),
                                                                                getApplicationContext());
                                                                handled.add(m);
                                                            }

                                                        }
                                                    } catch (Exception e) {

                                                    }

                                                }

                                            }
                                            // Handled messages are removed after the loop so the
                                            // list isn't modified while it is being iterated.
                                            for (NeoPushMessage m : handled) {
                                                messages.remove(m);
                                            }
                                            // The receiver is called only if some message remains
                                            // after the internal ones are removed.
                                            if (messages != null
                                                    && messages.size() > 0) {
                                                job.getHandleReceiver()
                                                        .onReceivePassThroughMessage(
                                                                messages);
                                            }

                                        }

                                    }

                                } catch (Exception e) {
                                    NeoLog.i("sdktag",
                                            "MessageHandleService handlePassThroughMessage execption="
                                                    + e.getMessage());
                                    e.printStackTrace();
                                } finally {
                                    // Unbinding and the delayed stop run in finally, whatever the
                                    // outcome of the fetch or the callbacks.
                                    unbindService(conn);
                                    delayStopSelf();
                                }

                            }
                        });
                    } catch (Exception e) {
                        NeoLog.i("devtag", "excutor reject 2");

                    }

                }

                public void onServiceDisconnected(ComponentName name) {
                    NeoLog.i("sdktag",
                            "MessageHandleService handlePassThroughMessage onServiceDisconnected");
                }

            };

            // The bind result is ignored; if the bind fails, no task runs, so nothing here
            // schedules a stop.
            bindService(i, conn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            NeoLog.i("sdktag",
                    "MessageHandleService handlePassThroughMessage execption="
                            + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reports a click to the push service through a start command with the "SEND_COMMAND" action
     * and the "send_click" command.
     */
    private void sendClickMessage(Bundle bundle) {
        NeoLog.i("MessageHandleService sendClickMessage messageid="
                + bundle.getLong("message_id"));
        Intent i = new Intent("cn.dradaria.neopush.SEND_COMMAND");
        i.setComponent(AppUtil.getPushServiceComponentName(getApplicationContext()));
        Bundle msgBundle = new Bundle();
        msgBundle.putString("command", "send_click");
        // putAll runs after the command is set, so a "command" key inside the clicked bundle would
        // replace it.
        msgBundle.putAll(bundle);
        i.putExtras(msgBundle);

        startService(i);
    }

    public void onCreate() {
        super.onCreate();
        // The handler is created here on the main thread, so STOP messages are handled there even
        // when sent from the worker thread.
        handler = new ServiceHandler(this);
    }

    /**
     * Cancels the pending stop and shuts the executor down; tasks already queued still run, but
     * later execute calls are rejected and only logged.
     */
    public void onDestroy() {
        NeoLog.i("devtag", "intentservice  ondestroy");
        try {

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            singleTaskExecutorService.shutdown();
        } catch (Exception e) {

        }
        super.onDestroy();

    }

    @Override
    public boolean onUnbind(Intent intent) {
        NeoLog.i("devtag", "intentservice  onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A new start cancels any pending stop, so the service stays alive while a new job is
        // queued.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        try {
            // Jobs are handled in the order their start commands arrive because there is only one
            // worker thread.
            singleTaskExecutorService.execute(new Runnable() {
                public void run() {
                    onHandleIntent(intent);
                }
            });
        } catch (Exception e) {

            NeoLog.i("devtag", "excutor reject 1");

        }

        // The base class's return value sets the restart mode after the process is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        NeoLog.i("devtag", "onLowMemory");
        // Drops the pending stop message, so the service stays up until a later job schedules a
        // new one.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NeoLog.i("devtag", "onTaskRemoved");

        if (handler != null) {
            // Same as on low memory: the pending stop is dropped and not rescheduled here.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Only the most recently scheduled stop counts. For example, job A finishes at t=0 and
     * schedules a stop for 4 s; job B finishes at t=3 s, clears it and moves the stop to 7 s.
     */
    private void delayStopSelf() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            Message msg = handler.obtainMessage();
            msg.what = handler.STOP;
            handler.sendMessageDelayed(msg, 4000);
        }
    }

    /**
     * Builds and fires an intent for the app's package from the configured action, URI, class name
     * and extras; "type" selects service, activity or broadcast, and any other type sends nothing.
     */
    private void dealpackage(Context context, String packageName, String type,
                             String action, String uri, String launchClassName, Bundle extra) {
        Intent intent = null;

        // Action with URI builds a view-style intent for both service and activity. For example,
        // type "startActivity", action "A" and URI "u" gives Intent(A, u), then the class,
        // package, extras and NEW_TASK are added.
        if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(action) && !"sendBroadcast".equals(type)) {

            Uri uri1 = Uri.parse(uri);

            intent = new Intent(action, uri1);
        } else if (!TextUtils.isEmpty(action)) {
            if (intent == null) {
                intent = new Intent();
            }

            // For "startService" without a URI, a fresh intent with only the action replaces the
            // one just created; for other types the action is set on it.
            if ("startService".equals(type)) {

                intent = new Intent(action);

            } else {
                intent.setAction(action);

            }

        }
        // Broadcasts get no class name and no package, so a broadcast goes out with just its
        // action, URI data and extras.
        if (!TextUtils.isEmpty(launchClassName) && !"sendBroadcast".equals(type)) {
            if (intent == null) {
                intent = new Intent();
            }
            intent.setClassName(packageName, launchClassName);
        }

        // Setting the package after the class name keeps both; the package limits resolution to
        // the target app.
        if (!TextUtils.isEmpty(packageName) && !"sendBroadcast".equals(type)) {
            if (intent == null) {
                intent = new Intent();
            }
            intent.setPackage(packageName);
        }

        if (intent != null && extra != null) {
            intent.putExtras(extra);
        }

        // Nothing is launched when no intent could be built, for example a broadcast whose action
        // is empty.
        if ("startService".equals(type) && intent != null) {
            context.startService(intent);
        } else if ("startActivity".equals(type) && intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if ("sendBroadcast".equals(type) && intent != null) {
            // For broadcasts the URI is attached as data here, because the first branch skips the
            // URI for that type.
            if (!TextUtils.isEmpty(uri)) {
                intent.setData(Uri.parse(uri));
            }
            context.sendBroadcast(intent);
        }

    }

}
