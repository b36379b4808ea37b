/*
 * Produces wake-up intervals that grow by a fixed step on each call up to a ceiling, built either
 * directly or from a server JSON object. currentInterval holds the state: getCurrentWakeupInterval
 * reads it, getNextWakeupInterval advances it, and resetPingInterval returns it to the minimum.
 */
package cn.dradaria.neopush.configuration;

import cn.dradaria.analytic.util.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 逐渐递增
 * 从 increaseMin 开始，每次递增 step，直到上限 increaseMax
 */
@Instrumented
class IncreaseStrategy extends Strategy {
    private long increaseMin; //单位s
    private long increaseMax; //单位s
    private long step; // 单位s

    /**
     * If increaseMin is above increaseMax, the first getNextWakeupInterval clamps the value down
     * to increaseMax.
     */
    public IncreaseStrategy(long increaseMin, long increaseMax, long step) {
        this.increaseMin = increaseMin;
        this.increaseMax = increaseMax;
        this.step = step;
        this.alarmSwitchOn = true;
        this.wakeLockTime = 8L;
        currentInterval = this.increaseMin;
    }

    @Override
    public long getCurrentWakeupInterval() {
        return alarmSwitchOn ? currentInterval : 0;
    }

    /**
     * With the day defaults of 900, 3900 and 600 seconds, successive calls return 1500, 2100,
     * 2700, 3300 and 3900, then 3900 on every later call. When the alarm switch is off this
     * returns 0 and leaves currentInterval unchanged.
     */
    @Override
    public long getNextWakeupInterval() {
        long nextInterval = 0;
        if (alarmSwitchOn) {
            currentInterval += step;
            if (currentInterval >= increaseMax) {
                currentInterval = increaseMax;
            }
            nextInterval = currentInterval;
        }
        return nextInterval;
    }

    public void resetPingInterval() {
        currentInterval = increaseMin;
    }

    /**
     * The limits and step come from the nested strategy object, while the switch and lock time
     * come from the outer one. A missing key reads as 0, so a missing interval key makes the step
     * 0 and the value never grows.
     */
    public static IncreaseStrategy parse(JSONObject jsonObject) throws JSONException {
        NeoLog.i("NeoPushConfig", "IncreaseStrategy parse = " + JSONObjectInstrumentation.toString(jsonObject));
        JSONObject strategy = jsonObject.getJSONObject("strategy");
        IncreaseStrategy increaseStrategy = new IncreaseStrategy(strategy.optLong("delay_min"),
                strategy.optLong("delay_max"), strategy.optLong("interval"));

        increaseStrategy.setAlarmSwitchOn(jsonObject.optInt("switch_on") == 1);
        increaseStrategy.setWakeLockTime(jsonObject.optLong("lock_time"));
        return increaseStrategy;
    }

    @Override
    public String toString() {
        return "IncreaseStrategy{" +
                "alarmSwitchOn=" + alarmSwitchOn +
                ", wakeLockTime=" + wakeLockTime +
                ", currentInterval=" + currentInterval +
                ", increaseMin=" + increaseMin +
                ", increaseMax=" + increaseMax +
                ", step=" + step +
                '}';
    }
}
