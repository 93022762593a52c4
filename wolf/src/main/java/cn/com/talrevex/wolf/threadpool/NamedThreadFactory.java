/*
 * Creates threads named after the given name plus a counter that starts at 1, for example pool-1
 * and pool-2 for the name pool.
 */
package cn.com.talrevex.wolf.threadpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按名称给线程命名
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger index = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // A new Thread takes its daemon flag and priority from the thread that creates it.
        return new Thread(r, name + "-" + index.incrementAndGet());
    }
}
