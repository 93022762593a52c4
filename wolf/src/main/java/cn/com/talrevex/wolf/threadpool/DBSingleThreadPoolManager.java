/*
 * A lazily created singleton that owns one single-thread executor, named through
 * NamedThreadFactory and wrapped by TtlExecutors so TransmittableThreadLocal values are carried
 * from the submitting thread into the task. Submitted tasks run one at a time in submission order,
 * each wrapped in MonitorRunnable.
 */
package cn.com.talrevex.wolf.threadpool;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 单例 ThreadPoolManager
 */
@Deprecated
public final class DBSingleThreadPoolManager {

    //  静态内部类单例模式
    private static class Holder {
        /**
         * Created when getInstance first touches Holder. JVM class initialization guarantees this
         * happens only once, even under concurrent calls.
         */
        protected static DBSingleThreadPoolManager sThreadPoolManager = new DBSingleThreadPoolManager();
    }

    public static DBSingleThreadPoolManager getInstance() {
        return Holder.sThreadPoolManager;
    }

    private final ExecutorService mThreadPool = TtlExecutors.getTtlExecutorService(Executors.newSingleThreadExecutor(new NamedThreadFactory("DBSingleThreadPoolManager")));

    private DBSingleThreadPoolManager() {
    }

    /**
     * 提交任务
     */
    public void submit(Runnable task) {
        // Null tasks are silently ignored rather than rejected.
        if (task != null) {
            mThreadPool.execute(new MonitorRunnable(task));
        }
    }
}
