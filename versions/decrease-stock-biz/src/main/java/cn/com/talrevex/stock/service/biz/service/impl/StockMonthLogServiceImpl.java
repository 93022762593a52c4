/*
 * Records stock change logs and answers whether a request was already applied. newStockMonthLog
 * inserts a row and then marks the stock id, request id and action in Redis for one hour.
 * idempotentCheck reads that Redis marker first and falls back to the database row, so a request
 * is still detected after the marker expires.
 */
package cn.com.talrevex.stock.service.biz.service.impl;

import cn.com.talrevex.stock.service.biz.dao.StockMonthLogDao;
import cn.com.talrevex.stock.service.biz.dto.StockHisDto;
import cn.com.talrevex.stock.service.biz.entity.StockMonthEntity;
import cn.com.talrevex.stock.service.biz.enums.ActionTypeEnums;
import cn.com.talrevex.stock.service.biz.service.StockMonthLogService;
import cn.com.talrevex.stock.service.biz.support.RedisKeyFactory;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;
import cn.com.talrevex.wolf.redis.RedisClient;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

@Service
public class StockMonthLogServiceImpl implements StockMonthLogService {

    @Resource
    private RedisClient redisClient;
    @Resource
    private StockMonthLogDao stockMonthLogDao;

    /**
     * 最大过期时间
     */
    public static final int MAX_TTL = 3600;

    @Override
    public boolean idempotentCheck(long stockId, String reqBiz, ActionTypeEnums actionTypeEnums) {
        // Any non-blank cached value counts as a duplicate; the stored value, the stock id, is not
        // compared.
        String idempotent = redisClient.get(RedisKeyFactory.idempotentKey(stockId, reqBiz, actionTypeEnums.getOperation()));
        if (StringUtils.isNotBlank(idempotent)) {
            return true;
        }

        //检查db
        DBTimeProfile.enter("select from db idempotentCheck");
        // release runs in finally, so the profiling scope opened by enter is closed even when the
        // select throws.
        try {
            StockMonthEntity entity = stockMonthLogDao.select(stockId, reqBiz, actionTypeEnums.getOperation());
            if (entity != null) {
                return true;
            }
        } finally {
            DBTimeProfile.release();
        }
        return false;
    }

    @Override
    public void newStockMonthLog(StockHisDto stockHisDto) {
        StockMonthEntity stockMonthEntity = new StockMonthEntity();
        stockMonthEntity.setActionType(stockHisDto.getActionType());
        stockMonthEntity.setReqBiz(stockHisDto.getReqBiz());
        stockMonthEntity.setStockId(stockHisDto.getStockId());
        stockMonthEntity.setStock(stockHisDto.getStock());
        stockMonthEntity.setGmtCreate(stockHisDto.getGmtCreate());
        stockMonthEntity.setGmtModified(stockHisDto.getGmtModified());
        // The insert runs before the Redis write, so a failed insert leaves no marker. The marker
        // is set with NX and EX MAX_TTL: it is written only if absent and expires after 3600
        // seconds.
        stockMonthLogDao.insert(stockMonthEntity);
        //更新幂等缓存
        redisClient.set(RedisKeyFactory.idempotentKey(stockMonthEntity.getStockId(), stockMonthEntity.getReqBiz(), stockMonthEntity.getActionType()), String.valueOf(stockMonthEntity.getStockId()),
                "nx", "ex", MAX_TTL);
    }

}
