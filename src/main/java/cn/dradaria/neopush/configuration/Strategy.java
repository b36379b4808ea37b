package cn.dradaria.neopush.configuration;

/**
 * How far apart the ping alarms of one situation (day or night, screen on or off) are. Intervals
 * are in seconds; 0 means no alarm.
 */
abstract class Strategy {
    boolean alarmSwitchOn;
    /**
     * Wake lock duration, in seconds.
     */
    long wakeLockTime; // 唤醒锁时长（s）
    long currentInterval;

    public abstract long getCurrentWakeupInterval();

    /**
     * The interval for the next alarm; stateful strategies advance here.
     */
    public abstract long getNextWakeupInterval();

    public void setAlarmSwitchOn(boolean alarmSwitchOn) {
        this.alarmSwitchOn = alarmSwitchOn;
    }

    public void setWakeLockTime(long wakeLockTime) {
        this.wakeLockTime = wakeLockTime;
    }

    /**
     * No-op for stateless strategies; stateful ones return to their starting interval.
     */
    public void resetPingInterval() {
    }
}
