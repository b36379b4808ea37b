/*
 * Drives the push SDK end to end under Robolectric against local ticket and push servers, and
 * checks each job by two records: the lines the push server logged, counted with push.count, and
 * the receiver callbacks that ShadowPushMessageReceiver appends to a shared list, counted with
 * count. ServicePump stands in for Android's service starts and binds, and every wait goes through
 * waitFor, which pumps starts and the main looper until its condition holds or TIMEOUT passes.
 * setUp points the SDK at the servers, sets up Wi-Fi and clears process-wide socket state before
 * building the pump; tearDown drains the pump before the connection and servers go.
 */
package cn.dradaria.neopush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Button;

import cn.dradaria.hybrid.R;
import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.configuration.Configuration;
import cn.dradaria.neopush.protocol.model.message.Active;
import cn.dradaria.neopush.sdk.NeoPushClient;
import cn.dradaria.neopush.sdk.NeoPushCommandMessage;
import cn.dradaria.neopush.sdk.NeoPushMessage;
import cn.dradaria.neopush.sdk.PushMessageReceiver;
import cn.dradaria.neopush.service.NeoPushService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.PushServer;
import localserver.PushTicketServer;

import org.brivirel.DispatcherActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The push jobs from start to result, as the app runs them against the local ticket and push
 * servers: the test starts what the app starts and plays Android's part for the services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushJobsTest.ShadowPushMessageReceiver.class)
public class PushJobsTest {
    private static final String APP_ID = "YOUR_PUSH_APP_ID";
    private static final String APP_KEY = "YOUR_PUSH_APP_KEY";
    /**
     * Real milliseconds, passed to runUntil by every waitFor; a condition still false after this
     * fails the test.
     */
    private static final long TIMEOUT = 15000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private PushServer push;
    private PushTicketServer tickets;
    private ServicePump pump;

    @Before
    public void setUp() throws Exception {
        push = new PushServer(new File("stubs/data/push"));
        tickets = new PushTicketServer(push);
        // TICKET_URL is a static field, so it is set at each setUp to send the SDK's ticket
        // requests to this test's server, whose port differs between tests.
        BuildConfig.TICKET_URL = tickets.getUrl() + "/ticket";
        // Wi-Fi: the client never connects on 2G, Robolectric's default network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // the connection and its ticket belong to the process, which outlives a test
        NeoPushSocketManager.INSTANCE.clearTicket(app);
        // INSTANCE is one object for the whole process; clearing the ticket and disconnecting
        // makes each test open its own connection, so the CONNECT counts start at the registration
        // the Application makes.
        NeoPushSocketManager.INSTANCE.disConnect();
        // calls is static and outlives a test; without clearing it, results from earlier tests
        // would make count() too high and awaitActive(0) return at once.
        ShadowPushMessageReceiver.calls.clear();
        // The pump is built last; its constructor makes PushMessageHandler and registers its
        // binder.
        pump = new ServicePump(app);
    }

    @After
    public void tearDown() throws Exception {
        // Delivers any starts still recorded until half a second passes with none, so work from
        // this test runs while its servers are still up.
        pump.drain();
        NeoPushSocketManager.INSTANCE.disConnect();
        tickets.stop();
        push.stop();
    }

    @Test
    public void registerPushRegistersOnceThenActivates() throws Exception {
        awaitStartRegistration();
        // awaitStartRegistration has seen one 'active' result, so the server has given this
        // package a reg id by now.
        String regId = push.getRegId(pkg);
        assertNotNull(regId);
        assertEquals(1, push.count("REGISTER " + pkg + " " + regId + " nubiaHybrid"));
        assertEquals(1, push.count("ACTIVE " + pkg + " " + regId));
        assertEquals(regId, app.getSharedPreferences("SaveReg", 0).getString("RegID", ""));
        // count matches substrings of the recorded callback strings, here the text of the command
        // message passed to the register callback.
        assertEquals(1, count("register_app', result=true"));

        // the next start of the app activates the kept reg id on a new connection
        register();
        // After register(), a second CONNECT and ACTIVE reach the server while REGISTER stays at
        // one: the reg id kept in the SaveReg preferences is activated again, not registered anew.
        assertEquals(2, push.count("CONNECT " + pkg + " " + APP_ID));
        assertEquals(2, push.count("ACTIVE " + pkg + " " + regId));
        assertEquals(1, push.count("REGISTER"));
    }

    @Test
    public void publishedNotificationOpensTheQuickAppAndReportsTheClick() throws Exception {
        awaitStartRegistration();
        final long id = push.publish(pkg, 1, 6, "New level", "Play it now", "", "{\"intent_uri\":\"hap://app/com.example.game\"}");
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the notification is shown and the server got the PUBACK for this
                // message id.
                return shadowOf(notifications).size() == 1 && push.count("PUBACK " + id) == 1;
            }
        });
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New level", notification.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent stands for the user tapping the notification: the server then
        // gets CLICK with the id, and DispatcherActivity is started with ACTION_VIEW on the
        // intent_uri from the message.
        notification.contentIntent.send();
        waitFor(serverGot("CLICK " + id, 1));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DispatcherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("hap://app/com.example.game", open.getDataString());
    }

    @Test
    public void passThroughMessagesReachTheAppOrTheControlHandler() throws Exception {
        awaitStartRegistration();
        // A configuration whose version is "7"; once the control handler applies it,
        // Configuration.getInstance().getVersion() returns "7".
        String config = "{\"version\":\"7\",\"expires_in\":3600,\"light\":{\"wakeup\":{"
                + "\"day\":{\"switch_on\":1,\"type\":3,\"strategy\":{\"fixed\":240}},"
                + "\"night\":{\"switch_on\":1,\"type\":3,\"strategy\":{\"fixed\":240}}}},\"screen\":{\"wakeup\":{"
                + "\"day\":{\"switch_on\":1,\"type\":3,\"strategy\":{\"fixed\":1200}},"
                + "\"night\":{\"switch_on\":1,\"type\":3,\"strategy\":{\"fixed\":1200}}}}}";
        // An app message whose payload is {"score":42}; its id is used to check the PUBREC and
        // PUBCOMP exchange with the server.
        final long id = push.publish(pkg, 2, 1, "", "", "{\"score\":42}", "{}");
        // The second message's payload is a JSON object carrying a source tag, type 1 and the
        // configuration; the test expects it to reach the control handler, not the receiver, so
        // the source tag appears in no recorded call.
        push.publish(pkg, 1, 1, "", "", new JSONObject().put("source", "NubiaPush").put("type", 1)
                .put("content", config).toString(), "{}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The three parts arrive on different paths (receiver, control handler, server),
                // so the wait covers all of them before the counts are checked.
                return count("passthrough") > 0 && "7".equals(Configuration.getInstance().getVersion())
                        && push.count("PUBCOMP " + id) == 1;
            }
        });
        assertEquals(1, push.count("PUBREC " + id));
        assertEquals(1, count("passthrough"));
        assertEquals(1, count("content='{\"score\":42}'"));
        assertEquals(0, count("NubiaPush"));
    }

    @Test
    public void commandsReachTheServerAndTheirResultsComeBack() throws Exception {
        // Before registration has completed, setAlias and getSubscribeTopics return -1.
        assertEquals(-1, NeoPushClient.setAlias(app, "player1"));
        assertEquals(-1, NeoPushClient.getSubscribeTopics(app));
        awaitStartRegistration();
        // After registration, a null alias or a topic list holding an empty string returns 2;
        // valid arguments return 0.
        assertEquals(2, NeoPushClient.setAlias(app, null));
        assertEquals(2, NeoPushClient.setTopic(app, Arrays.asList("news", "")));

        assertEquals(0, NeoPushClient.setAlias(app, "player1"));
        assertEquals(0, NeoPushClient.setTopic(app, Arrays.asList("news", "sports")));
        // Command results come back through onCommandResult; both must be recorded before going
        // on.
        waitFor(resultsIn("set_alias', result=true", "set_topic', result=true"));
        assertEquals(0, NeoPushClient.unsetTopic(app, Arrays.asList("sports")));
        waitFor(resultsIn("unset_topic', result=true"));
        assertEquals(0, NeoPushClient.getSubscribeTopics(app));
        waitFor(resultsIn("topics [news]"));
        assertEquals(1, push.count("SETALIAS " + pkg + " player1"));

        // a flood of alias changes is cut off after 50 within 20 s; those sent are not delivered
        int sent = 0;
        // setAlias is called before the bound is checked, and sent grows only on a 0 result, so 50
        // accepted calls followed by one refused leave sent at 50.
        while (NeoPushClient.setAlias(app, "player" + sent) == 0 && sent < 60) {
            sent++;
        }
        assertEquals(50, sent);
        // Takes the recorded starts straight from the shadow, so the pump never delivers the
        // accepted alias changes.
        while (shadowOf(app).getNextStartedService() != null) {
            // not handed to the service
        }

        NeoPushClient.unRegisterPush(app);
        waitFor(resultsIn("unregister_app', result=true"));
        // After unregistering, the server holds no reg id for the package, and setTopic returns -1
        // again.
        assertNull(push.getRegId(pkg));
        assertEquals(-1, NeoPushClient.setTopic(app, Arrays.asList("news")));
    }

    @Test
    public void pingsKeepTheConnectionAndTheAlarmReconnectsWithTheScreenOff() throws Exception {
        awaitStartRegistration();
        // Baseline of connects so far; the later checks wait for one and then two more than this.
        final int connects = push.count("CONNECT");
        NeoPushClient.makePushActive(app);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : pump.getDelivered()) {
                    // The extra defaults to true, so a start carrying no is_on_open extra does not
                    // match.
                    if ("BEAT_HEART_NORMAL".equals(intent.getAction()) && !intent.getBooleanExtra("is_on_open", true)) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals(1, push.count("PING"));
        // Moves the looper clock on 6 s; with pings answered no RECONNECT start follows within 500
        // ms of real time, and the server saw no CLOSED.
        pump.advance(6000);
        assertFalse(pump.runUntil(started("cn.dradaria.neopush.RECONNECT"), 500));
        assertEquals(0, push.count("CLOSED"));

        // an unanswered ping: the service reconnects after 5 s
        push.setAnswerPings(false);
        NeoPushClient.makePushActive(app);
        waitFor(serverGot("PING", 2));
        // With pings unanswered, 6 s of clock passes the 5 s wait, so the service reconnects and
        // the server gets one more CONNECT.
        pump.advance(6000);
        waitFor(serverGot("CONNECT", connects + 1));

        // screen off: no timer pings, an alarm wakes the service, which reconnects
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // With the screen off, the test waits for the service to schedule an alarm; firing it
        // leads to a PING_TIMER start and a second reconnect.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alarms.peekNextScheduledAlarm() != null;
            }
        });
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(started("cn.dradaria.neopush.PING_TIMER"));
        waitFor(serverGot("CONNECT", connects + 2));
    }

    @Test
    public void pushTestScreenSendsWhatItsButtonsSay() throws Exception {
        // Registers the control app id and key with the server so it accepts the control
        // connection.
        push.addApp(BuildConfig.CONTROL_APP_ID, BuildConfig.CONTROL_APP_KEY);
        awaitStartRegistration();
        AppstartActivity screen = Robolectric.buildActivity(AppstartActivity.class).setup().get();
        // Each click must add one more line starting like this at the server; the count is taken
        // before the click.
        click(screen, R.id.reg, "REGISTER " + pkg);
        click(screen, R.id.setdevice, "SETDEVICE");
        click(screen, R.id.getsubcribe, "GETSUBSCRIBE " + pkg);
        click(screen, R.id.ping, "PING");
        click(screen, R.id.active, "ACTIVE " + pkg);
        click(screen, R.id.disconnect, "CLOSED " + pkg);

        // "connect" opens the control connection only where the separate push app is installed
        int connects = push.count("CONNECT");
        ((Button) screen.findViewById(R.id.connect)).performClick();
        // runUntil gives up after 1.5 s with no new CONNECT, since no package with the push app's
        // name is installed; installPackage then adds one so the next click connects.
        assertFalse(pump.runUntil(serverGot("CONNECT", connects + 1), 1500));
        PackageInfo pushApp = new PackageInfo();
        pushApp.packageName = "cn.dradaria.neopush";
        shadowOf(app.getPackageManager()).installPackage(pushApp);
        click(screen, R.id.connect, "CONNECT cn.dradaria.neopush " + BuildConfig.CONTROL_APP_ID);
    }

    @Test
    public void clickOnAnAppWithNoLauncherIsStillReported() throws Exception {
        awaitStartRegistration();
        // Starts the push service directly with a send_click command for a package that has no
        // launcher; the server must still get the click for id 77.
        app.startService(new Intent("CLICK_NORMAL_APP_BROADCAST").setComponent(AppUtil.getPushServiceComponentName(app))
                .putExtra("command", "send_click").putExtra("package_name", "com.example.nolauncher").putExtra("message_id", 77L));
        waitFor(serverGot("CLICK 77", 1));
    }

    @Test
    public void commandsSentBeforeTheConnectionOpensAllReachTheServer() throws Exception {
        awaitStartRegistration();
        // With the connection closed, both aliases must be kept until it reopens; the waits check
        // only that each arrives, not their order.
        NeoPushSocketManager.INSTANCE.disConnect();
        assertEquals(0, NeoPushClient.setAlias(app, "first"));
        assertEquals(0, NeoPushClient.setAlias(app, "second"));
        waitFor(serverGot("SETALIAS " + pkg + " second", 1));
        waitFor(serverGot("SETALIAS " + pkg + " first", 1));
    }

    @Test
    public void activeAckReachesTheAppWithNoSdkVersionSaved() throws Exception {
        awaitStartRegistration();
        // SaveConfigMap is static; clearing it leaves the service with no saved SDK version, as in
        // a new process, before an Active message is sent straight through the socket manager.
        NeoPushService.SaveConfigMap.clear(); // as in a new process
        int before = count("'active', result=true");
        NeoPushSocketManager.INSTANCE.sendMessage(app, new Active(pkg, push.getRegId(pkg)));
        awaitActive(before);
    }

    @Test
    public void upgradeMessageForNowStartsTheInstaller() throws Exception {
        ShadowLog.setLoggable("NeoLog", Log.DEBUG);
        awaitStartRegistration();
        push.publish(pkg, 1, 1, "", "", new JSONObject().put("source", "NubiaPush").put("type", 4)
                .put("UpgradeNow", true).toString(), "{}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Once the message is handled, each poll moves the clock on 30 minutes so the
                // delayed upgrade comes due; polling repeats until the request is logged.
                if (logged("handlePassthroughMessage")) {
                    pump.advance(30 * 60 * 1000); // the upgrade waits up to 30 minutes
                }
                return logged("push app upgrade requested");
            }
        });
    }

    private static boolean logged(String part) {
        // Scans every log entry Robolectric kept under this tag for the given substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jdoe")) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the registration the app's Application made at start to come through. */
    private void awaitStartRegistration() throws Exception {
        awaitActive(0);
    }

    /** Registers as the app's Application does, on a thread of its own, and waits for the result. */
    private void register() throws Exception {
        // Counts 'active' results before registering, so awaitActive waits for a new one and not
        // the one from the start registration.
        final int active = count("'active', result=true");
        Thread thread = new Thread() {
            @Override
            public void run() {
                NeoPushClient.registerPush(app, APP_ID, APP_KEY, new ArrayList<String>(), "nubiaHybrid");
            }
        };
        thread.start();
        // join returns once registerPush does; the result arrives later through the services the
        // pump delivers.
        thread.join();
        awaitActive(active);
    }

    private void awaitActive(final int before) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Strictly greater, so results recorded before the call do not satisfy the wait.
                return count("'active', result=true") > before;
            }
        });
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // On timeout the failure message lists every line the server got and every callback
        // recorded, to show how far the job got.
        assertTrue("server got " + push.getReceived() + ", receiver got " + ShadowPushMessageReceiver.calls,
                pump.runUntil(condition, TIMEOUT));
    }

    /** Clicks the button and waits for one more such line at the server. */
    private void click(AppstartActivity screen, int button, String line) throws Exception {
        int before = push.count(line);
        ((Button) screen.findViewById(button)).performClick();
        waitFor(serverGot(line, before + 1));
    }

    private Callable<Boolean> serverGot(final String line, final int times) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least, not exactly, so lines arriving after the wait began but beyond the
                // target still count as done.
                return push.count(line) >= times;
            }
        };
    }

    private Callable<Boolean> resultsIn(final String... parts) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String part : parts) {
                    // A part with no matching callback keeps the wait going; an empty parts list
                    // holds at once.
                    if (count(part) == 0) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private Callable<Boolean> started(final String action) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Looks only at starts the pump has delivered; starts still recorded but not yet
                // delivered do not match.
                for (Intent intent : pump.getDelivered()) {
                    if (action.equals(intent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private static int count(String part) {
        int n = 0;
        // Iterating a synchronizedList needs its lock held, since SDK threads may append while the
        // test counts.
        synchronized (ShadowPushMessageReceiver.calls) {
            for (String call : ShadowPushMessageReceiver.calls) {
                n += call.contains(part) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Records what reaches the SDK's receiver callbacks (empty in the SDK; the app's PushReceiver
     * overrides some and calls up for the results).
     */
    @Implements(PushMessageReceiver.class)
    public static class ShadowPushMessageReceiver {
        /**
         * Static, so every receiver instance, whichever thread calls it, records into the one list
         * the test reads and setUp clears.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Gives the receiver being called; its simple class name begins each record, telling the
         * app's receiver apart from others.
         */
        @RealObject
        private PushMessageReceiver real;

        @Implementation
        public void onReceivePassThroughMessage(List<NeoPushMessage> messages) {
            // Records the messages' string form, which count() then matches against pieces such as
            // content='{"score":42}'.
            calls.add(real.getClass().getSimpleName() + " passthrough " + messages);
        }

        @Implementation
        public void onReceiveRegisterResult(NeoPushCommandMessage message) {
            calls.add(real.getClass().getSimpleName() + " register " + message);
        }

        @Implementation
        public void onCommandResult(NeoPushCommandMessage message) {
            calls.add(real.getClass().getSimpleName() + " command " + message);
        }

        @Implementation
        public void onReceiveTopicsResult(List<String> topics) {
            calls.add(real.getClass().getSimpleName() + " topics " + topics);
        }
    }
}
