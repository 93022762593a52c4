/*
 * Declares a remote client for stock records, with lookups by record id, by an app, item and stock
 * id triple, or by single or batched item or goods ids, plus record creation and stock counter
 * adjustments; each call returns its value wrapped in a DubboResult.
 */
package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.stock.service.api.dto.JbpStockRecordDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;

@AdvancedFeignClient
public interface RemoteJbpStockRecordService {

    DubboResult<JbpStockRecordDto> getById(Long id);

    DubboResult<JbpStockRecordDto> getByUniqueKey(Long appId, Long jbpItemId, Long jbpStockId);

    DubboResult<List<JbpStockRecordDto>> getListByItemId(Long itemId);

    /**
     * Batch form of getListByItemId that takes a list of item ids and returns a single list of
     * records.
     */
    DubboResult<List<JbpStockRecordDto>> getListByItemIds(List<Long> itemIds);

    DubboResult<List<JbpStockRecordDto>> getListByJbpGoodsId(Long jbpGoodsId);

    /**
     * Batch counterpart of getListByJbpGoodsId over a list of goods ids.
     */
    DubboResult<List<JbpStockRecordDto>> getListByJbpGoodsIds(List<Long> jbpGoodsIds);

    DubboResult<Long> createRecord(JbpStockRecordDto param);

    // 增加消耗库存
    DubboResult<Boolean> increaseUsedStock(Long recordId, Long addCount);

    // 增加已回滚库存数量
    DubboResult<Boolean> increaseRolledBackStock(Long recordId, Long addCount);

    // 增加总库存
    DubboResult<Boolean> increaseTotalStock(Long recordId, Long addCount);

    // 减少总库存
    DubboResult<Boolean> decreaseTotalStock(Long recordId, Long addCount);

    // 回滚消耗库存
    DubboResult<Boolean> rollbackUsedStock(Long recordId, Long addCount);


}
