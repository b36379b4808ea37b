/*
 * Supplies the daytime heartbeat settings, which Configuration queries when AppUtil.isNight is
 * false. By default these are a fixed on-strategy and an increasing off-strategy.
 */
package cn.dradaria.neopush.configuration;

import android.content.Context;

import cn.dradaria.neopush.commons.AppUtil;

public class DayConfiguration extends BaseHeartbeatConfiguration{

    public static DayConfiguration getDefault(){
        //默认值：onStrategy 固定180秒；offStrategy 从900秒开始，每次递增600秒，上限3900秒
        DayConfiguration dayConfiguration = new DayConfiguration();
        dayConfiguration.setOnStrategy(new AverageStrategy(3 * 60));
        dayConfiguration.setOffStrategy(new IncreaseStrategy( 15 * 60, 65 * 60, 10 * 60));
        return dayConfiguration;
    }

    /**
     * Both branches read offStrategy, so the result is offStrategy's current interval whenever it
     * is set and 0 when it is null, whatever the two AppUtil checks return. onStrategy is not read
     * here.
     */
    @Override
    public long getCurrentWakeupInterval(Context context) {
        long interval = 0;
        if(AppUtil.isKeyguardLocked(context) && AppUtil.isNubiaRom(context)) {
            //nubia rom is lock
           if (offStrategy != null){
               interval = offStrategy.getCurrentWakeupInterval();
           }
        }else {

           if (offStrategy != null){
               interval = offStrategy.getCurrentWakeupInterval();
           }
        }
        return  interval;
    }

    /**
     * Follows the same branches but calls getNextWakeupInterval, which for the default increasing
     * strategy also advances its stored interval.
     */
    @Override
    public long getNextWakeupInterval(Context context) {
        long interval = 0;
        if(AppUtil.isKeyguardLocked(context) && AppUtil.isNubiaRom(context)) {
            if (offStrategy != null){
                interval = offStrategy.getNextWakeupInterval();
            }
        }else {
            if (offStrategy != null) {
                interval = offStrategy.getNextWakeupInterval();
            }
        }
        return interval;
    }

    @Override
    public String toString() {
        return "DayConfiguration{" +
                "offStrategy=" + offStrategy +
                ", onStrategy=" + onStrategy +
                '}';
    }
}
