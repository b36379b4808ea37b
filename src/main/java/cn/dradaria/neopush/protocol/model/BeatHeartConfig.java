/*
 * Holds heartbeat timing settings and two last-state flags in one lazily created shared instance
 * reached through getInstance. All times are in milliseconds. currentTime and timeDeafault start
 * at 3 minutes, timeAddDis at 1 minute, timeReduceDis at 30 seconds, maxTime at 10 minutes,
 * timeoutmax at 1 hour and sendSureMsgTime at 3 minutes. The class only stores these values:
 * nothing in it applies the steps or checks a bound, and its setters accept any value.
 */
package cn.dradaria.neopush.protocol.model;

public class BeatHeartConfig {

    /**
     * Heartbeat stays on until setisBeatHeartOn(false) is called.
     */
    private boolean isBeatHeartOn = true;
    private long currentTime = 180 * 1000;      // 心跳间隔时间
    private long timeDeafault = 180 * 1000;     //默认心跳间隔
    private long timeAddDis = 60 * 1000;        //递增率
    private long maxTime = 10 * 60 * 1000;      //最大心跳间隔
    private long timeReduceDis = 30 * 1000;     //递减率
    private long timeoutmax = 60 * 60 * 1000;   //心跳重连间隔
    private long sendSureMsgTime = 180 * 1000;  //确认消息间隔
    
    /**
     * lastNetConnect starts true and isLastTimeout starts false; each changes only through its
     * setter.
     */
    private boolean lastNetConnect = true;
    private boolean isLastTimeout = false;
    
    /**
     * Created on the first getInstance call and reused afterwards; there is no locking around the
     * null check.
     */
    private static BeatHeartConfig instance;

    public static BeatHeartConfig getInstance() {
        if (instance != null) {
            return instance;
        }
        else {
            instance = new BeatHeartConfig();
            return instance;
        }
    }
    
    public boolean isBeatHeartOn() {
        return isBeatHeartOn;
    }

    /**
     * timeoutmax and sendSureMsgTime have no setters, so they stay at 3,600,000 and 180,000 ms.
     */
    public long getTimeOutMax() {
        return timeoutmax;
    }

    public long getSureMsgTime() {
        return sendSureMsgTime;
    }
    
    public long getmaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public long getTimeAddDis() {
        return timeAddDis;
    }

    public void setTimeAddDis(long timeAddDis) {
        this.timeAddDis = timeAddDis;
    }

    public long getTimeReduceDis() {
        return timeReduceDis;
    }

    public void setTimeReduceDis(long timeReduceDis) {
        this.timeReduceDis = timeReduceDis;
    }
    
    public long getTimeDeafault() {
        return timeDeafault;
    }

    public void setTimeDeafault(long timeDefault) {
        this.timeDeafault = timeDefault;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }
    
    public boolean isLastNetConnect() {
        return lastNetConnect;
    }

    public void setLastNetConnect(boolean lastNetConnect) {
        this.lastNetConnect = lastNetConnect;
    }
    
    public boolean isLastTimeout() {
        return isLastTimeout;
    }

    public void setLastTimeout(boolean isLastTimeout) {
        this.isLastTimeout = isLastTimeout;
    }
    
    public void setisBeatHeartOn(boolean isBeatHeartOn) {
        this.isBeatHeartOn = isBeatHeartOn;
    }

}
