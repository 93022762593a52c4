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
     * @param relationType
     * @param relationId
     * @return
     */
    SalesVolumeEntity findSaleCountToday(Integer relationType, String relationId);

    /**
     * 批量查询当天售卖量
     * @param relationType
     * @param relationIds
     * @return
     */
    List<SalesVolumeEntity> findSaleCountTodayBatch(Integer relationType, List<String> relationIds);

    /**
     * 销售量增加
     * @param type
     * @param relationId
     * @param reqbizId
     * @param upperCount
     * @return
     */
    Boolean addSaleToday(Integer type, String relationId, String reqbizId, int upperCount);

    /**
     * Returns false only when no day log matches reqbizId; a matching log returns true even if no
     * count was reduced.
     */
    Boolean rollbackSaleToday(Integer type, String relationId, String reqbizId);
}
