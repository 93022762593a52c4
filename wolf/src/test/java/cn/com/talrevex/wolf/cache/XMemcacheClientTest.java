/*
 * Runs XMemcacheClient against a live memcached, covering set/get/add/remove with expiry,
 * counters, compare-and-swap, loading through a CacheLoader, and flushing. One client serves all
 * the tests: setServers is called before afterPropertiesSet, and destroy runs after the last test.
 * Counter lifetimes are read straight from memcached over a socket, not through the client.
 */
package cn.com.talrevex.wolf.cache;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.rubyeye.xmemcached.CASOperation;
import net.rubyeye.xmemcached.GetsResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Against the memcached on this machine (127.0.0.1:11211).
 */
public class XMemcacheClientTest {

    private static XMemcacheClient client;

    /**
     * JUnit makes a new instance for each test method, so each test gets its own key on the shared
     * server.
     */
    private final String key = "wolf-test-" + System.nanoTime();

    @BeforeClass
    public static void connect() throws Exception {
        client = new XMemcacheClient();
        client.setServers("127.0.0.1:11211");
        client.afterPropertiesSet();
    }

    @AfterClass
    public static void disconnect() throws Exception {
        client.destroy();
    }

    @Test
    public void setGetAddRemoveAndExpiry() throws Exception {
        assertThat(client.set(key, "v1", 1, TimeUnit.SECONDS)).isTrue();
        assertThat(client.<String>get(key)).isEqualTo("v1");
        assertThat(client.add(key, 60, "v2")).isFalse();
        // Sleeps well past the one-second expiry to allow for memcached's whole-second clock.
        Thread.sleep(2100);
        assertThat(client.<String>get(key)).isNull();

        assertThat(client.add(key, 60, "v2")).isTrue();
        assertThat(client.remove(key)).isTrue();
        assertThat(client.<String>get(key)).isNull();
        assertThat(client.set(key, null, 60, TimeUnit.SECONDS)).isFalse();
    }

    @Test
    public void countersIncreaseDecreaseAndReadAsLong() throws Exception {
        assertThat(client.getLong(key)).isZero();
        assertThat(client.incr(key, 5)).isEqualTo(5);
        // A key created by incr is expected to live about two days: 172800 seconds, less 60
        // seconds of slack.
        assertThat(secondsToLive(key)).isGreaterThan(TimeUnit.DAYS.toSeconds(2) - 60);
        // Decrementing a missing key is expected to create it at zero, because memcached counters
        // never drop below zero.
        assertThat(client.decr(key + "-d", 1)).isZero();
        assertThat(secondsToLive(key + "-d")).isGreaterThan(TimeUnit.DAYS.toSeconds(2) - 60);
        assertThat(client.incr(key, 2, 60, TimeUnit.SECONDS)).isEqualTo(7);
        assertThat(client.decr(key, 3)).isEqualTo(4);
        assertThat(client.getLong(key)).isEqualTo(4);
    }

    /**
     * memcached's meta get answers the seconds a key has left ("HD t172800").
     */
    private static long secondsToLive(String key) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 11211)) {
            socket.getOutputStream().write(("mg " + key + " t\r\n").getBytes("US-ASCII"));
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII")).readLine();
            // For "HD t172800", indexOf(" t") is 2, so the number starts at index 4 and parses to
            // 172800.
            return Long.parseLong(answer.substring(answer.indexOf(" t") + 2));
        }
    }

    @Test
    public void casUpdatesOnlyTheValueThatWasRead() {
        client.set(key, 1, 60, TimeUnit.SECONDS);
        GetsResponse<Integer> read = client.gets(key);
        assertThat(read.getValue()).isEqualTo(1);
        assertThat(client.cas(key, 60, TimeUnit.SECONDS, 2, read.getCas())).isTrue();
        // The value has changed since it was read, so the same token is now stale and this swap
        // fails.
        assertThat(client.cas(key, 60, TimeUnit.SECONDS, 3, read.getCas())).isFalse();

        // 1 no longer matches the stored 2, but 2 does, which leaves 9. The CASOperation then
        // turns 9 into 10.
        assertThat(client.casByValue(key, 1, 9, 60)).isFalse();
        assertThat(client.casByValue(key, 2, 9, 60)).isTrue();
        assertThat(client.cas(key, 60, new CASOperation<Integer>() {
            public int getMaxTries() {
                return 3;
            }

            public Integer getNewValue(long currentCAS, Integer currentValue) {
                return currentValue + 1;
            }
        })).isTrue();
        assertThat(client.<Integer>get(key)).isEqualTo(10);
    }

    @Test
    public void getWithCacheLoaderCachesNullOnlyWhenAsked() {
        final AtomicInteger loads = new AtomicInteger();
        CacheLoader<String> nothing = new CacheLoader<String>() {
            public String load() {
                loads.incrementAndGet();
                return null;
            }
        };

        // Without the cache-null flag, a null load is not stored, so both calls run the loader.
        assertThat(client.getWithCacheLoader(key, 60, TimeUnit.SECONDS, nothing)).isNull();
        assertThat(client.getWithCacheLoader(key, 60, TimeUnit.SECONDS, nothing)).isNull();
        assertThat(loads.get()).isEqualTo(2);

        // With the flag, the null from the first load is cached and the second call is served from
        // it, so only one more load happens.
        assertThat(client.getWithCacheLoader(key, 60, TimeUnit.SECONDS, true, nothing)).isNull();
        assertThat(client.getWithCacheLoader(key, 60, TimeUnit.SECONDS, true, nothing)).isNull();
        assertThat(client.<Object>get(key)).isNull();
        assertThat(loads.get()).isEqualTo(3);
    }

    @Test
    public void flushAllEmptiesTheCache() {
        client.set(key, "v", 60, TimeUnit.SECONDS);
        // This empties the whole server, not only this test's key.
        client.flushAll();
        assertThat(client.<String>get(key)).isNull();
    }
}
