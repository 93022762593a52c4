/*
 * Runs a Handler's normal path and, if it throws, logs the error and runs the fallback path while
 * holding a ReentrantLock kept per key. Fallbacks for equal keys are therefore serialized across
 * threads that share this instance. Locks live in a Guava cache and expire one hour after they are
 * written. A failure in the fallback or in getting the lock is rethrown as IllegalStateException,
 * and the lock is still released.
 */
package cn.com.talrevex.stock.service.biz.support;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class DegradeTemplate<T> {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(DegradeTemplate.class);

    private Cache<Object, Lock> build =
        CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();

    public static DegradeTemplate newBuilder() {
        return new DegradeTemplate();
    }

    /**
     * Runs the normal path; on failure runs the fallback path while holding a lock per key.
     */
    public   T execute(Object lockKey, Handler handler) {
        T result = null;
        try {
            // Any Exception here, checked or runtime, sends control to the fallback path.
            result = (T) handler.doNormal();
        } catch (Exception e) {
            LOGGER.error("handler error ", e);
            Lock lock = null;
            try {
                // Guava's get with a loader creates at most one lock per key even when threads
                // call it at once, so those threads share the same lock.
                lock = build.get(lockKey, new Callable<Lock>() {

                    @Override public Lock call() throws Exception {
                        return new ReentrantLock();
                    }
                });
                // The lock is taken inside the try, so the finally block releases it. If the cache
                // lookup fails, lock stays null and nothing is unlocked.
                lock.lock();

                try {
                    result = (T) handler.doError();
                } catch (Exception ee) {
                    LOGGER.error("handler error ", ee);
                    // A fallback failure propagates to the caller, so no result is returned.
                    throw new IllegalStateException(ee);
                }

            } catch (ExecutionException e1) {
                throw new IllegalStateException("get lock error ", e1);
            } finally {
                if (lock != null) {
                    lock.unlock();
                }
            }
        }

        return result;
    }

    /**
     * doNormal may throw the checked StockRedisException. doError declares no checked exception,
     * so only runtime failures can escape it.
     */
    public interface Handler<T> {
        T doNormal() throws StockRedisException;

        T doError();
    }
}
