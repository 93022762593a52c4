/*
 * Declares remote calls that read, add to and roll back today's sale count for a logic type and
 * key.
 */
package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.wolf.dubbo.DubboResult;

public interface RemoteSaleLimitService {

    /**
     * 今日销量
     *
     * @param type 逻辑类型
     * @param key 缓存Key
     */
    public DubboResult<Long> findSaleCountToday(Integer type, String key);

    /**
     * Takes a code as well as the key; rollbackSaleToday takes the same type, key and code.
     */
    public DubboResult<Boolean> addSaleToday(Integer type, String key, String code, int period);

    public DubboResult<Boolean> rollbackSaleToday(Integer type, String key, String code);
}
