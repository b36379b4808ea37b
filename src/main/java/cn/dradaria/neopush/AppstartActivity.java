/*
 * Provides a manual test screen in which each of eight buttons triggers one push-protocol action.
 * Most actions go through the shared NeoPushSocketManager.INSTANCE: connecting, registering,
 * reporting device details, fetching subscriptions, pinging, marking the app active and
 * disconnecting. The configuration button instead asks PushApplication for a new configuration.
 * onCreate binds every button to this activity as its click listener, and onClick picks the action
 * by view id. Each lifecycle override wraps its super call in ActivityInfo trace calls, so start
 * and end markers bracket the framework's work.
 */
package cn.dradaria.neopush;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.dradaria.hybrid.R;
import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.protocol.model.message.Active;
import cn.dradaria.neopush.protocol.model.message.Ping;
import cn.dradaria.neopush.protocol.model.message.RegisterMsg;
import cn.dradaria.neopush.protocol.model.message.SettingMsg;
import cn.dradaria.neopush.protocol.model.message.SubScribeMsg;
import cn.dradaria.neopush.sdk.SDKUtils;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class AppstartActivity extends Activity implements View.OnClickListener {
    /**
     * These are only used inside onCreate; each is bound to this activity, so the single onClick
     * method handles all eight.
     */
    private Button connect, reg, disconnect, ping, active, setdevice, getsubcribe, configuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The start marker is placed before super.onCreate so the trace covers the framework's own
        // setup, and endTraceActivity at the end of the method closes it.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text);

        connect = (Button) findViewById(R.id.connect);
        reg = (Button) findViewById(R.id.reg);
        setdevice = (Button) findViewById(R.id.setdevice);
        getsubcribe = (Button) findViewById(R.id.getsubcribe);
        disconnect = (Button) findViewById(R.id.disconnect);
        ping = (Button) findViewById(R.id.ping);
        active = (Button) findViewById(R.id.active);
        configuration = (Button) findViewById(R.id.configuration);

        connect.setOnClickListener(this);
        reg.setOnClickListener(this);
        getsubcribe.setOnClickListener(this);
        setdevice.setOnClickListener(this);
        disconnect.setOnClickListener(this);
        ping.setOnClickListener(this);
        active.setOnClickListener(this);
        configuration.setOnClickListener(this);

        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onStop() {
        ActivityInfo.stopActivity();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // The click is recorded before the switch, so it is logged even if the chosen action
        // throws.
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.connect:
                NeoPushSocketManager.INSTANCE.connectControlToServer(this);
                NeoLog.i("test", AppUtil.getDeviceInternal());

                break;
            case R.id.reg:
                // The registration id is derived from this context and the build's control app id
                // and key. The getsubcribe and active cases use the same call, so all three send
                // the same id for the same inputs.
                NeoPushSocketManager.INSTANCE.sendMessage(this, new RegisterMsg.Register(getPackageName(), "tkim", null, SDKUtils.generateRegId(this, BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY),
                        BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY));
                break;
            case R.id.setdevice:
                // When no IMEIs come back, the single value from getImei is added so the message
                // carries at least one entry; this relies on the returned list being mutable.
                List<String> imeis = AppUtil.getAllImei(this);
                if (imeis.size() == 0) {
                    imeis.add(AppUtil.getImei(this));
                }
                SettingMsg.SetDevice setDevice = new SettingMsg.SetDevice(AppUtil.getUiVersion(), AppUtil.getNubiaId(this), AppUtil.getDeviceManufature(), AppUtil.getDeviceModel(), imeis, AppUtil.getMEID(this), AppUtil.getDeviceInternal());

                // The full device message is logged before sending, which helps check what the
                // server receives.
                NeoLog.i("jdoe", setDevice.toString());
                NeoPushSocketManager.INSTANCE.sendMessage(this, setDevice);
                break;
            case R.id.getsubcribe:
                NeoPushSocketManager.INSTANCE.sendMessage(this, new SubScribeMsg.GetSubScribe(getPackageName(), SDKUtils.generateRegId(this, BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY)));
                break;
            case R.id.disconnect:
                NeoPushSocketManager.INSTANCE.disConnect();
                break;
            case R.id.ping:
                NeoPushSocketManager.INSTANCE.sendMessage(this, new Ping(1));
                break;
            case R.id.active:

                NeoPushSocketManager.INSTANCE.sendMessage(this, new Active(getPackageName(), SDKUtils.generateRegId(this, BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY)));
                break;
            case R.id.configuration:
                // This goes through the same time gate as every other caller, so a press made soon
                // after a successful fetch returns without a request.
                PushApplication.getNewConfiguration();
                break;
            default:
                break;
        }

    }

    @Override
    public void finish() {
        super.finish();
        // The finish marker is recorded only after super.finish has returned.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // The resume trace opens before super.onResume and closes after it, following the same
        // bracketing as onStart.
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        // This uses the simple class name, unlike the other hooks, which pass the full name.
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }
}
