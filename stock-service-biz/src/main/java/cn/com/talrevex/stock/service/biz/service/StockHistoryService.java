package cn.com.talrevex.stock.service.biz.service;

import cn.com.talrevex.stock.service.biz.dto.StockHisDto;

import java.util.List;

/**
 * @Description: 已迁移历史记录数据库
 */
public interface StockHistoryService {

    /**
     * 批量插入
     * @param stockHisDtos  记录list
     * @return 插入数
     */
    Integer batchInsert(List<StockHisDto> stockHisDtos);


}
