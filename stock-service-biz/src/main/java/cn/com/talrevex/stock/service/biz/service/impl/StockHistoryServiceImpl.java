/*
 * Converts stock-history DTOs into entities and writes them through the history DAO in one batch
 * call, returning the DAO's count.
 */
package cn.com.talrevex.stock.service.biz.service.impl;

import cn.com.talrevex.stock.service.biz.dao.StockHistoryDao;
import cn.com.talrevex.stock.service.biz.dto.StockHisDto;
import cn.com.talrevex.stock.service.biz.entity.StockHistoryEntity;
import cn.com.talrevex.stock.service.biz.service.StockHistoryService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import net.sf.cglib.beans.BeanCopier;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class StockHistoryServiceImpl implements StockHistoryService {

    @Resource
    private StockHistoryDao stockHistoryDao;

    /**
     * 属性拷贝
     */
    private static BeanCopier beanCopier = BeanCopier.create(StockHisDto.class, StockHistoryEntity.class, false);

    @Override
    public Integer batchInsert(List<StockHisDto> stockHisDtos) {
        // Null or empty input returns 0 without calling the DAO.
        if (CollectionUtils.isEmpty(stockHisDtos)){
            return 0;
        }

        List<StockHistoryEntity> stockHistoryEntities = new ArrayList<>(stockHisDtos.size());
        for (StockHisDto stockHisDto : stockHisDtos) {
            StockHistoryEntity stockHistoryEntity = new StockHistoryEntity();
            // The shared static copier is built without a converter, so it copies only properties
            // whose names and types match between the DTO and the entity; other entity fields keep
            // their defaults.
            beanCopier.copy(stockHisDto,stockHistoryEntity,null);
            stockHistoryEntities.add(stockHistoryEntity);
        }

        return stockHistoryDao.batchInsert(stockHistoryEntities);
    }
}
