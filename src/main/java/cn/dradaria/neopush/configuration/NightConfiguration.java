/*
 * Supplies the night-time heartbeat settings, which Configuration queries when AppUtil.isNight is
 * true. By default these are a fixed 180-second on-strategy and an off-strategy that draws a
 * random interval between two and three hours.
 */
package cn.dradaria.neopush.configuration;

import android.content.Context;

import cn.dradaria.neopush.commons.AppUtil;

public class NightConfiguration extends BaseHeartbeatConfiguration{
    public static NightConfiguration getDefault(){

        NightConfiguration nightConfiguration = new NightConfiguration();
        nightConfiguration.setOnStrategy(new AverageStrategy(3 * 60));
        // In seconds, 2 * 3600 = 7200 and 3 * 3600 = 10800.
        nightConfiguration.setOffStrategy(new RandomStrategy(2 * 3600,3 * 3600));
        return nightConfiguration;
    }

    /**
     * Both branches read offStrategy, so the result is its current interval whenever it is set and
     * 0 when it is null; onStrategy is not read here.
     */
    @Override
    public long getCurrentWakeupInterval(Context context) {
        long interval = 0;
        if(AppUtil.isKeyguardLocked(context) && AppUtil.isNubiaRom(context)) {
            if (offStrategy != null){
                interval = offStrategy.getCurrentWakeupInterval();
            }
        }else {
            if (offStrategy != null){
                interval = offStrategy.getCurrentWakeupInterval();
            }
        }
        return interval;
    }

    /**
     * With the default random off-strategy, each call draws a new value without changing what
     * getCurrentWakeupInterval returns.
     */
    @Override
    public long getNextWakeupInterval(Context context) {
        long interval = 0;
        if(AppUtil.isKeyguardLocked(context) && AppUtil.isNubiaRom(context)) {
            if (offStrategy != null){
                interval = offStrategy.getNextWakeupInterval();
            }
        }else {
            if (offStrategy != null){
                interval = offStrategy.getNextWakeupInterval();
            }
        }
        return interval;
    }

    @Override
    public String toString() {
        return "NightConfiguration{" +
                "offStrategy=" + offStrategy +
                ", onStrategy=" + onStrategy +
                '}';
    }
}
