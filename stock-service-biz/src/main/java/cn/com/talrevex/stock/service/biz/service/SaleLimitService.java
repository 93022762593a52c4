package cn.com.talrevex.stock.service.biz.service;

import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;

import java.util.List;

/**
 *
 * 限销相关
 */
public interface SaleLimitService {
    /**
     * 查当天售卖量
     * @param stockId
     * @param consumeBusiness
     * @return
     */
    SalesVolumeEntity findSaleCountToday(Integer stockId, String consumeBusiness);

    /**
     * 批量查询当天售卖量
     * @param stockId
     * @param consumeBusinessList
     * @return
     */
    List<SalesVolumeEntity> findSaleCountTodayBatch(Integer stockId, List<String> consumeBusinessList);

    /**
     * 销售量增加
     * @param stockId
     * @param consumeBusiness
     * @param day
     * @param count
     * @return
     */
    Boolean addSaleToday(Integer stockId, String consumeBusiness, String day, int count);

    Boolean rollbackSaleToday(Integer stockId, String consumeBusiness, String day);
}
