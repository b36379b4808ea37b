/*
 * Counts heartbeat attempts in a single shared instance. The first start call sends a Ping over
 * the push socket and raises the count. A later start, while the count is still at least one,
 * resets it and sends a reconnect action to the push service. clear resets the count, and rePing
 * sends a timer action to the push service.
 */
package cn.dradaria.neopush.timers;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.commons.NetworkUtils;
import cn.dradaria.neopush.protocol.model.message.Ping;

public class RepingTask
{
    private static RepingTask mInstance;
    /**
     * Pings sent since the last clear; start allows one ping before it asks for a reconnect.
     */
    private int mTimes = 0;

    private PowerManager.WakeLock wakeLock;

    /**
     * Lazily creates the one instance; all callers share its mTimes counter.
     */
    public static synchronized RepingTask getInstance()
    {
        if (mInstance == null)
        {
            synchronized (RepingTask.class)
            {
                mInstance = new RepingTask();
            }
        }
        return mInstance;
    }

    public void start(Context context)
    {
        NeoLog.i("reping task packageName="+context.getPackageName());
        NeoLog.i("reping task times="+mTimes);
        // Example: the first call with mTimes 0 sends a Ping and sets mTimes to 1; a second call
        // with no clear in between resets mTimes to 0 and requests a reconnect.
        if (mTimes >= 1)
        {
            clear(context.getApplicationContext());
            Intent it = new Intent();
            it.setComponent(AppUtil.getPushServiceComponentName(context));
            it.setAction("cn.dradaria.neopush.RECONNECT");
            context.startService(it);
        } else
        {
            mTimes++;
            //send a heartbeat ping
            NeoPushSocketManager.INSTANCE.sendMessage(context, new Ping(NetworkUtils.getNetworkType(context)));
        }
    }

    public void rePing(Context context)
    {
        NeoLog.i("RepingTask start reping");
        Intent it = new Intent();
        it.setComponent(AppUtil.getPushServiceComponentName(context));
        it.setAction("cn.dradaria.neopush.TIMER");
        context.startService(it);
    }

    public void clear(Context context)
    {
        PingTimer.INSTACE.stopRepingCheckAlarm(context);
        // Resetting to zero lets the next start send a ping again instead of reconnecting.
        mTimes = 0;
        NeoLog.i("RepingTask clear");
    }

}
