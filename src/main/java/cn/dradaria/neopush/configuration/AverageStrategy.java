/*
 * Supplies a constant wake-up interval in seconds. Both interval methods return it while the alarm
 * switch is on and 0 when it is off, and nothing changes between calls. parse builds one from a
 * server JSON object.
 */
package cn.dradaria.neopush.configuration;

import cn.dradaria.analytic.util.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
class AverageStrategy extends Strategy {
    private long averageInterval; // ping间隔（s）

    public AverageStrategy(long averageInterval) {
        this.averageInterval = averageInterval;
        alarmSwitchOn = true;
        wakeLockTime = 8L;
    }

    @Override
    public long getCurrentWakeupInterval() {
        return alarmSwitchOn ? averageInterval : 0;
    }

    @Override
    public long getNextWakeupInterval() {
        return alarmSwitchOn ? averageInterval : 0;
    }

    /**
     * The interval comes from the nested strategy object's fixed key, while the switch and lock
     * time come from the outer object. A missing key reads as 0, so an absent lock_time replaces
     * the constructor's 8 with 0.
     */
    public static AverageStrategy parse(JSONObject jsonObject) throws JSONException {
        NeoLog.i("NeoPushConfig", "AverageStrategy parse = " + JSONObjectInstrumentation.toString(jsonObject));
        JSONObject strategy = jsonObject.getJSONObject("strategy");
        AverageStrategy averageStrategy = new AverageStrategy(strategy.optLong("fixed"));
        averageStrategy.setAlarmSwitchOn(jsonObject.optInt("switch_on") == 1);
        averageStrategy.setWakeLockTime(jsonObject.optLong("lock_time"));
        return averageStrategy;
    }

    @Override
    public String toString() {
        return "AverageStrategy{" + "alarmSwitchOn=" + alarmSwitchOn + ", wakeLockTime="
                + wakeLockTime + ", currentInterval=" + currentInterval + ", averageInterval="
                + averageInterval + '}';
    }
}
