/*
 * Submits three tasks, a null and a latch task to the singleton DBSingleThreadPoolManager. They
 * are expected to run one at a time, in submission order, on a single named worker. Neither a
 * throwing task nor a null submit may stop later work.
 */
package cn.com.talrevex.wolf.threadpool;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DBSingleThreadPoolManagerTest {

    @Test
    public void tasksRunInOrderOnOneNamedThreadAndAFailureDoesNotStopTheNext() throws Exception {
        // Uses a copy-on-write list because the worker thread appends while the test thread reads.
        final List<String> runs = new CopyOnWriteArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        DBSingleThreadPoolManager pool = DBSingleThreadPoolManager.getInstance();
        for (int i = 0; i < 3; i++) {
            final int n = i;
            pool.submit(new Runnable() {
                public void run() {
                    runs.add(n + "@" + Thread.currentThread().getName());
                    if (n == 1) {
                        throw new IllegalStateException("task 1 fails");
                    }
                }
            });
        }
        pool.submit(null);
        pool.submit(new Runnable() {
            public void run() {
                done.countDown();
            }
        });

        assertThat(done.await(5, TimeUnit.SECONDS)).isTrue();
        // All three entries name the same thread, so the exception in task 1 did not replace the
        // worker before task 2 ran.
        assertThat(runs).containsExactly("0@DBSingleThreadPoolManager-1", "1@DBSingleThreadPoolManager-1",
                "2@DBSingleThreadPoolManager-1");
    }
}
