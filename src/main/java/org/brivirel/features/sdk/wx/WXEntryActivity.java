/*
 * Takes an incoming intent, either at creation or when a running instance gets a new one, and
 * wraps it as an extra in a local broadcast with the RESP_ACTION action. It then finishes at once,
 * so it only relays. Each lifecycle override surrounds the base call with ActivityInfo trace
 * calls.
 */
package org.brivirel.features.sdk.wx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class WXEntryActivity extends Activity {

    public static final String TAG = "WXEntryActivity";
    public static final String RESP_INTENT_KEY = "key_resp_intent";
    public static final String RESP_ACTION = "org.brivirel.broadcast.local.RESP_FROM_WEIXIN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        // Relays the launching intent; deliverResponse also calls finish, so the activity never
        // stays open.
        deliverResponse(getIntent());
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        // The new intent is passed directly because getIntent still returns the launching intent
        // unless setIntent is called.
        deliverResponse(data);
    }

    // Forwards the intent received from WeChat as a local broadcast, then closes.
    private void deliverResponse(Intent intent) {
        Intent respIntent = new Intent(RESP_ACTION);
        // Receivers read the forwarded intent back from this key.
        respIntent.putExtra(RESP_INTENT_KEY, intent);
        LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(this);
        localManager.sendBroadcast(respIntent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Reached on every delivery, because deliverResponse always calls finish.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
