/*
 * Declares a remote stock contract for reading counts or StockDto records by id, singly or in
 * batches, and for consuming or rolling back stock, each call tied to a type and order number.
 */
package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.stock.service.api.dto.StockDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;
import java.util.Map;

public interface RemoteStockService {

    DubboResult<Long> find(long stockId);
    DubboResult<StockDto> findDto(long stockId);
    DubboResult<Map<Long, Long>> findBatch(List<Long> stockIds);
    DubboResult<List<StockDto>> findBatchByIds(List<Long> ids);

    DubboResult<Boolean> consumeStock(int type, String orderNum, List<Long> stockList);

    /**
     * Takes no stock ids, so the rollback is identified by type and order number alone.
     */
    DubboResult<Boolean> rollbackStock(int type, String orderNum);

    DubboResult<Boolean> consumeStockOne(int type, String orderNum, Long stockId);

    /**
     * 扣库存回滚
     *
     * @param orderBizType 业务类型
     * @param orderId      订单id
     * @param stockId      库存id
     * @return boolean
     */
    DubboResult<Boolean> rollbackStockOne(Integer orderBizType, String orderId, Long stockId);

    /**
     * Unlike consumeStockOne, carries an explicit quantity num for the one stock id.
     */
    DubboResult<Boolean> consumeStockNum(int type, String orderNum, Long stockId, int num);
}
