/*
 * Adapts an xmemcached MemcachedClient to the CacheClient contract as a Spring bean. Setters
 * collect servers, credentials, protocol and timeouts, afterPropertiesSet builds the underlying
 * client from them, and destroy shuts it down, so every cache call depends on initialization
 * having run first. Plain get, set and remove strip whitespace from keys and convert TimeUnit
 * expiries to seconds with a two-day fallback; on failure they log and return null or false.
 * Counter, CAS, flush and bulk calls instead wrap failures in RuntimeException. A private
 * NullCache marker lets the loader path store an absent result, and get turns that marker back
 * into null for callers.
 */
package cn.com.talrevex.wolf.cache;

import cn.com.talrevex.wolf.log.DegradeLogger;
import cn.com.talrevex.wolf.utils.NumberUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.CASOperation;
import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.KeyProvider;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.auth.AuthInfo;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.command.KestrelCommandFactory;
import net.rubyeye.xmemcached.command.TextCommandFactory;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class XMemcacheClient implements InitializingBean, DisposableBean, CacheClient {

    private static Logger logger = DegradeLogger.wrap(LoggerFactory.getLogger(XMemcacheClient.class));


    private final String CACHE_NAME = XMemcacheClient.class.getName();
    private static final int CACHE_NO_EXPIRY = 0;
    private static final int COUNTER_DEFAULT_INIT_VALUE = 0;
    /**
     * Only applied to the builder when greater than zero; otherwise the xmemcached builder keeps
     * its own pool size.
     */
    private int connectionPoolSize;
    //60s
    private int connectionTimeout = 60000;
    //200ms
    private int operationTimeout = 200;
    /**
     * CACHE_NO_EXPIRY is 0, so this is 172800 seconds (48 hours). It is the default lifetime for
     * counters and the fallback whenever a requested expiry works out to zero or less seconds.
     */
    private static final int DEFAULT_EXP = CACHE_NO_EXPIRY + 172800;
    /**
     * Optional; when left null, initClient does not set a locator and the builder's default key
     * distribution is used.
     */
    private MemcachedSessionLocator sessionLocator;
    private MemcachedClient memcachedClient;
    /**
     * Comma-separated host:port entries, split in initClient and resolved one by one with
     * AddrUtil.
     */
    private String servers;
    /**
     * Comma-separated user:password entries matched to servers by position; when this is blank,
     * username and password are applied to every server instead.
     */
    private String authInfos;
    private String username;
    private String password;
    /**
     * Read only in initClient, so changing it after initialization has no effect on the running
     * client.
     */
    private boolean enableHeartBeat;
    /**
     * Blank or "BINARY" selects the binary protocol, "TEXT" and "KESTREL" select their factories,
     * and any other value leaves the builder's default command factory.
     */
    private String protocol;

    /**
     * @param: exp 秒数 有限范围内的秒以及Unix timestamp，过期时间依然是相对当前服务器的时间 (Max 2592000)
     */
    public boolean add(String key, int exp, Object o) throws Exception {
        // Unlike set, the key is not stripped and exp is not normalized, so the value goes to the
        // server exactly as given and client exceptions reach the caller.
        return memcachedClient.add(key, exp, o);
    }


    @Override
    public <T> T get(String key) {
        // Because the NullCache marker is mapped to null, callers cannot tell a cached absent
        // value from a real miss.
        T t = getInner(key);
        if (t != null && t instanceof NullCache) {
            return null;
        }
        return t;
    }

    private <T> T getInner(String key) {
        // An IllegalArgumentException from the client is rethrown wrapped so bad keys surface to
        // the caller; any other failure is logged and reported as a miss.
        key = getStringNoBlank(key);
        try {
            return memcachedClient.get(key);
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage() + ",key is:" + key);
            throw new RuntimeException(e);
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    @Override
    public long getLong(String key) {
        key = getStringNoBlank(key);
        try {
            // Counters may come back as String, Integer or Long depending on how they were
            // written. A missing key or any other type yields 0, a String goes through
            // NumberUtils.parseLong with 0 passed as the default, and failures are rethrown rather
            // than logged as a miss.
            Object obj = memcachedClient.get(key);
            if (obj == null) {
                return COUNTER_DEFAULT_INIT_VALUE;
            }
            if (obj instanceof String) {
                return NumberUtils.parseLong((String) obj, COUNTER_DEFAULT_INIT_VALUE);
            }
            if (obj instanceof Integer) {
                return ((Integer) obj).intValue();
            }
            if (obj instanceof Long) {
                return ((Long) obj).longValue();
            } else {
                return COUNTER_DEFAULT_INIT_VALUE;
            }
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage() + ",key is:" + key);
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public Map<String, Object> get(Collection<String> keys) {
        Map<String, Object> value = null;
        try {
            // Keys are passed unchanged and values come back exactly as stored; any failure
            // becomes a RuntimeException.
            value = memcachedClient.get(keys);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return value;
    }


    @Override
    public boolean set(String key, final Object value, int expiry, TimeUnit unit) {
        // A null value is refused before any network call; storing an absent result goes through
        // setWithNull, which substitutes the marker first.
        if (value == null) {
            return false;
        }
        key = getStringNoBlank(key);
        // For example 30 MINUTES becomes 1800 seconds, while 0 SECONDS becomes 172800.
        int exp = getValidExpiryTime(expiry, unit);
        try {
            return memcachedClient.set(key, exp, value);
        } catch (Exception e) {
            logger.error("", e);
            return false;
        }
    }

    @Override
    public <T> T getWithCacheLoader(String key, int exp, TimeUnit timeUnit, CacheLoader<T> cacheLoader) {
        // Passes isCacheNull as false, so a loader returning null stores nothing and the next call
        // runs the loader again.
        return getWithCacheLoader(key, exp, timeUnit, false, cacheLoader);
    }

    @Override
    public <T> T getWithCacheLoader(String key, int exp, TimeUnit timeUnit, boolean isCacheNull, CacheLoader<T> cacheLoader) {
        // Uses getInner rather than get so a stored NullCache marker comes back non-null and
        // counts as a hit. With isCacheNull true and a loader that returns null, the first call
        // stores the marker; the next call finds it, skips the loader, and the marker is turned
        // into null below.
        T value = getInner(key);
        if (value == null) {
            // A failed read in getInner also returns null here, so a cache error leads to a loader
            // call as well.
            value = cacheLoader.load();
            if (isCacheNull) {
                setWithNull(key, value, exp, timeUnit);
            } else if (value != null) {
                set(key, value, exp, timeUnit);
            }
        }
        if (value instanceof NullCache) {
            value = null;
        }
        return value;
    }

    private void setWithNull(String key, Object value, int expiry, TimeUnit unit) {
        // Substituting the serializable marker lets the null check in set pass, so an absent
        // result can be stored.
        if (value == null) {
            value = NullCache.NULL;
        }
        set(key, value, expiry, unit);
    }

    public long incr(String key, long delta) {
        // The initial value equals delta, so the first call on a missing key returns delta:
        // incr("hits", 5) on an empty cache gives 5 and keeps the counter for 172800 seconds.
        return incr(key, delta, delta, DEFAULT_EXP, TimeUnit.SECONDS);
    }

    public long incr(String key, long delta, long timeout, TimeUnit unit) {
        return incr(key, delta, delta, timeout, unit);
    }

    public long incr(String key, long delta, long initValue, long timeout, TimeUnit unit) {
        int exp = getValidExpiryTime(timeout, unit);
        try {
            // The key is not stripped here; 5000 is the per-call operation timeout in
            // milliseconds, and exp is the counter lifetime in seconds.
            long count = memcachedClient.incr(key, delta, initValue, 5000, exp);
            logger.debug("key:{},afterInce:{}", key, count);
            return count;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public long decr(String key, long delta) {
        // A missing key is created at 0; memcached itself does not decrement a counter below zero.
        return decr(key, delta, COUNTER_DEFAULT_INIT_VALUE, DEFAULT_EXP, TimeUnit.SECONDS);
    }

    public long decr(String key, long delta, long timeout, TimeUnit unit) {
        return decr(key, delta, COUNTER_DEFAULT_INIT_VALUE, timeout, unit);
    }

    public long decr(String key, long delta, long initValue, long timeout, TimeUnit unit) {
        int exp = getValidExpiryTime(timeout, unit);
        long count = 0;
        try {
            // Same 5000 millisecond timeout as incr; the failure is logged with its key before
            // being rethrown.
            count = memcachedClient.decr(key, delta, initValue, 5000, exp);
        } catch (Exception e) {
            logger.error("memcachedClient decr() error,key:" + key, e);
            throw new RuntimeException(e);
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    public <T> GetsResponse<T> gets(String key) {
        try {
            // The response pairs the stored value with its CAS identifier, which the four-argument
            // cas needs later. The three checked client exceptions are wrapped unchecked.
            return memcachedClient.gets(key);
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (MemcachedException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, GetsResponse<T>> gets(Collection<String> keyCollection) {
        try {
            return memcachedClient.gets(keyCollection);
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (MemcachedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> boolean cas(String key, CASOperation<T> casOperation) {
        try {
            // The client reads the current value and CAS id, calls the operation's getNewValue,
            // and retries up to its getMaxTries when another writer gets in between.
            return memcachedClient.cas(key, casOperation);
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (MemcachedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> boolean cas(String key, int expSeconds, CASOperation<T> casOperation) {
        try {
            // expSeconds goes to the server as given, without the zero-to-default fallback.
            return memcachedClient.cas(key, expSeconds, casOperation);
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (MemcachedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> boolean cas(String key, int exp, TimeUnit timeUnit, Object value, long currentCas) {
        try {
            // The expiry is normalized like set; currentCas should be the identifier from a prior
            // gets, and the write fails if the item changed since then.
            int expSeconds = getValidExpiryTime(exp, timeUnit);
            return memcachedClient.cas(key, expSeconds, value, currentCas);
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (MemcachedException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public boolean casByValue(String key, Object expectedValue, Object newValue, int expSeconds) {
        try {
            // Returns false when the key is missing, when the stored value is not equal to
            // expectedValue, or when another writer changes the item between this read and the
            // cas. For example, stored 2, expected 2 and new 10 writes 10 with the given lifetime.
            GetsResponse<Object> t = memcachedClient.gets(key);
            if (t == null) {
                return false;
            }
            if (!t.getValue().equals(expectedValue)) {
                return false;
            }
            // expSeconds is passed raw, without the zero-to-default fallback.
            return memcachedClient.cas(key, expSeconds, newValue, t.getCas());
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (MemcachedException e) {
            throw new RuntimeException(e);
        }
    }


    public boolean remove(String key) {
        // The key is stripped like in get; delete failures are logged and reported as false.
        key = getStringNoBlank(key);
        try {
            return memcachedClient.delete(key);
        } catch (Exception e) {
            logger.error("", e);
            return false;
        }
    }

    public void setSessionLocator(MemcachedSessionLocator sessionLocator) {
        this.sessionLocator = sessionLocator;
    }

    public int getConnectionPoolSize() {
        return connectionPoolSize;
    }

    public void setConnectionPoolSize(int connectionPoolSize) {
        this.connectionPoolSize = connectionPoolSize;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        // Before initialization the value is only stored and later applied in initClient;
        // afterwards it is also pushed to the running client.
        if (memcachedClient != null) {
            memcachedClient.setConnectTimeout(connectionTimeout);
        }
    }

    public int getOperationTimeout() {
        return operationTimeout;
    }

    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
        // Same pattern as the connection timeout: applied immediately only once the client exists.
        if (memcachedClient != null) {
            memcachedClient.setOpTimeout(operationTimeout);
        }
    }

    /**
     * ip1:port1,ip2:port2,ip3:port3,ip4:port4
     */
    public String getServers() {
        return servers;
    }

    public void setServers(String servers) {
        this.servers = servers;
    }

    /**
     * 可选项 username1:password1,username2:password2,username3:password3 (与servers顺序对应)
     *
     * @return
     */
    public String getAuthInfos() {
        return authInfos;
    }

    public void setAuthInfos(String authInfos) {
        this.authInfos = authInfos;
    }


    /**
     * The regex removes every whitespace run, then U+3000 ideographic spaces, then the literal
     * text "&nbsp;", so " user 42\n" becomes "user42". Null and empty strings are returned
     * unchanged.
     */
    public static String getStringNoBlank(String str) {
        if (str != null && !"".equals(str)) {
            return str.replaceAll("\\s*|\t|\r|\n", "").replaceAll("\u3000", "").replaceAll(
                    "&nbsp;", "");
        } else {
            return str;
        }
    }

    private void initClient() {
        // Makes repeated calls harmless: a second call only logs and keeps the existing client.
        if (memcachedClient != null) {
            logger.info(CACHE_NAME + " already initialized");
            return;
        }
        String[] servers = StringUtils.split(getServers(), ",");
        // StringUtils.split returns null for a null input, which is why the loop below checks
        // authInfos for null.
        String[] authInfos = StringUtils.split(getAuthInfos(), ",");
        List<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();
        Map<InetSocketAddress, AuthInfo> authInfoMap = new HashMap<InetSocketAddress, AuthInfo>();
        int i = 0;
        for (String server : servers) {
            InetSocketAddress address = AddrUtil.getOneAddress(server);
            addressList.add(address);

            // With per-server credentials, server i uses entry i, servers past the end of the list
            // get no credentials, and entries lacking a colon are skipped. For example servers
            // "a:1,b:2" with authInfos "u:p" authenticates only a:1.
            if (authInfos != null && authInfos.length > 0) {
                if (authInfos != null && authInfos.length > i) {
                    String authInfo = authInfos[i];
                    String temp[] = authInfo.split(":");
                    if (temp.length >= 2) {
                        authInfoMap.put(address, AuthInfo.plain(temp[0], temp[1]));
                        logger.info("auth " + server + " with username:" + temp[0]);
                    }
                }
            } else {
                // Without per-server credentials, the shared username and password apply to every
                // server, but only when both are non-blank.
                if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
                    authInfoMap.put(address, AuthInfo.plain(username, password));
                }
            }
            i++;
        }
        MemcachedClientBuilder builder = new XMemcachedClientBuilder(addressList);
        builder.setAuthInfoMap(authInfoMap);
        if (sessionLocator != null) {
            builder.setSessionLocator(sessionLocator);
        }
        SerializingTranscoder transcoder = new SerializingTranscoder();
        // Serialized values larger than 1024 bytes are compressed by the transcoder before they
        // are sent.
        transcoder.setCompressionThreshold(1024);
        builder.setTranscoder(transcoder);

        if (StringUtils.isBlank(protocol) || protocol.equals("BINARY")) {
            builder.setCommandFactory(new BinaryCommandFactory());
        } else if (protocol.equals("TEXT")) {
            builder.setCommandFactory(new TextCommandFactory());
        } else if (protocol.equals("KESTREL")) {
            builder.setCommandFactory(new KestrelCommandFactory());
        }
        // Trims leading and trailing whitespace on every key the client sends, including keys from
        // incr, decr and cas that never pass through getStringNoBlank.
        builder.setKeyProvider(new KeyProvider() {

            public String process(String key) {
                if (key == null) {
                    return null;
                }
                return key.trim();
            }
        });

        // Interval in milliseconds between the client's attempts to reconnect broken sessions.
        builder.setHealSessionInterval(2000);
        if (this.connectionPoolSize > 0) {
            builder.setConnectionPoolSize(this.connectionPoolSize);
        }
        try {
            memcachedClient = builder.build();

            // Timeouts and heartbeat are applied to the built client, so setter values given
            // before afterPropertiesSet take effect here.
            memcachedClient.setConnectTimeout(this.connectionTimeout);
            memcachedClient.setOpTimeout(this.operationTimeout);
            memcachedClient.setEnableHeartBeat(enableHeartBeat);

            logger.info(addressList + " initialized{}");
        } catch (IOException e) {
            logger.error("Initialize " + getClass() + " error", e);
            throw new RuntimeException("Initialize " + getClass() + " error", e);
        }

        // remove the shutdown hook registered by the client; shutdown is handled in destroy()
        try {
            // The hook is found by field name on the client's runtime class; if the lookup or
            // removal fails, the error is only logged and the client's own hook stays registered.
            Field field = memcachedClient.getClass().getDeclaredField("shutdownHookThread");
            field.setAccessible(true);
            Thread shutdownHookThread = (Thread) field.get(memcachedClient);
            Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
        } catch (Exception  e) {
            logger.error("warn: getField:shutdownHookThread error", e);
        }
    }


    public void addServer(String... servers) throws IOException {
        if (servers == null || servers.length == 0) {
            throw new IllegalArgumentException("servers can't be null");
        }

        // Servers are joined with single spaces, e.g. ("a:1", "b:2") becomes "a:1 b:2"; the
        // empty-array check above guarantees a trailing space for deleteCharAt to remove.
        StringBuilder hostList = new StringBuilder();
        for (String server : servers) {
            hostList.append(server).append(" ");
        }
        hostList.deleteCharAt(hostList.length() - 1);
        memcachedClient.addServer(hostList.toString());
        logger.info("Memcached server(s) added: [" + hostList + "]");
    }

    public void addServers(String[] servers, int[] weights) throws IOException {
        if (servers == null || servers.length == 0) {
            throw new IllegalArgumentException("servers can't be null");
        }
        // Weights are matched by index, extra weights are ignored, and a null array adds every
        // server with the client's default weight.
        if (weights != null && weights.length < servers.length) {
            throw new IllegalArgumentException("weights can't be less than servers");
        }
        for (int i = 0; i < servers.length; i++) {
            String server = servers[i];
            InetSocketAddress address = AddrUtil.getOneAddress(server);
            if (weights == null) {
                memcachedClient.addServer(address);
            } else {
                memcachedClient.addServer(address, weights[i]);
            }
        }
    }

    public void removeServer(String... servers) {
        if (servers == null || servers.length == 0) {
            throw new IllegalArgumentException("servers can't be null");
        }
        // Builds the same space-separated list as addServer so servers are removed in one call.
        StringBuilder hostList = new StringBuilder();
        for (String server : servers) {
            hostList.append(server).append(" ");
        }
        hostList.deleteCharAt(hostList.length() - 1);
        memcachedClient.removeServer(hostList.toString());
        logger.info("Memcached server(s) removed: [" + hostList + "]");
    }

    private int getValidExpiryTime(long expiry, TimeUnit unit) {
        // toSeconds truncates, so 500 MILLISECONDS gives 0, which falls back to DEFAULT_EXP; any
        // zero or negative result does the same.
        int exp = (int) unit.toSeconds(expiry);
        return exp > 0 ? exp : DEFAULT_EXP;
    }

    /**
     * Spring calls this after all setters, so servers, credentials and protocol must be set by
     * then.
     */
    public void afterPropertiesSet() throws Exception {
        initClient();
    }


    /**
     * Serializable so the transcoder can store it. A value read back is a new deserialized
     * instance, which is why callers test with instanceof rather than comparing to NULL.
     */
    private static class NullCache implements Serializable {

        private static final long serialVersionUID = 8197695308667194378L;
        public static final NullCache NULL = new NullCache();
    }

    /**
     * Demonstrates CAS against a live server: stores 1, replaces it with 2 with a two-second
     * lifetime, and sleeps three seconds so the second read shows the expiry. It then uses
     * casByValue to swap 2 for 10.
     */
    public static void main(String[] args) throws Exception {
        XMemcacheClient client = new XMemcacheClient();
        client.setConnectionPoolSize(10);
        client.setServers("cache.example:11211");
        client.afterPropertiesSet();
        client.set("helloworld", 1, 20, TimeUnit.SECONDS);

        GetsResponse<Object> t = client.memcachedClient.gets("helloworld");
        if (t.getValue().equals(1)) {
            client.memcachedClient.cas("helloworld", 2, 2, t.getCas());
            System.out.println("--------" + client.get("helloworld"));
            Thread.sleep(3000);
            System.out.println("--------" + client.get("helloworld"));
        }
        client.set("helloworld", 2, 20, TimeUnit.SECONDS);
        client.casByValue("helloworld", 2, 10, 2);
        System.out.println("2--------" + client.get("helloworld"));
        Thread.sleep(1000);
        System.out.println("2--------" + client.get("helloworld"));
    }

    @Override
    public void flushAll() {
        try {
            // Clears all items on all connected servers; failures are wrapped unchecked.
            memcachedClient.flushAll();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setEnableHeartBeat(boolean enableHeartBeat) {
        // Read only in initClient, so it must be set before afterPropertiesSet.
        this.enableHeartBeat = enableHeartBeat;
    }

	public String getUsername() {
		return username;
	}

	/**
	 * Used only when authInfos is blank, and only together with a non-blank password.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void destroy() throws Exception {
		// Relies on afterPropertiesSet having built the client; this is what shuts it down, since
		// initClient removes the client's own shutdown hook.
		this.memcachedClient.shutdown();
	}

}
