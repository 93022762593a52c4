/*
 * Produces the value for a cache miss; load takes no arguments, so what it loads is fixed when the
 * loader is built.
 */
package cn.com.talrevex.wolf.cache;

/**
 * 缓存未命中时加载数据
 */
public interface CacheLoader<T> {

    T load();
}
