/*
 * Push message receiver that logs registration and command results before passing them on to the
 * parent receiver. A click on a notification of the launch-activity type becomes a view intent for
 * DispatcherActivity. A null message or any other notification type is ignored on click.
 */
package cn.dradaria.hybrid.push;

import android.content.Intent;
import android.net.Uri;

import cn.dradaria.hybrid.util.Constant;
import cn.dradaria.hybrid.util.LogUtil;
import cn.dradaria.neopush.protocol.model.message.PublishMsg;
import cn.dradaria.neopush.sdk.NeoPushCommandMessage;
import cn.dradaria.neopush.sdk.NeoPushMessage;
import cn.dradaria.neopush.sdk.PushMessageReceiver;

import org.brivirel.DispatcherActivity;

/**
 * 
 * 钮比推消息接收器
 * 
 */
public class PushReceiver extends PushMessageReceiver {
    private static final String TAG = PushReceiver.class.getSimpleName();
    @Override
    public void onReceiveRegisterResult(NeoPushCommandMessage neoPushCommandMessage) {
        LogUtil.log(TAG," onReceiveRegisterResult = " + neoPushCommandMessage);
        super.onReceiveRegisterResult(neoPushCommandMessage);
    }

    @Override
    public void onCommandResult(NeoPushCommandMessage neoPushCommandMessage) {
        LogUtil.log(TAG," onCommandResult = " + neoPushCommandMessage);
        super.onCommandResult(neoPushCommandMessage);
    }
    
     @Override
    public void onNotificationMessageClick(NeoPushMessage neoPushMessage) {
        if (neoPushMessage == null) {
            return;
        }
        
        int type = neoPushMessage.getType();
        // The target URI is read from the message extras under Constant.PUSH_THIRD_APP_URI and set
        // as the intent data.
        if (type == PublishMsg.Publish.NOTIFICATION_LAUNCH_ACTIVITY) {
            Intent intent = new Intent(getContext(),
                    DispatcherActivity.class);
            intent.setData(Uri.parse(neoPushMessage
                    .getExtra().get(Constant.PUSH_THIRD_APP_URI)));
            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK lets the activity start from getContext(), as Android requires when the
            // starting context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }
}
