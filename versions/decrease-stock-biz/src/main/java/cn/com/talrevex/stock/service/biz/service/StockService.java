package cn.com.talrevex.stock.service.biz.service;

import cn.com.talrevex.stock.service.api.dto.StockDto;
import cn.com.talrevex.stock.service.biz.support.StockRedisException;

import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;

/**
 * @Description: 库存操作
 */
public interface StockService {

    /**
     * 修改库存
     * @param stockId   库存id
     * @param count     库存个数
     * @param isIncre   是否增加
     * @return 影响几条
     */
    int updateGoodStock(long stockId, long count,boolean isIncre);

    /** 减库存 **/
    int decreaseGoodStock(long stockId, long count);

    /** 加库存 **/
    int increaseGoodSrock(long stockId, long count);

    /**
     * 添加新库存
     * @param stockID   库存ID
     * @param stock     库存个数
     * @return 库存表主键
     */
    Long newStock(long stockID, long stock);

    /**
     * 根据库存ID查找库存（优先查询缓存）
     * @param stockID 库存ID
     * @return 库存数
     */
    Long findByCache(long stockID) throws StockRedisException;

    /***
     * 根据库存ID直接查库存
     * @param stockID 库存ID
     * @return 数据库库存实体
     */
    StockDto findByDB(long stockID);

    /**
     * 批量查找库存
     * @param stockIds 查找库存id列表
     * @return map，key stockid，value stock
     */
    Map<Long, Long> findByBatch(List<Long> stockIds);

    /**
     * 删除缓存
     * @param stockID　库存key
     */
    void removeCache(long stockID);

    /**
     * 从redis里查询库存
     * @param stockID 库存id
     * @return 返回库存数量
     */
    public String findFromCache(long stockID);

    /** 查询总库存 */
    Optional<Long> findTotal(long stockID);

}
