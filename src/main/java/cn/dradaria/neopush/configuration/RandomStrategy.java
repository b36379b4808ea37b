/*
 * Produces wake-up intervals drawn at random from a range, built either directly or from a server
 * JSON object. The constructor draws one value into currentInterval, which
 * getCurrentWakeupInterval returns. getNextWakeupInterval draws a fresh value on each call without
 * storing it, so the current value stays the one drawn at construction.
 */
package cn.dradaria.neopush.configuration;

import cn.dradaria.analytic.util.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 随机
 * 间隔在 randomMin 与 randomMax 之间随机取值（单位s）
 **/
@Instrumented
class RandomStrategy extends Strategy{
    private long randomMin;
    private long randomMax;
    public RandomStrategy(long randomMin,long randomMax){
        this.randomMin = randomMin;
        this.randomMax = randomMax;
        alarmSwitchOn = true;
        wakeLockTime = 8L;

        // With the night defaults, Math.random() * 3600 truncated to int adds 0 to 3599, giving
        // 7200 to 10799 seconds. Equal bounds always give randomMin.
        currentInterval = this.randomMin + (int) (Math.random() * (this.randomMax - this.randomMin));
    }

    @Override
    public long getCurrentWakeupInterval() {
        return alarmSwitchOn ? currentInterval : 0;
    }

    @Override
    public long getNextWakeupInterval() {
        long nextInterval = 0;
        if (alarmSwitchOn) {
            // get [min, max) random value
            nextInterval = randomMin + (int) (Math.random() * (randomMax - randomMin));
        }
        return nextInterval;
    }

    /**
     * The bounds come from the nested strategy object, while the switch and lock time come from
     * the outer one. Missing bounds read as 0, which makes every interval 0.
     */
    public static RandomStrategy parse(JSONObject jsonObject) throws JSONException {
        NeoLog.i("NeoPushConfig", "RandomStrategy parse = " + JSONObjectInstrumentation.toString(jsonObject));
        JSONObject strategy = jsonObject.getJSONObject("strategy");
        RandomStrategy randomStrategy = new RandomStrategy(strategy.optLong("random_min"),
                strategy.optLong("random_max"));

        randomStrategy.setAlarmSwitchOn(jsonObject.optInt("switch_on") == 1);
        randomStrategy.setWakeLockTime(jsonObject.optLong("lock_time"));
        return randomStrategy;
    }

    @Override
    public String toString() {
        return "RandomStrategy{" +
                "alarmSwitchOn=" + alarmSwitchOn +
                ", wakeLockTime=" + wakeLockTime +
                ", currentInterval=" + currentInterval +
                ", randomMin=" + randomMin +
                ", randomMax=" + randomMax +
                '}';
    }
}
