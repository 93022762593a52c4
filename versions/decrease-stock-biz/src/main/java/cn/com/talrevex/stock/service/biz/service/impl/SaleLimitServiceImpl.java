/*
 * Tracks how many times a stock item has been claimed, using a counter row per type and relation
 * id plus a day-log row per request. addSaleToday creates or increments the counter and logs the
 * request with marker "1". rollbackSaleToday finds that request's log entry, reverses the counter
 * by the entry's id and logs marker "2". Both run inside a Spring transaction.
 */
package cn.com.talrevex.stock.service.biz.service.impl;

import cn.com.talrevex.stock.service.biz.dao.SaleLimitDao;
import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;
import cn.com.talrevex.stock.service.biz.service.SaleLimitService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class SaleLimitServiceImpl implements SaleLimitService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaleLimitServiceImpl.class);

    @Resource
    private SaleLimitDao saleLimitDao;

    @Override
    public SalesVolumeEntity findSaleCountToday(String relationType, String relationId) {
        return saleLimitDao.findSaleCountToday(relationType, relationId);
    }

    @Override
    @Transactional
    public Boolean addSaleToday(String type, String relationId, String reqbizId, int upperCount) {

        try {
            //插入统计数据，或者更新统计数据
            SalesVolumeEntity salse = this.findSaleCountToday(type, relationId);
            if (salse != null && salse.getSales() != null) {
                //更新统计数据
                saleLimitDao.updateIntoSalesVolume(type, relationId, upperCount);
            } else {
                //插入统计
                SalesVolumeEntity entity = new SalesVolumeEntity();
                entity.setRelationId(relationId);
                entity.setRelationType(type);
                saleLimitDao.insertIntoSalesVolume(entity);
                salse = entity;
                salse.setSales(0L);
            }

            // The logged total is computed locally as the value read before the update plus one.
            // For example, read 4, update, log 5; a new row logs 1.
            salse.setSales(salse.getSales()+1);
            //插入总次数统计历史
            saleLimitDao.insertIntoSalesVolumeDaylog(reqbizId, salse.getSales(), salse.getId(), "1");
            return true;
        } catch (Exception e) {
            LOGGER.error("addSaleToday", e);
            // The exception is swallowed, so marking the transaction rollback-only is what keeps
            // the insert or update from committing. The caller gets false.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return false;
        }
    }

    @Override
    @Transactional
    public Boolean rollbackSaleToday(String type, String relationId, String reqbizId) {
        // A null result means this reqbizId has no day-log entry, so there is nothing to roll back
        // and the method returns false.
        SalesVolumeEntity salse = saleLimitDao.selectSalesVolumeDaylog(reqbizId);
        if (salse == null) {
            return false;
        }
        //更新统计
        saleLimitDao.rollbackSaleToday(salse.getId());
        // Logs the sales value stored on the looked-up entry, not a recount taken after the
        // rollback.
        saleLimitDao.insertIntoSalesVolumeDaylog(reqbizId, salse.getSales(), salse.getId(), "2");
        return true;
    }
}
