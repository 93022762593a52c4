package cn.com.talrevex.wolf.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.rubyeye.xmemcached.CASOperation;
import net.rubyeye.xmemcached.GetsResponse;

/**
 * @ClassName CacheClient
 */
public interface CacheClient extends AdvancedCacheClient{

    /**
     * 只当Key不存在时可以存入值，否则返回false
     * @param key
     * @param exp
     * @param o
     * @return
     * @throws Exception
     */

    public boolean add(String key, int exp, Object o) throws Exception;

    /*Begin Counter*/
    /**
     * Get the current counter value
     * @param key
     * @return
     */
    public long getLong(String key);

    /**
     * 清除所有
     */
    public void flushAll();

    /**
     * counter increment
     * @param key
     * @param delta
     * @return
     */
    public long incr(String key, long delta);

    /**
     * counter increment
     * @param key
     * @param delta
     * @param timeout
     * @param unit
     * @return
     */
    public long incr(String key, long delta, long timeout, TimeUnit unit);

    /**
     * counter increment
     * @param key
     * @param delta
     * @param initValue
     * @param timeout
     * @param unit
     * @return
     */
    public long incr(String key, long delta, long initValue, long timeout, TimeUnit unit);

    /**
     * counter decrement
     * @param key
     * @param delta
     * @return
     */
    public long decr(String key, long delta);

    /**
     * counter decrement
     * @param key
     * @param delta
     * @param timeout
     * @param unit
     * @return
     */
    public long decr(String key, long delta, long timeout, TimeUnit unit);

    /**
     * counter decrement
     * @param key
     * @param delta
     * @param initValue
     * @param timeout
     * @param unit
     * @return
     */
    public long decr(String key, long delta, long initValue, long timeout, TimeUnit unit);
    /*End Counter*/


    /**
     * 原子更新操作
     * 示例：
     * String key = "audi";
     * CASOperation<int[]> operation = new CASOperation<int[]>() {
     *      public int[] getNewValue(long current, int[] currentValue) {
     *          List<int[]> list = new ArrayList<int[]>();
     *          int[] newValue = (int[]) currentValue;
     *          list.add(newValue);
     *          return null;
     *      }
     *       property returns 3 times.
     *      public int getMaxTries() {
     *           return 3;
     *      }
     * };
     * boolean setSuccess = memcachedClient.cas(key, operation);
     * @param key
     * @param casOperation
     * @param <T>
     * @return
     */
    public <T> boolean cas(String key, CASOperation<T> casOperation);

    /**
     * 原子更新操作
     * @param key
     * @param expSeconds
     * @param casOperation
     * @param <T>
     * @return
     */
    public <T> boolean cas(String key, int expSeconds, CASOperation<T> casOperation);

    /**
     *
     * @param key
     * @param exp
     * @param timeUnit
     * @param value
     * @param currentCas
     */
    public <T> boolean cas(String key, int exp, TimeUnit timeUnit, Object value, long currentCas);

    /**
     * 根据当前值进行原子更新操作
     * @param key
     * @param expectedValue
     * @param newValue
     * @param expSeconds
     * @return
     */
    public boolean casByValue(String key, Object expectedValue, Object newValue, int expSeconds);

    /**
     * 原子获取值，返回GetsResponse
     * @param key
     * @param <T>
     * @return
     */
    public <T> GetsResponse<T> gets(String key);

    /**
     * 原子获取值，返回GetsResponse
     * @param keyCollection
     * @param <T>
     * @return
     */
    public <T> Map<String, GetsResponse<T>> gets(Collection<String> keyCollection);
}
