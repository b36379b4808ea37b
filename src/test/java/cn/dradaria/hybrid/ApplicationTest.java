package cn.dradaria.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.dradaria.hybrid.activity.MainActivity;
import cn.dradaria.hybrid.impl.DistributionProviderImpl;
import cn.dradaria.hybrid.impl.StatisticsProviderImpl;
import cn.dradaria.hybrid.util.FusionCode;
import cn.dradaria.hybrid.util.UpdateTestSupport;

import java.util.function.BooleanSupplier;

import org.brivirel.runtime.ProviderManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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
        boolean agentStarted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Welvilio")) {
            agentStarted |= item.msg.startsWith("started");
        }
        assertTrue(agentStarted);

        update.publish(10000100, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        UpdateTestSupport.awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return update.server.getRequests().contains("/version/check");
            }
        });
    }
}
