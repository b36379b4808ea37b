/*
 * Checks with Robolectric's shadow alarm manager that PingTimer's morning call adds exactly one
 * scheduled alarm and that stopping the call removes it again.
 */
package cn.dradaria.neopush.timers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PingTimerTest {

    @Test
    public void stopMorningCallCancelsTheMorningAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The count is taken before starting, so alarms already scheduled in the same application
        // do not matter; only a change of one, and a return to this count, is checked.
        int before = alarms.getScheduledAlarms().size();
        PingTimer.INSTACE.startMorningCall(app);
        assertEquals(before + 1, alarms.getScheduledAlarms().size());
        PingTimer.INSTACE.stopMorningCall(app);
        assertEquals(before, alarms.getScheduledAlarms().size());
    }
}
