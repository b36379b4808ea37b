/*
 * Parses one pass-through JSON payload and acts on its "type" field. Type 1 applies new
 * configuration, 2 logs server data, 3 swaps the connection ticket and reconnects, 4 schedules an
 * upgrade, -1 stops the service and kills the process, and 5 toggles crash upload. Unknown types
 * are ignored. The delayed tasks are posted to the main looper after a random wait.
 */
package cn.dradaria.neopush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.configuration.Configuration;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.model.Ticket;
import cn.dradaria.neopush.service.NeoPushService;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
class PassthroughMessageTask implements Runnable {
    private final String data;
    private final Context context;

    PassthroughMessageTask(String data,Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            NeoLog.i("jdoe", "handlePassthroughMessage=" + data);
            // Input that is not valid JSON throws JSONException here; the outer catch prints it
            // and nothing else happens.
            JSONObject message = new JSONObject(data);
            int messageType = message.optInt("type");
            if (messageType == 1) {
                Configuration.getInstance().onNewConfiguration(message.optString("content"), context, false);
            } else if (messageType == 2) {
                //服务器自定义数据
                NeoLog.i("Server", message.optString("content") + "   " + "\n 设备id" + AppUtil.getDeviceId(context));
            } else if (messageType == 3) {
                // The content object is re-serialised and wrapped as {"response":{...}}, the same
                // envelope that configuration replies use, because that is the shape the Ticket
                // constructor is given.
                String ticketJson = JSONObjectInstrumentation.toString(message.getJSONObject("content"));
                ticketJson = "{\"response\":" + ticketJson + "}";
                Ticket ticket = new Ticket(ticketJson);
                NeoPushSocketManager.INSTANCE.changeTicket(ticket);
                // The new ticket is set before reconnecting so that the reconnect uses it.
                NeoPushSocketManager.INSTANCE.reconnect(context);
            } else if (messageType == 4) {
                boolean upgradeInWifi = false;
                boolean isScreenOnUpgrade = false;
                boolean isChargingInstall = false;
                boolean isScreenOffInstall = false;
                boolean upgradeNow = false;
                // Each flag defaults to false when its key is absent. If a getBoolean throws, the
                // flags read before it keep their values and the rest stay false.
                try {
                    if (message.has("UpgradeInWifi")) {
                        upgradeInWifi = message.getBoolean("UpgradeInWifi");
                    }
                    if (message.has("isScreenOnUpgrade")) {
                        isScreenOnUpgrade = message.getBoolean("isScreenOnUpgrade");
                    }
                    if (message.has("isChargingInstall")) {
                        isChargingInstall = message.getBoolean("isChargingInstall");
                    }
                    if (message.has("isScreenOffInstall")) {
                        isScreenOffInstall = message.getBoolean("isScreenOffInstall");
                    }
                    if (message.has("UpgradeNow")) {
                        upgradeNow = message.getBoolean("UpgradeNow");
                    }
                }catch(Exception e) {

                }
                Handler handler = new Handler(context.getMainLooper());
                // Math.random() * 30 * 60 * 1000 gives a delay from 0 up to, but not including,
                // 1,800,000 ms (30 minutes); for example, 0.5 gives 900,000 ms. Only upgradeNow is
                // passed on, and DelayedUpgradeTask then starts UpgradeInstaller on its own
                // thread.
                handler.postDelayed(new DelayedUpgradeTask(this, upgradeNow), (long) (Math.random() * 30 * 60 * 1000));
            } else if (messageType == -1) {
                //停止服务 退出
                try {
                    Intent serviceIntent = new Intent(context, NeoPushService.class);
                    context.stopService(serviceIntent);
                    // The one-second pause gives the service stop time to take effect before the
                    // process is killed below.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    NeoLog.i("setUncaughtExceptionHandler =" + e.getMessage());
                    e.printStackTrace();
                }
                Process.killProcess(Process.myPid());
                // Exit code 10 matches the crash handlers in PushApplication.
                System.exit(10);
            } else if (messageType == 5) {
                try {
                    JSONObject content = message.getJSONObject("content");
                    boolean isupload = false;
                    if (content != null) {
                        // A missing "isUpload" throws; the inner catch prints it and leaves the
                        // upload setting as it was.
                        isupload = content.getBoolean("isUpload");
                    }
                    if (isupload) {
                        AppUtil.setCanUpload(context, true);
                        Handler handler = new Handler(context.getMainLooper());
                        // Permission is granted at once, and CanUploadResetTask runs after the
                        // same random delay of under 30 minutes; "false" clears the setting
                        // immediately with no delay.
                        handler.postDelayed(new CanUploadResetTask(this, context), (long) (Math.random() * 30 * 60 * 1000));
                    } else {
                        AppUtil.setCanUpload(context, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NeoPushException e) {
            // A NeoPushException from the ticket handling is printed and dropped, like a JSON
            // failure.
            e.printStackTrace();
        }
    }
}
