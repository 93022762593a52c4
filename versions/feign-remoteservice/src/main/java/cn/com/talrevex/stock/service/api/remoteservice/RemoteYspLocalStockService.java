/*
 * Declares batch remote calls on stock entries keyed by stock id: lookup by id list,
 * save-or-update and plain update.
 */
package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.stock.service.api.dto.StockSimpleDto;

import java.util.List;

@AdvancedFeignClient
public interface RemoteYspLocalStockService {

    /**
     * 根据stock_id列表，批量查询存量对象
     * @param stockIds
     * @return stock
     */
    List<StockSimpleDto> findStockByStockIds(List<Long> stockIds);

    /**
     * 批量新增或更新存量，若存量已存在则更新，不存在则新增
     * @param stocks
     */
    void saveOrUpdateStock(List<StockSimpleDto> stocks);

    /**
     * Returns nothing, so callers get no per-entry outcome.
     */
    void updateStock(List<StockSimpleDto> stocks);

}
