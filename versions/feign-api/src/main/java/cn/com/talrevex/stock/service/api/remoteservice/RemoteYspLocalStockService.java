package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.stock.service.api.dto.StockSimpleDto;

import java.util.List;

/**
 * 本地库存服务
 */
@AdvancedFeignClient
public interface RemoteYspLocalStockService {
    /**
     * 批量查询。至于服务端返回的数据，是否是请求参数的子集，这个得根据需求制定和服务端保持一致
     */
    List<StockSimpleDto> findStockByStockIds(List<Long> stockIds);

    /**
     * 判断对应的库存是否存在
     * 1. 如果存在该实体，则在当前基础上进行增加
     * 2. 如果不存在，则新增该实体
     * 同时注意：该接口后续不能支持批量操作，否则无法进行幂等控制，无法定位具体数量等
     */
    void saveOrUpdateStock(StockSimpleDto stock);
}
