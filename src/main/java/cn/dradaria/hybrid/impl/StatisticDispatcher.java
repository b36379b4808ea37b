package cn.dradaria.hybrid.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes statistics records off the caller's thread, in the order they come, while started.
 */
public class StatisticDispatcher {
    /**
     * One instance shared by every statistics call, so all records go through the same queue.
     */
    private static final StatisticDispatcher INSTANCE = new StatisticDispatcher();
    private ExecutorService mExecutor;

    public static StatisticDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (mExecutor == null) {
            // One thread runs the records one at a time, in the order they were dispatched.
            // Repeated init calls keep the same executor.
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void destory() {
        if (mExecutor != null) {
            // Records already queued still run. A later init starts a new executor.
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /**
     * Records dispatched while statistics are stopped are dropped.
     */
    synchronized void dispatch(Runnable record) {
        if (mExecutor != null) {
            mExecutor.execute(record);
        }
    }
}
