/*
 * Writes, reads and purges month-level stock log entries. newStockMonthLog copies a StockHisDto
 * into an entity and inserts it. findPastDueData and deleteBatch form a cleanup pair. The first
 * reads up to size entries dated before one month ago and maps them to DTOs. The second sends
 * their stock ids to the DAO with a freshly computed one-month cutoff.
 */
package cn.com.talrevex.stock.service.biz.service.impl;

import cn.com.talrevex.stock.service.api.constant.ConsumeStockTypes;
import cn.com.talrevex.stock.service.api.constant.STErrorCode;
import cn.com.talrevex.stock.service.biz.dao.StockMonthLogDao;
import cn.com.talrevex.stock.service.biz.dto.StockHisDto;
import cn.com.talrevex.stock.service.biz.entity.StockMonthEntity;
import cn.com.talrevex.stock.service.biz.service.StockMonthLogService;
import cn.com.talrevex.stock.service.biz.support.RuntimeStockException;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;
import cn.com.talrevex.wolf.redis.RedisClient;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

@Service
public class StockMonthLogServiceImpl implements StockMonthLogService {

	@Resource
	private RedisClient redisClient;

	@Resource
	private StockMonthLogDao stockMonthLogDao;

	/**
	 * AcgTakeOrder consumption returns null without touching the database; every other type
	 * returns the insert's result. A duplicate key becomes RuntimeStockException SS_0400002, and
	 * the finally releases the DBTimeProfile entry on each path.
	 */
	@Override
	public Long newStockMonthLog(StockHisDto stockHisDto, int consumeStockType) {
		if(consumeStockType == ConsumeStockTypes.AcgTakeOrder.getType()){
			return null;
		}
		StockMonthEntity stockMonthEntity = new StockMonthEntity();
		stockMonthEntity.setActionType(stockHisDto.getActionType());
		stockMonthEntity.setReqBiz(stockHisDto.getReqBiz());
		stockMonthEntity.setStockId(stockHisDto.getStockId());
		stockMonthEntity.setStock(stockHisDto.getStock());
		stockMonthEntity.setGmtCreate(stockHisDto.getGmtCreate());
		stockMonthEntity.setGmtModified(stockHisDto.getGmtModified());
		try {
			DBTimeProfile.enter("stockMonthLogDao.insert");
			return stockMonthLogDao.insert(stockMonthEntity);
		} catch (DuplicateKeyException e) {
			throw new RuntimeStockException(STErrorCode.SS_0400002);
		} finally {
			DBTimeProfile.release();
		}
	}

	/**
	 * 根据业务号查询流水
	 * @param reqBiz
	 * @param action
	 * @return
	 */
	@Override
	public List<StockMonthEntity> findByReqBiz(String reqBiz,String action){
		return stockMonthLogDao.selectByReqBizAndAction(reqBiz,action);
	}

	/**
	 * id删除操作总账
	 * @param id
	 */
	@Override
	public void delete(Long id) {
		// A null id is a silent no-op rather than a DAO call.
		if(id == null){
			return;
		}
		stockMonthLogDao.delete(id);
	}

    /**
     * A size of zero or less, or no matching rows, yields an immutable empty list. The mapping
     * keeps only reqBiz, action type, stock id and stock, so the creation and modification times
     * are not carried over.
     */
    @Override
    public List<StockHisDto> findPastDueData(int size) {
        if (size <= 0) {
            return Collections.emptyList();
        }

        Date lastMonth = DateUtils.addMonths(new Date(), -1);
        List<StockMonthEntity> stockMonthEntityList = stockMonthLogDao.selectPastDueData(size, lastMonth);
        if (CollectionUtils.isEmpty(stockMonthEntityList)) {
            return Collections.emptyList();
        }
        List<StockHisDto> stockHisDtoList = new ArrayList<>(stockMonthEntityList.size());
        for (StockMonthEntity stockMonthEntity : stockMonthEntityList) {
            StockHisDto stockHisDto = new StockHisDto(stockMonthEntity.getReqBiz(), stockMonthEntity.getActionType(),stockMonthEntity.getStockId(), stockMonthEntity.getStock());
            stockHisDtoList.add(stockHisDto);
        }
        return stockHisDtoList;
    }

    @Override
    public Integer deleteBatch(List<StockHisDto> entities){
        if (CollectionUtils.isEmpty(entities)){
            return 0;
        }

        // The cutoff is recomputed here, so it can be slightly later than the one findPastDueData
        // used. Only stock ids and this cutoff reach the DAO, not each entry's full identity.
        Date lastMonth = DateUtils.addMonths(new Date(), -1);
        ArrayList<Long> list = Lists.newArrayListWithCapacity(entities.size());

        for (StockHisDto entity : entities) {
            list.add(entity.getStockId());
        }

        // An empty or null input returns 0 above without calling the DAO; otherwise the DAO's
        // result is returned unchanged.
        return stockMonthLogDao.deleteBacth(list,lastMonth);

    }

}
