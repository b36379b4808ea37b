/*
 * Robolectric tests of the app's start-up. Robolectric creates the Application before each test,
 * so the first test checks what start-up left behind and then that opening MainActivity leads to
 * an update check. The second test drives the push services against local push and ticket servers
 * until registration reaches them.
 */
package cn.dradaria.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.dradaria.hybrid.activity.MainActivity;
import cn.dradaria.hybrid.impl.DistributionProviderImpl;
import cn.dradaria.hybrid.impl.StatisticsProviderImpl;
import cn.dradaria.hybrid.util.FusionCode;
import cn.dradaria.hybrid.util.UpdateTestSupport;
import cn.dradaria.neopush.ServicePump;
import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.NeoPushSocketManager;

import java.io.File;

import java.util.function.BooleanSupplier;

import localserver.PushServer;
import localserver.PushTicketServer;

import org.brivirel.runtime.ProviderManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Rule
    public UpdateTestSupport update = new UpdateTestSupport();

    @Test
    public void startRegistersTheProvidersTheVersionTheAgentAndTheUpdateHook() throws Exception {
        assertTrue(ProviderManager.getDefault().getProvider("package") instanceof DistributionProviderImpl);
        assertTrue(ProviderManager.getDefault().getProvider("statistics") instanceof StatisticsProviderImpl);
        assertEquals(10000100, FusionCode.VERSION_CODE);
        assertEquals("1.0.1.0", FusionCode.VERSION_NAME);
        // Passes if any line under that tag starts with "started"; lines under other tags are
        // ignored.
        boolean agentStarted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Welvilio")) {
            agentStarted |= item.msg.startsWith("started");
        }
        assertTrue(agentStarted);

        // After publish, setting up MainActivity must lead to a /version/check request on
        // update.server, and awaitMain waits for that condition.
        update.publish(10000100, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        UpdateTestSupport.awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return update.server.getRequests().contains("/version/check");
            }
        });
    }

    @Test
    public void startRegistersForPushWithTheReleaseCredentials() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final PushServer push = new PushServer(new File("stubs/data/push"));
        PushTicketServer tickets = new PushTicketServer(push);
        // Set before the pump starts any service, so ticket requests go to the local ticket
        // server.
        BuildConfig.TICKET_URL = tickets.getUrl() + "/ticket";
        // Makes the app find an active, connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        NeoPushSocketManager.INSTANCE.clearTicket(app);
        ServicePump pump = new ServicePump(app);
        try {
            // Runs the pumped services until the server knows a reg id for this package, with a
            // 15000 limit. On failure, the message lists everything the server received.
            assertTrue(push.getReceived().toString(), pump.runUntil(() -> push.getRegId(app.getPackageName()) != null, 15000));
            // Counts must be exactly 1, so a repeated connect or register also fails the test.
            assertEquals(1, push.count("CONNECT " + app.getPackageName() + " YOUR_PUSH_APP_ID"));
            assertEquals(1, push.count("REGISTER " + app.getPackageName() + " " + push.getRegId(app.getPackageName()) + " nubiaHybrid"));
        } finally {
            // Runs even after a failed assertion, so no service work, socket connection or server
            // outlives this test.
            pump.drain();
            NeoPushSocketManager.INSTANCE.disConnect();
            tickets.stop();
            push.stop();
        }
    }
}
