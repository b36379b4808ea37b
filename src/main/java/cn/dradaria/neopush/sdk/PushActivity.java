/*
 * An activity with no UI that takes a RECEIVE_MESSAGE intent, passes its extras to the app's own
 * PushMessageReceiver subclass by calling onReceive directly, and finishes inside onCreate. Each
 * lifecycle method also reports to the ActivityInfo tracing class imported from the agent library,
 * so the platform ActivityInfo is written with its full name.
 */
package cn.dradaria.neopush.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import cn.dradaria.analytic.util.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Iterator;
import java.util.List;

@Instrumented
public class PushActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NeoLog.i("luzhi", "PushActivity oncreate");
        Intent messageStartActivity = getIntent();
        try {
            NeoLog.i("PushMessageHandler onHandleIntent=" + this.getPackageName());
            // Any other action, or a null intent, goes straight to finish.
            if (null != messageStartActivity && "cn.dradaria.neopush.RECEIVE_MESSAGE".equals(messageStartActivity.getAction())) {
                Intent messageIntent = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");//构造广播
                // setPackage limits the receiver query to this app.
                messageIntent.setPackage(this.getPackageName());
                messageIntent.putExtras(messageStartActivity);
                List<ResolveInfo> infos = this.getPackageManager().queryBroadcastReceivers(messageIntent, PackageManager.GET_INTENT_FILTERS);
                android.content.pm.ActivityInfo activityInfo = null;
                if (null != infos) {
                    Iterator<ResolveInfo> iterator = infos.iterator();
                    while (iterator.hasNext()) {
                        ResolveInfo resolveInfo = iterator.next();
                        android.content.pm.ActivityInfo info = resolveInfo.activityInfo;
                        // Only the first receiver declared in this package is used; entries with a
                        // null activityInfo or another package are skipped.
                        if (info != null && info.packageName.equals(this.getPackageName())) {
                            activityInfo = info;
                            NeoLog.i("PushMessageHandler hasActivityInfo");
                            break;
                        }
                    }
                }
                if (null != activityInfo) {
                    // The receiver is created by reflection from its class name and called
                    // in-process instead of receiving a broadcast. A class that is not a
                    // PushMessageReceiver, or has no no-argument constructor, throws, and the
                    // exception is only logged.
                    PushMessageReceiver receiver = (PushMessageReceiver) Class.forName(activityInfo.name).newInstance();
                    receiver.onReceive(this.getApplicationContext(), messageIntent);
                }
            }
        } catch (Exception e) {
            NeoLog.i("PushMessageHandler onHandleIntent" + "=" + e.getMessage());
        }

        // finish runs on every path, so the activity never stays open.
        this.finish();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onPause() {
        // 界面活动时间采集
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // 界面活动时间采集、第一次显示时间采集
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        // 第一次显示时间采集
        ActivityInfo.endResumeTrace(this.getClass().getName());

    }

    @Override
    public void onStart() {
        // 第一次聚焦时间采集
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        // 第一次聚焦时间采集
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
