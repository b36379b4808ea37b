package cn.dradaria.neopush.configuration;

import android.content.Context;

/**
 * The ping strategies of one time of day: onStrategy for the screen on ("light"), offStrategy for
 * the screen off ("screen").
 */
public abstract class BaseHeartbeatConfiguration {
    protected Strategy onStrategy;
    protected Strategy offStrategy;

    public void setOnStrategy(Strategy onStrategy) {
        this.onStrategy = onStrategy;
    }

    public void setOffStrategy(Strategy offStrategy) {
        this.offStrategy = offStrategy;
    }

    /**
     * Current interval for the strategy matching the time of day and screen state.
     */
    public abstract long getCurrentWakeupInterval(Context context);

    public abstract long getNextWakeupInterval(Context context);

    /**
     * Either strategy may be unset; only the ones present are reset.
     */
    public void resetPingInterval() {
        if (onStrategy != null) {
            onStrategy.resetPingInterval();
        }
        if (offStrategy != null) {
            offStrategy.resetPingInterval();
        }
    }
}
