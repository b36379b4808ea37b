package cn.dradaria.neopush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.Constant;

/**
 * Registered by NeoPushService for screen on, screen off and user present; passes each to the
 * service, which switches between timer pings and alarm pings.
 */
public class PhoneScreenStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent forward = new Intent(Constant.RECEVE_BROAD_CAST);
        // The explicit component sends it straight to the push service.
        forward.setComponent(AppUtil.getPushServiceComponentName(context.getApplicationContext()));
        // The forward has its own action, so the original one travels as an extra.
        forward.putExtra(Constant.BROADCAST_ACTION, intent.getAction());
        context.startService(forward);
    }
}
