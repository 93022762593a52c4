/*
 * Wraps an SLF4J Logger in a dynamic proxy that drops logging calls beyond MAX_PER_SECOND within
 * one wall-clock second. Only void methods are counted and may be dropped. Non-void methods such
 * as isDebugEnabled are always passed to the wrapped logger.
 */
package cn.com.talrevex.wolf.log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * 降级日志：每秒最多输出固定条数，超出的丢弃，避免依赖故障时刷屏
 */
public final class DegradeLogger implements InvocationHandler {

    /**
     * 每秒最多输出的日志条数
     */
    public static final int MAX_PER_SECOND = 100;

    private final Logger target;
    /**
     * Epoch second of the current window; volatile, so a reset made by one thread is seen by the
     * others.
     */
    private volatile long second;
    private final AtomicInteger count = new AtomicInteger();

    private DegradeLogger(Logger target) {
        this.target = target;
    }

    public static Logger wrap(Logger logger) {
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
                new DegradeLogger(logger));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Non-void methods skip allow() entirely, so they neither use up the quota nor get
        // refused.
        if (method.getReturnType() == void.class && !allow()) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the logger's own exception instead of the reflection wrapper.
            throw e.getCause();
        }
    }

    private boolean allow() {
        long now = System.currentTimeMillis() / 1000;
        // Example: the 101st void call within one second gets false and is dropped; the first call
        // in the next second resets the count and passes as number 1.
        if (now != second) {
            second = now;
            count.set(0);
        }
        return count.incrementAndGet() <= MAX_PER_SECOND;
    }
}
