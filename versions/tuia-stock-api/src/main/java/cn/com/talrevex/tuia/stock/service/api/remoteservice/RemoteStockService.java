package cn.com.talrevex.tuia.stock.service.api.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.tuia.stock.service.api.dto.StockDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;
import java.util.Map;

/**
 * Remote stock client. Every result comes wrapped in DubboResult, which callers must check before
 * using the value. Consume and rollback calls are keyed by order business type and order id.
 * rollbackStock takes no stock id, so it selects what to roll back by order alone.
 */
@AdvancedFeignClient
public interface RemoteStockService {

    /**
     * 查找可用库存
     *
     * @param stockId 库存id
     * @return long
     */
    DubboResult<Long> find(long stockId);


    /**
     * 获取完整的库存dto
     *
     * @param stockId
     */
    DubboResult<StockDto> findDto(long stockId);

    /**
     * 返回 key为库存id，value 为可用库存数量
     *
     * @param stockIds stockIds
     * @return Map Map
     */
    DubboResult<Map<Long, Long>> findBatch(List<Long> stockIds);


    /**
     * 批量获取库存
     *
     * @param stockIds
     */
    DubboResult<List<StockDto>> findBatchByIds(List<Long> stockIds);


    /**
     * 扣库存
     *
     * @param orderBizType
     * @param orderId
     * @param stockIds
     */
    DubboResult<Boolean> consumeStock(int orderBizType, String orderId, List<Long> stockIds);

    /**
     * 库存扣减回滚
     *
     * @param orderBizType 业务类型
     * @param orderId      订单号
     * @return boolean
     */
    DubboResult<Boolean> rollbackStock(int orderBizType, String orderId);

    /**
     * 单个stockid扣库存
     *
     * @param orderBizType
     * @param orderId
     * @param stockId
     */
    DubboResult<Boolean> consumeStockOne(int orderBizType, String orderId, Long stockId);

    /**
     * 扣库存回滚
     *
     * @param orderBizType 业务类型
     * @param orderId      订单id
     * @param stockId      库存id
     * @param num          扣减数量
     * @return boolean
     */
    DubboResult<Boolean> rollbackStockNum(Integer orderBizType, String orderId, Long stockId, int num);

    /**
     * 扣库存
     *
     * @param orderBizType 业务类型
     * @param orderId      订单id
     * @param stockId      库存id
     * @param num          扣减数量
     * @return boolean
     */
    DubboResult<Boolean> consumeStockNum(int orderBizType, String orderId, Long stockId, int num);
}
