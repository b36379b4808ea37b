package cn.dradaria.neopush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.Constant;

/**
 * Receives the ping alarm that PingTimer sets while the screen is off and starts NeoPushService
 * with it; the service then reconnects under a wake lock and sets the next alarm.
 */
public class PingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent ping = new Intent(Constant.PING_TIMER);
        // Made explicit with the push service's component, because startService on recent Android
        // rejects an implicit intent.
        ping.setComponent(AppUtil.getPushServiceComponentName(context.getApplicationContext()));
        context.startService(ping);
    }
}
