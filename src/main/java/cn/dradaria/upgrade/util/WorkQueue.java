package cn.dradaria.upgrade.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background work, such as report posts, one task at a time in the order added.
 */
public class WorkQueue {
    private static WorkQueue sWorkQueue;
    /**
     * A single thread runs the tasks, so one slow task delays every later one.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized so that two first callers cannot create two queues and lose the one-at-a-time
     * order.
     */
    public static synchronized WorkQueue getInstance() {
        if (sWorkQueue == null) {
            sWorkQueue = new WorkQueue();
        }
        return sWorkQueue;
    }

    public void add(Runnable task) {
        mExecutor.execute(task);
    }
}
