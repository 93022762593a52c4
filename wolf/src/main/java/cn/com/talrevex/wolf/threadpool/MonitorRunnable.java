/*
 * Runs a wrapped task and logs any Throwable it throws, with the task's toString, without
 * rethrowing it.
 */
package cn.com.talrevex.wolf.threadpool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行任务，记录任务抛出的异常
 */
public class MonitorRunnable implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorRunnable.class);

    private final Runnable task;

    public MonitorRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Because nothing is rethrown, the thread running this task never ends with an uncaught
        // exception from it.
        try {
            task.run();
        } catch (Throwable e) {
            LOGGER.error("task " + task + " error", e);
        }
    }
}
