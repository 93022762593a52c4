/*
 * Redis client that borrows a Jedis connection from the pool for each command. Try-with-resources
 * returns the connection when the command ends, even when it throws.
 */
package cn.com.talrevex.wolf.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * 基于Jedis连接池的redis客户端
 */
public class RedisClient {

    private final JedisPool jedisPool;

    public RedisClient(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    public String get(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.get(key);
        }
    }

    /**
     * Stores the value with an expiry in seconds; Redis answers OK on success.
     */
    public String setex(String key, int seconds, String value) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.setex(key, seconds, value);
        }
    }

    /**
     * Returns how many of the given keys existed and were removed.
     */
    public Long del(String... keys) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.del(keys);
        }
    }
}
