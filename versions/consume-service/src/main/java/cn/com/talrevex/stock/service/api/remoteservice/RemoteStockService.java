package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;
import java.util.Map;

/**
 * Reads use long ids, but rollbackStock takes a String id plus the type; consumeStock treats the
 * first element of ids as the quantity to deduct, not an id.
 */
public interface RemoteStockService {

    /**
     * 获取现有库存
     *
     * @param id 扣库存id
     * @return 现有库存
     */
    public DubboResult<Long> find(long id);

    /**
     * 批量获取剩余库存
     *
     * @param ids ids
     * @return id:stock
     */
    public DubboResult<Map<Long, Long>> findBatch(List<Long> ids);

    /**
     * 扣除指定库存
     *
     * @param type 当前的扣库存类型(类型是ConsumeStockTypes)
     * @param key  根据逻辑需要获取返回指定扣库存size的id
     *             1：组合商品抽奖(PcgItemTakeIOrderMQExecute)：由商品id拼接#号,最后返回第一个的size长度数据(哪个key剩余库存多)
     *             2：分配型组合商品抽奖(AcgTakeOrderMQExecute)：公式为 Web.EnterId+”:”+AppId+”#”+CreditsAccountId A、如果有自定义 获取自定义指定扣库存的key；  B、如果扣库存成功，直接返回扣库存成功
     * @param ids  第一个数据必须为需要扣库存数量
     */
    public DubboResult<Boolean> consumeStock(int type, String key, List<Long> ids);

    /**
     * 释放指定库存
     */
    public DubboResult<Boolean> rollbackStock(int type, String id);

}
