/*
 * Sends commands from the host app to the push service by starting it with explicit-component
 * intents. Each intent's Bundle carries a "command" string, the package name and, for most
 * commands, the regid. registerPush either reactivates a saved regid or calls register, which
 * stops the app's own service and posts the register_app intent to the main looper 30 ms later.
 * The alias and topic calls share one pattern: check the arguments, read the regid from
 * SDKPrefEditor, throttle with static in-memory counters, send the command, then record the change
 * in SDKPrefEditor. registerPush and those calls bracket their work with AppUtil.addWhiteList and
 * resumeWhiteList.
 */
package cn.dradaria.neopush.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.Constant;
import cn.dradaria.analytic.util.NeoLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation")
public class NeoPushClient {
    /**
     * Single-thread executor; in this class only unRegisterPush uses it, so unregister jobs run
     * one after another off the caller's thread.
     */
    static ExecutorService mExecutorService;
    /**
     * In-memory burst counters for setAlias, setTopic and getSubscribeTopics. Each counts calls
     * made within INTERVAL of the stored time and resets to 0 once that gap reaches 20 s. A
     * process restart starts each counter at 0.
     */
    private static long setAliasCount = 0;
    private static long setTopicCount = 0;
    private static long getSubscribeTopicsCount = 0;
    /**
     * 20 000 ms window. A call passes when more than this has elapsed since the stored time, or
     * while its counter is below MAXCOUNT. With the stored time 5 s ago, calls pass until the
     * counter reaches 50, then return 1 until the gap exceeds 20 s.
     */
    private static final long INTERVAL = 1000 * 20;
    private static final long MAXCOUNT = 50;
    static {
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs requestUpgrade and uploadAppInfo first. If a non-empty RegID is stored in the "SaveReg"
     * preferences, it sends an "active" command reusing it; otherwise it calls register to create
     * one. Argument errors are caught and logged, so callers never see an exception.
     */
    public static void registerPush(final Context context, final String appId, final String appKey, final List<String> topic, final String alias) {
        AppUtil.addWhiteList();
        try {
            requestUpgrade(context);
            uploadAppInfo(context);
            // On this path a saved regid is reused only when the push package reports version code
            // 153 or higher. getPackageCode returns 0 for a missing package, so a missing package
            // always falls through to register.
            if (AppUtil.shouldUseNubiaPush(context)) { 
                String pkgName = "cn.dradaria.neopush";
                int code = getPackageCode(context, pkgName);
                if (code >= 153) { 
                    SDKUtils.checkNull(context, "context");
                    SDKUtils.checkNull(appId, "appId");
                    SDKUtils.checkNull(appKey, "appKey");
                    Context appContext = context.getApplicationContext();

                    String userinfo = "SaveReg";
                    SharedPreferences prefs = context.getSharedPreferences(userinfo, Context.MODE_PRIVATE);
                    String regid = prefs.getString("RegID", "");
                    if (regid != null && !regid.equals("")) { 
                        // The app's own service is stopped before the command goes to the
                        // component that AppUtil resolves.
                        stopMyService(context, appId, appKey, topic, alias);
                        Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
                        ComponentName component = AppUtil.getPushServiceComponentName(appContext);
                        intent.setComponent(component);
                        Bundle bundle = new Bundle();
                        bundle.putString("command", "active");
                        bundle.putString("package_name", context.getPackageName());
                        bundle.putString("reg_id", regid);
                        bundle.putString("appId", appId);
                        bundle.putString("appKey", appKey);
                        bundle.putString("alias", alias);
                        String topicstring = SDKUtils.generateTopicListToJSON(topic);
                        bundle.putString("topics", topicstring);

                        // The SDK version is stored under the caller's package name as its key.
                        bundle.putInt(context.getPackageName(), Constant.SDK_VERSION);
                        intent.putExtras(bundle);
                        NeoLog.i("SendActive push = " + intent.getComponent().getPackageName() + "   regid  " + regid);
                        appContext.startService(intent);
                    } else {
                        register(context, appId, appKey, topic, alias);
                    }
                } else {
                    register(context, appId, appKey, topic, alias);
                }
            } else {
                SDKUtils.checkNull(context, "context");
                SDKUtils.checkNull(appId, "appId");
                SDKUtils.checkNull(appKey, "appKey");
                Context appContext = context.getApplicationContext();

                String userinfo = "SaveReg";
                SharedPreferences prefs = context.getSharedPreferences(userinfo, Context.MODE_PRIVATE);
                String regid = prefs.getString("RegID", "");
                if (regid != null && !regid.equals("")) { 
                    stopMyService(context, appId, appKey, topic, alias);
                    Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
                    ComponentName component = AppUtil.getPushServiceComponentName(appContext);
                    intent.setComponent(component);
                    Bundle bundle = new Bundle();
                    bundle.putString("command", "active");
                    bundle.putString("package_name", context.getPackageName());
                    bundle.putString("reg_id", regid);
                    bundle.putString("appId", appId);
                    bundle.putString("appKey", appKey);
                    bundle.putString("alias", alias);
                    String topicstring = SDKUtils.generateTopicListToJSON(topic);

                    bundle.putString("topics", topicstring);
                    bundle.putInt(context.getPackageName(), Constant.SDK_VERSION);
                    intent.putExtras(bundle);
                    NeoLog.i("SendActive push = " + intent.getComponent().getPackageName() + "   regid  " + regid);
                    appContext.startService(intent);
                } else {
                    register(context, appId, appKey, topic, alias);
                }
            }
        } catch (IllegalArgumentException e1) {
            NeoLog.e("luzhi", "Illegal param………………………………………………");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on every path, because both catch blocks swallow their exception.
        AppUtil.resumeWhiteList();
    }

    /**
     * Works like the five-argument register, but first sends SET_ISDEBUG with the flag inside the
     * delayed task and never touches the whitelist.
     */
    private static void register(final Context context, final String appId,
                                 final String appKey, final List<String> topic, final String alias, final boolean isdebug) {
        SDKUtils.checkNull(context, "context");
        SDKUtils.checkNull(appId, "appId");
        SDKUtils.checkNull(appKey, "appKey");
        final Context appContext = context.getApplicationContext();
        stopMyService(context, appId, appKey, topic, alias);
        // The register intent goes out 30 ms after the stop command, on the main looper, so it is
        // never sent synchronously from this call.
        new Handler(context.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setIsDebug(appContext, isdebug);
                            // 构造sendmessage 发送命令
                            String regid = SDKUtils.generateRegId(appContext, appId, appKey);

                            Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
                            ComponentName component = AppUtil.getPushServiceComponentName(appContext);
                            intent.setComponent(component);
                            Bundle bundle = new Bundle();
                            bundle.putString("command", "register_app");
                            bundle.putString("appId", appId);
                            bundle.putString("appKey", appKey);
                            bundle.putString("package_name",
                                    context.getPackageName());
                            bundle.putString("reg_id", regid);
                            bundle.putString("alias", alias);
                            bundle.putInt(context.getPackageName(),
                                    Constant.SDK_VERSION);
                            String topicstring = SDKUtils.generateTopicListToJSON(topic);

                            bundle.putString("topics", topicstring);
                            intent.putExtras(bundle);
                            NeoLog.i("register push = " + intent.getComponent().getPackageName() + "   regid  " + regid);
                            appContext.startService(intent);
                            SDKPrefEditor.registerApp(context, appId, regid, appKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                30L);
    }

    /**
     * 向push service发送注册请求
     */
    private static void register(final Context context, final String appId,
                                 final String appKey, final List<String> topic, final String alias) {
        SDKUtils.checkNull(context, "context");
        SDKUtils.checkNull(appId, "appId");
        SDKUtils.checkNull(appKey, "appKey");
        final Context appContext = context.getApplicationContext();
        stopMyService(context, appId, appKey, topic, alias);
        new Handler(context.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppUtil.addWhiteList();
                            // 构造sendmessage 发送命令
                            String regid = SDKUtils.generateRegId(appContext, appId, appKey);

                            Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
                            ComponentName component = AppUtil.getPushServiceComponentName(appContext);
                            intent.setComponent(component);
                            Bundle bundle = new Bundle();
                            bundle.putString("command", "register_app");
                            bundle.putString("appId", appId);
                            bundle.putString("appKey", appKey);
                            bundle.putString("package_name",
                                    context.getPackageName());
                            bundle.putString("reg_id", regid);
                            bundle.putString("alias", alias);
                            bundle.putInt(context.getPackageName(),
                                    Constant.SDK_VERSION);
                            String topicstring = SDKUtils.generateTopicListToJSON(topic);

                            bundle.putString("topics", topicstring);
                            intent.putExtras(bundle);
                            NeoLog.i("register push = " + intent.getComponent().getPackageName() + "   regid  " + regid);
                            appContext.startService(intent);
                            SDKPrefEditor.registerApp(context, appId, regid, appKey);
                            AppUtil.resumeWhiteList();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtil.resumeWhiteList();
                        }
                    }
                },
                30L);
    }

    /**
     * Sends COMMAND_STOP to NeoPushService inside the calling app's own package, not to the
     * component AppUtil resolves. The id, key, topic and alias arguments are not read.
     */
    private static void stopMyService(Context context, String appId, String appKey, final List<String> topic, final String alias) {
        Intent intent = new Intent("COMMAND_STOP");
        ComponentName component = new ComponentName(context.getPackageName(), "cn.dradaria.neopush.service.NeoPushService");
        intent.setComponent(component);
        NeoLog.i("luzhi", "StopMySelf");
        context.getApplicationContext().startService(intent);
    }

    /**
     * Delivers the flag as the boolean extra IS_DEBUG to the same in-app service.
     */
    private static void setIsDebug(Context context, boolean isdebug) {
        Intent intent = new Intent("SET_ISDEBUG");
        intent.putExtra("IS_DEBUG", isdebug);
        ComponentName component = new ComponentName(context.getPackageName(), "cn.dradaria.neopush.service.NeoPushService");
        intent.setComponent(component);
        context.getApplicationContext().startService(intent);
    }

    /**
     * 向pushservice发送取消注册命令
     */
    public static void unRegisterPush(final Context context) {
        // The whole job runs on mExecutorService, so this returns at once and reports nothing.
        // Failures other than a null context are dropped silently.
        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SDKUtils.checkNull(context, "context");
                        String userinfo = "SaveReg";
                        SharedPreferences prefs = context.getSharedPreferences(userinfo, Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        // Clearing the saved RegID first makes the next registerPush take the
                        // register path, even when the unregister command below is not sent.
                        edit.putString("RegID", "");
                        edit.commit();
                        NeoLog.i("luzhi", "clear regid");
                        // The regid sent comes from SDKPrefEditor, not from the "SaveReg" value
                        // just cleared.
                        String regid = SDKPrefEditor.getRegId(context);
                        // The command is sent only when checkRegId does not reject the regid and a
                        // positive registration time is recorded.
                        if (!SDKUtils.checkRegId(context, "unregister_app", regid)
                                && SDKPrefEditor.appRegisterTime(context) > 0) {
                            Context appContext = context.getApplicationContext();
                            //构造命令
                            Intent intent = new Intent(
                                    "cn.dradaria.neopush.SEND_COMMAND");
                            ComponentName component = AppUtil
                                    .getPushServiceComponentName(appContext);
                            intent.setComponent(component);
                            Bundle bundle = new Bundle();
                            bundle.putString("command", "unregister_app");
                            bundle.putString("package_name",
                                    context.getPackageName());
                            bundle.putString("reg_id", regid);
                            intent.putExtras(bundle);
                            appContext.startService(intent);
                            SDKPrefEditor.unregisterPush(context);
                        }
                    } catch (IllegalArgumentException e1) {
                        NeoLog.i("luzhi", "UnregisterPush context is null");
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 给push服务器发送 setAlias命令
     */
    public static int setAlias(Context context, String alias) {
        int ret = 0;
        try {
            AppUtil.addWhiteList();
            SDKUtils.checkNull(context, "context");
            SDKUtils.checkNull(alias, "alias");
            String regid = SDKPrefEditor.getRegId(context);
            if (SDKUtils.checkRegId(context, "set_alias", regid)) {
                AppUtil.resumeWhiteList();
                ret = -1;
            } else {
                long time = System.currentTimeMillis() - SDKPrefEditor.aliasSetTime(context);

                // With time = 25 000 ms the first test passes and the counter resets to 0. With
                // time = 3 000 ms and setAliasCount = 50 both tests fail, and 1 is returned.
                if (time > INTERVAL || setAliasCount < MAXCOUNT) {
                    if ((time < INTERVAL)) {
                        setAliasCount++;
                    } else {
                        setAliasCount = 0;
                    }
                    Context appContext = context.getApplicationContext();
                    //构造命令
                    Intent intent = new Intent(
                            "cn.dradaria.neopush.SEND_COMMAND");
                    ComponentName component = AppUtil
                            .getPushServiceComponentName(appContext);
                    intent.setComponent(component);
                    Bundle bundle = new Bundle();
                    bundle.putString("command", "set_alias");
                    bundle.putString("package_name",
                            context.getPackageName());
                    bundle.putString("alias", alias);
                    bundle.putString("reg_id", regid);
                    intent.putExtras(bundle);

                    appContext.startService(intent);
                    // The alias is stored only after the command has been sent.
                    SDKPrefEditor.setAlias(context, alias);
                    AppUtil.resumeWhiteList();
                    ret = 0;
                } else {
                    AppUtil.resumeWhiteList();
                    ret = 1;
                }
            }

        } catch (IllegalArgumentException e1) {
            NeoLog.e("luzhi",
                    "Illegal param………………………………………………");
            AppUtil.resumeWhiteList();
            ret = 2;
        }
        return ret;
    }

    /**
     * 给push服务器发送 setTopic命令
     */
    public static int setTopic(Context context, List<String> topic) {
        int ret = 0;
        try {
            AppUtil.addWhiteList();
            SDKUtils.checkNull(context, "context");
            SDKUtils.checkNull(topic, "topic");
            SDKUtils.checkTopicList(topic);
            String regid = SDKPrefEditor.getRegId(context);
            if (SDKUtils.checkRegId(context, "set_topic", regid)) {
                AppUtil.resumeWhiteList();
                ret = -1;
            } else {
                long time = System.currentTimeMillis() - SDKPrefEditor.topicSubscribeTime(context);
                // An empty list fails here even when not throttled, so it returns 1 without
                // sending anything.
                if ((time > INTERVAL || setTopicCount < MAXCOUNT)
                        && topic.size() > 0) {
                    if (time < INTERVAL) {
                        setTopicCount++;
                    } else {
                        setTopicCount = 0;
                    }
                    Context appContext = context.getApplicationContext();
                    //构造命令
                    String topicstring = SDKUtils.generateTopicListToJSON(topic);
                    Intent intent = new Intent(
                            "cn.dradaria.neopush.SEND_COMMAND");
                    ComponentName component = AppUtil
                            .getPushServiceComponentName(appContext);
                    intent.setComponent(component);
                    Bundle bundle = new Bundle();
                    bundle.putString("command", "set_topic");
                    bundle.putString("package_name",
                            context.getPackageName());
                    bundle.putString("topics", topicstring);
                    // The regid is read from SDKPrefEditor again rather than taken from the local
                    // copy.
                    bundle.putString("reg_id",
                            SDKPrefEditor.getRegId(context));
                    intent.putExtras(bundle);
                    appContext.startService(intent);
                    SDKPrefEditor.setTopic(context, topic);
                    AppUtil.resumeWhiteList();
                    ret = 0;
                } else {
                    AppUtil.resumeWhiteList();
                    ret = 1;
                }
            }

        } catch (IllegalArgumentException e1) {
            NeoLog.e("luzhi", "Illegal param………………………………………………");
            AppUtil.resumeWhiteList();
            ret = 2;
        }
        return ret;
    }

    /**
     * Sends unset_topic with no rate limit. The send needs a non-empty list and either a positive
     * stored subscribe time or a negative topic-query time; otherwise it returns 1. Return codes
     * match setTopic.
     */
    public static int unsetTopic(Context context, List<String> topic) {
        int ret = 0;
        try {
            AppUtil.addWhiteList();
            SDKUtils.checkNull(context, "context");
            SDKUtils.checkNull(topic, "topic");
            SDKUtils.checkTopicList(topic);
            String regid = SDKPrefEditor.getRegId(context);
            if (SDKUtils.checkRegId(context, "unset_topic", regid)) {
                AppUtil.resumeWhiteList();
                ret = -1;
            } else {
                if ((SDKPrefEditor.topicSubscribeTime(context) > 0
                        || SDKPrefEditor.topicGetTime(context) < 0)
                        && topic.size() > 0) {
                    Context appContext = context.getApplicationContext();
                    //构造命令
                    String topicstring = SDKUtils.generateTopicListToJSON(topic);
                    Intent intent = new Intent(
                            "cn.dradaria.neopush.SEND_COMMAND");
                    ComponentName component = AppUtil
                            .getPushServiceComponentName(appContext);
                    intent.setComponent(component);
                    Bundle bundle = new Bundle();
                    bundle.putString("command", "unset_topic");
                    bundle.putString("package_name",
                            context.getPackageName());
                    bundle.putString("topics", topicstring);
                    bundle.putString("reg_id", regid);
                    intent.putExtras(bundle);
                    appContext.startService(intent);
                    SDKPrefEditor.unsetTopic(context, topic);
                    AppUtil.resumeWhiteList();
                    ret = 0;
                } else {
                    AppUtil.resumeWhiteList();
                    ret = 1;
                }
            }

        } catch (IllegalArgumentException e1) {
            NeoLog.e("luzhi", "Illegal param………………………………………………");
            AppUtil.resumeWhiteList();
            ret = 2;
        }
        return ret;
    }

    /**
     * Throttled like setAlias, with its own counter. Unlike the other calls, it catches every
     * Exception and returns 2.
     */
    public static int getSubscribeTopics(Context context) { // 获取当前已订阅主题
        int ret = 0;
        try {
            AppUtil.addWhiteList();
            SDKUtils.checkNull(context, "context");
            String regid = SDKPrefEditor.getRegId(context);
            if (SDKUtils.checkRegId(context, "getTopics", regid)) {
                AppUtil.resumeWhiteList();
                ret = -1;
            } else {
                long time = System.currentTimeMillis() - SDKPrefEditor.topicGetTime(context);
                if (time > INTERVAL || getSubscribeTopicsCount < MAXCOUNT) {
                    if (time < INTERVAL) {
                        getSubscribeTopicsCount++;
                    } else {
                        getSubscribeTopicsCount = 0;
                    }
                    Context appContext = context.getApplicationContext();
                    //构造命令
                    Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
                    ComponentName component = AppUtil.getPushServiceComponentName(appContext);
                    intent.setComponent(component);
                    Bundle bundle = new Bundle();
                    bundle.putString("command", "getTopics");
                    bundle.putString("package_name",
                            context.getPackageName());
                    bundle.putString("reg_id", regid);
                    intent.putExtras(bundle);
                    appContext.startService(intent);
                    // Called after the command is sent; its return value is not used here.
                    SDKPrefEditor.getTopics(context);
                    AppUtil.resumeWhiteList();
                    ret = 0;

                } else {
                    AppUtil.resumeWhiteList();
                    ret = 1;
                }

            }

        } catch (Exception e) {
            AppUtil.resumeWhiteList();
            ret = 2;
        }
        return ret;
    }

    /**
     * Sends send_click with the package name and message id. The fields are built in a separate
     * Bundle and merged in with putAll, and the service is started from the given context rather
     * than the application context.
     */
    public static void onPassThroughMessageClick(Context context,
                                                 long messageID) {
        try {
            SDKUtils.checkNull(context, "context");
            Bundle extra = new Bundle();
            extra.putString("package_name", context.getPackageName());
            extra.putLong("message_id", messageID);

            Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
            ComponentName component = AppUtil.getPushServiceComponentName(context
                    .getApplicationContext());
            intent.setComponent(component);

            Bundle b = new Bundle();
            b.putString("command", "send_click");
            b.putAll(extra);
            intent.putExtras(b);
            context.startService(intent);
        } catch (IllegalArgumentException e1) {
            NeoLog.e("luzhi", "Illegal param………………………………………………");
        }
    }

    /**
     * True when the stored last request time for key is more than 10 s away in either direction.
     * Because of Math.abs, a stored time 15 s in the future also passes: 15 000 > 10 000.
     */
    private static boolean shouldSendRegRequest(Context context, String key) {
        NeoLog.i("luzhi", "当前时间" + System.currentTimeMillis() + "       " + "上次注册时间" + SDKPrefEditor.getLastRegRequestTime(context, key));
        return Math.abs(System.currentTimeMillis() - SDKPrefEditor.getLastRegRequestTime(context, key)) > 10000L;
    }

    /**
     * Returns the versionCode of the named package, or 0 when the package is not installed. Every
     * version gate in this class treats 0 as too low.
     */
    private static int getPackageCode(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        int code = 0;
        try {
            PackageInfo pi = pm
                    .getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            code = pi.versionCode;
            NeoLog.i("luzhi", "neopush packageinfo  " + pi.versionCode + "   " + pi.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return code;
    }

    private static void uploadAppInfo(Context context) {
        try {
            AppUtil.uploadVersion(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a push package with version code 119 to 155, except 152, broadcasts an update check at
     * most once per 7 days: 60*60*1000*24*7 = 604 800 000 ms, which still fits in an int. The
     * request time is saved before the broadcast is scheduled 60 s later, so a failed broadcast
     * still waits a full week.
     */
    private static void requestUpgrade(final Context context) {
        if (context != null) {
            int code = getPackageCode(
                    context, "cn.dradaria.neopush");
            if (code <= 155 && code >= 119 && code != 152) {

                if (System.currentTimeMillis() - AppUtil.getLastRequestUpdateTime(context) > 60 * 60 * 1000 * 24 * 7) {
                    AppUtil.setRequestUpdateTime(context);
                    new Handler(context.getMainLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction("cn.dradaria.neopush.CHECK_UPDATE");
                                        NeoLog.i("luzhi", "luzhi have send update broadcast");
                                        if (NeoPushClient.getPackageCode(context, "cn.dradaria.neopush") >= 124) {
                                            intent.setData(Uri.parse("package://"));
                                        }
                                        context.sendBroadcast(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            },
                            60000L);
                }
            }
        }
    }

    /**
     * 向push service发送ping命令
     */
    public static void makePushActive(Context context) {
        if (context != null) {
            try {
                Context appContext = context.getApplicationContext();
                Intent intent = new Intent(
                        "send_ping");
                ComponentName component = AppUtil
                        .getPushServiceComponentName(appContext);
                intent.setComponent(component);
                context.startService(intent);
            } catch (Exception e) {
            }
        }
    }
}
