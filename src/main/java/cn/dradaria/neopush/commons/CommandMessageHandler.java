package cn.dradaria.neopush.commons;

import android.content.Context;
import android.content.Intent;

import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.neopush.protocol.model.message.ActiveAck;
import cn.dradaria.neopush.protocol.model.message.RegisterMsg;
import cn.dradaria.neopush.protocol.model.message.SettingMsg;
import cn.dradaria.neopush.protocol.model.message.SubScribeMsg;

/**
 * Hands the server's command acks to the registered app: the push service delivers them to the
 * app's PushMessageHandler with the ack type as message_type and the return code as result_code
 * (0 = success).
 */
public class CommandMessageHandler {

    /**
     * A successful SetDevice is remembered, so the next one is sent only a day later.
     */
    public static void onSetDeviceAck(Context context, SettingMsg.SetDeviceAck ack) {
        // Only a success is remembered. A failure leaves the earlier time, so the next SetDevice
        // goes out as before.
        if (ack.getReturnCode() == 0) {
            context.getSharedPreferences(Constant.SetDeviceTime, Context.MODE_PRIVATE).edit()
                    .putBoolean("HasSetDevice", true)
                    .putLong("LastDeviceTime", System.currentTimeMillis()).commit();
        }
    }

    public static void onRegisterAck(Context context, RegisterMsg.RegAck ack) {
        deliver(context, MessageHeader.REGACK, ack.getPackageName(), ack.getReturnCode(), null);
    }

    public static void onActiveAck(Context context, ActiveAck ack) {
        deliver(context, MessageHeader.ACTIVEACK, ack.getPackageName(), ack.getReturnCode(), null);
    }

    public static void onUnRegisterAck(Context context, RegisterMsg.UnRegAck ack) {
        deliver(context, MessageHeader.UNREGACK, ack.getPackageName(), ack.getReturnCode(), null);
    }

    /**
     * The app reads a failed topic query as result code -1000, anything else as the topic list.
     */
    public static void onGetTopicsAck(Context context, SubScribeMsg.GetSubAck ack) {
        // The topics are passed even when the query failed; the -1000 code is what marks the
        // failure.
        deliver(context, MessageHeader.GETSUBACK, ack.getPackageName(), ack.getReturnCode() == 0 ? 0 : -1000,
                ack.getTopics());
    }

    public static void onSetTopicAck(Context context, SubScribeMsg.SubAck ack) {
        deliver(context, MessageHeader.SUBACK, ack.getPackageName(), ack.getReturnCode(), null);
    }

    public static void onUnsetTopicAck(Context context, SubScribeMsg.UnSubAck ack) {
        deliver(context, MessageHeader.UNSUBACK, ack.getPackageName(), ack.getReturnCode(), ack.getTopics());
    }

    public static void onSetAliasAck(Context context, SettingMsg.SetAliasAck ack) {
        deliver(context, MessageHeader.SETALIASACK, ack.getPackageName(), ack.getReturnCode(), null);
    }

    private static void deliver(Context context, int type, String packageName, int code, String topics) {
        Intent intent = new Intent(Constant.CLICK_SDK_APP);
        // Sent to the shared push app's service when it is installed, otherwise to this app's own.
        intent.setComponent(AppUtil.getPushServiceComponentName(context.getApplicationContext()));
        intent.putExtra(Constant.MESSAGE_TYPE, type);
        intent.putExtra(Constant.PACKAGE_NAME, packageName);
        intent.putExtra(Constant.RESULT_CODE, code);
        // On success the reason extra is null. Otherwise it carries the code, e.g. "return code
        // 3".
        intent.putExtra(Constant.REASON, code == 0 ? null : "return code " + code);
        intent.putExtra(Constant.TOPICS, topics);
        context.startService(intent);
    }
}
