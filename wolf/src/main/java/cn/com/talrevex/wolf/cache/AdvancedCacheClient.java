package cn.com.talrevex.wolf.cache;

import java.util.concurrent.TimeUnit;

/**
 * 此接口提供高级缓存方法
 * @ClassName AdvancedCacheClient
 */
public interface AdvancedCacheClient {
    /**
     * Get item from cache
     * @param key cache key
     * @return item
     */
    public <T> T get(String key);

    /**
     * Set an object to the cache.
     * @param key the cache key for the given value.
     * @param value the item
     * @param expiry
     * @param unit
     */
    public boolean set(String key, Object value, int expiry, TimeUnit unit);

    /**
     *
     * @param key
     * @param exp
     * @param timeUnit
     * @param isCacheNull 是否缓存NULL
     * @param cacheLoader
     * @param <T>
     * @return
     */
    public <T> T getWithCacheLoader(String key, int exp, TimeUnit timeUnit, boolean isCacheNull, CacheLoader<T> cacheLoader);

    /**
     * 尝试先获取缓存中的值，如果为空则调用所给的cacheLoader的load方法获取并在成功之后重新放至缓存中
     * @param key
     * @param exp
     * @param timeUnit
     * @param cacheLoader
     * @param <T>
     * @return
     */
    public <T> T getWithCacheLoader(String key, int exp, TimeUnit timeUnit, CacheLoader<T> cacheLoader);

    /**
     * remove item from cache
     * @param key
     * @return
     */
    public boolean remove(String key);

}
