/*
 * Drives the singleton Configuration with a server heartbeat JSON and checks its effects. The
 * effects are the screen-off ping alarms PingTimer sets in the Robolectric AlarmManager, the timer
 * heartbeat switch in BeatHeartConfig with the service start it sends, and the expiry of a copy
 * cached in shared preferences. Day and night are chosen by moving the default time zone with
 * atHour, so the local hour is set without touching the clock. The zone is put back after each
 * test. Because Configuration and BeatHeartConfig are singletons, each test loads the
 * configuration it relies on before asserting.
 */
package cn.dradaria.neopush.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.dradaria.neopush.protocol.model.BeatHeartConfig;
import cn.dradaria.neopush.service.NeoPushService;
import cn.dradaria.neopush.timers.PingTimer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The heartbeat configuration the server sends: "light" switches the screen-on timer pings,
 * "screen" spaces the screen-off ping alarms, each by day and by night.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatConfigurationTest {

    /**
     * The %d takes the light day switch_on, 1 or 0. By day the screen alarms start at delay_min
     * 600 s and grow by interval 600 s up to delay_max 1500 s. By night they fall at random
     * between random_min 7200 and random_max 7260 s. expires_in 3600 bounds how long a stored copy
     * is used.
     */
    private static final String CONFIG = "{\"version\":\"3\",\"expires_in\":3600,"
            + "\"light\":{\"wakeup\":{\"day\":{\"switch_on\":%d,\"type\":3,\"strategy\":{\"fixed\":180}},"
            + "\"night\":{\"switch_on\":1,\"type\":3,\"strategy\":{\"fixed\":300}}}},"
            + "\"screen\":{\"wakeup\":{\"day\":{\"switch_on\":1,\"type\":2,\"lock_time\":8,"
            + "\"strategy\":{\"delay_min\":600,\"delay_max\":1500,\"interval\":600}},"
            + "\"night\":{\"switch_on\":1,\"type\":1,\"lock_time\":8,"
            + "\"strategy\":{\"random_min\":7200,\"random_max\":7260}}}}}";

    /**
     * Read when JUnit builds the instance for each test, so it holds the zone before any atHour
     * call in that test moves it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        // Undoes atHour so a shifted default zone does not carry into later tests in the same JVM.
        TimeZone.setDefault(zone);
    }

    @Test
    public void screenOffAlarmsFollowTheServerConfigurationByDayAndNight() {
        // Loads the configuration with the light day switch on; every alarm below is computed from
        // its screen section.
        Configuration.getInstance().onNewConfiguration(String.format(CONFIG, 1), app, false);
        atHour(12);
        // The first alarm, with next false, falls at delay_min, 600 s.
        assertAlarmIn(600, 600, false);
        // Each next=true call adds the 600 s interval: 600 to 1200, then 1500, where delay_max
        // caps it, and it stays at 1500 on the call after.
        assertAlarmIn(1200, 1200, true);
        assertAlarmIn(1500, 1500, true);
        assertAlarmIn(1500, 1500, true);
        // After the reset the spacing starts over at delay_min, even with next false.
        Configuration.getInstance().resetPingInterval();
        assertAlarmIn(600, 600, false);
        atHour(2);
        // At local hour 2 the night strategy applies: a random delay from 7200 to 7260 s.
        assertAlarmIn(7200, 7260, true);

        // the alarm reaches the push service, which reconnects and sets the next one
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The repeated startPingAlarm calls leave a single alarm scheduled, each replacing the one
        // before.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing only posts work to the paused main looper; idling runs it so the service start
        // gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStartedService("cn.dradaria.neopush.PING_TIMER");
        assertEquals(NeoPushService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void lightSwitchedOffByDayStopsTheTimerHeartbeat() {
        Configuration.getInstance().onNewConfiguration(String.format(CONFIG, 0), app, false);
        // With switch_on 0 the timer heartbeat reads as off, and NeoPushService is sent a
        // BEAT_HEART_STOP start.
        assertFalse(BeatHeartConfig.getInstance().isBeatHeartOn());
        Intent stop = nextStartedService("BEAT_HEART_STOP");
        assertEquals(NeoPushService.class.getName(), stop.getComponent().getClassName());

        // Loading the configuration again with the switch at 1 turns the heartbeat back on.
        Configuration.getInstance().onNewConfiguration(String.format(CONFIG, 1), app, false);
        assertTrue(BeatHeartConfig.getInstance().isBeatHeartOn());
    }

    @Test
    public void storedConfigurationHoldsUntilItExpires() {
        atHour(12);
        // Fetched 10 minutes ago, well inside expires_in 3600 s, so the stored copy is used and
        // the noon interval is delay_min, 600 s.
        store(System.currentTimeMillis() - 10 * 60 * 1000L);
        Configuration.getInstance().initLocalConfiguration(app);
        assertEquals(600, Configuration.getInstance().getCurrentWakeupInterval(app));

        // an hour and more after it was fetched, the built-in defaults apply again
        store(System.currentTimeMillis() - 2 * 3600 * 1000L);
        Configuration.getInstance().initLocalConfiguration(app);
        // Two hours is past expires_in, so the built-in day interval of 900 s applies and the
        // stored string is overwritten with an empty one.
        assertEquals(900, Configuration.getInstance().getCurrentWakeupInterval(app));
        assertEquals("", app.getSharedPreferences("nubiapush_extra", 0).getString("wakeup_configuration", null));
        atHour(2);
        // The built-in night interval is random, so it is only bounded: at least 7200 s and under
        // 10800 s.
        long night = Configuration.getInstance().getCurrentWakeupInterval(app);
        assertTrue(night >= 7200 && night < 10800);
    }

    /** The next recorded service start with this action; the app's own push registration at start is passed over. */
    private Intent nextStartedService(String action) {
        Intent intent;
        // Drains the recorded service starts in order, skipping other actions; a null ends the
        // loop, and assertNotNull then fails with the action as its message.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !action.equals(intent.getAction()));
        assertNotNull(action, intent);
        return intent;
    }

    private void store(long cacheTime) {
        // commit writes synchronously, so the following initLocalConfiguration sees the string and
        // the cache time together.
        app.getSharedPreferences("nubiapush_extra", 0).edit()
                .putString("wakeup_configuration", String.format(CONFIG, 1))
                .putLong("last_configuration_cache_time", cacheTime).commit();
    }

    private void assertAlarmIn(long minSeconds, long maxSeconds, boolean next) {
        // Taking the clock before and after the call keeps time spent inside startPingAlarm from
        // failing the bounds: the alarm must be at least minSeconds after the first reading and at
        // most maxSeconds after the second.
        long before = System.currentTimeMillis();
        PingTimer.INSTACE.startPingAlarm(app, next);
        long after = System.currentTimeMillis();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long at = shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue("alarm at +" + (at - before) + " ms", at >= before + minSeconds * 1000 && at <= after + maxSeconds * 1000);
    }

    /**
     * Moves the default time zone so that the local hour is the given one.
     */
    private static void atHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset (hour - utcHour + 36) % 24 - 12 lies in -12..+11, and the +36 keeps the left
        // operand positive. For hour 12 at 20 UTC: (12 - 20 + 36) % 24 - 12 = 4 - 12 = -8, giving
        // GMT-08:00, where it is 12. %+03d writes a sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (hour - utcHour + 36) % 24 - 12)));
    }
}
