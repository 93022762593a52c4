/*
 * Reads and changes stock counts through StockDao. Each change method first clears the cached
 * entry via StockCacheService. It then picks a DAO update by the stock.rds_ic_reduce_hint_enable
 * property: the Trubo variants when it is true, with UncategorizedSQLException mapped to
 * RuntimeStockException, and the plain variants otherwise. Reads map entities to StockDto inside
 * DBTimeProfile enter and release pairs.
 */
package cn.com.talrevex.stock.service.biz.service.impl;

import cn.com.talrevex.stock.service.api.constant.STErrorCode;
import cn.com.talrevex.stock.service.api.dto.StockDto;
import cn.com.talrevex.stock.service.biz.dao.StockDao;
import cn.com.talrevex.stock.service.biz.entity.StockEntity;
import cn.com.talrevex.stock.service.biz.service.StockCacheService;
import cn.com.talrevex.stock.service.biz.service.StockService;
import cn.com.talrevex.stock.service.biz.support.RuntimeStockException;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;

@Service
public class StockServiceImpl implements StockService {

	@Resource
	private StockDao stockDao;
	
	@Resource
	private StockCacheService stockCacheService;
	
	@Value("${stock.rds_ic_reduce_hint_enable}")
	private boolean rdsStockEnable;


	@Override
	public Long newStock(long stockID, long stock) {
		
		StockEntity stockEntity = new StockEntity();
		stockEntity.setStock(stock);
		stockEntity.setStockId(stockID);
		return stockDao.insert(stockEntity);
	}

	@Override
	public StockDto findByDB(long stockID) {
		try {
			DBTimeProfile.enter("findByDB");
			StockEntity stockEntity = stockDao.selectEntity(stockID);
			if (stockEntity == null) {
				return null;
			}
			StockDto stockDto = new StockDto();
			stockDto.setStockID(stockID);
			stockDto.setStock(stockEntity.getStock());
			stockDto.setTotalStock(stockEntity.getTotalStock());
			return stockDto;
		} finally {
			DBTimeProfile.release();
		}
	}
	
	@Override
	public  List<StockDto> findStockByIds(List<Long> ids) {
		try {
		        DBTimeProfile.enter("findIdsByDB");
		        List<StockEntity> stocks = stockDao.selectEntityByStockIds(ids);
		        List<StockDto> stockDtos = new ArrayList<>();
		        for(StockEntity entity:stocks){
		        	StockDto dto = new StockDto();
		        	dto.setStockID(entity.getStockId());
		        	dto.setStock(entity.getStock());
		        	dto.setTotalStock(entity.getTotalStock());
		        	stockDtos.add(dto);
		        }
		        return stockDtos;
		    } finally {
			DBTimeProfile.release();
		    }
	    }

	/**
	 * Any update count other than exactly 1 becomes SS_0400001; for example, 0 when no row
	 * changed.
	 */
	@Override
	public void decreaseStock(long stockId) {
		int ret = decreaseStockTrubo(stockId);
		if (ret != 1) {
			throw new RuntimeStockException(STErrorCode.SS_0400001);
		}

	}

	@Override
	public int decreaseStockTrubo(long stockId) {
		
		// The cache is cleared before the update on both branches, so it is cleared even when the
		// update then fails.
		stockCacheService.cleanCache(stockId);
		if (isRdsStockEnable()) {
			try {
				DBTimeProfile.enter("updateStockDecreaseTrubo");
				return stockDao.updateStockDecreaseTrubo(stockId);
			} catch (UncategorizedSQLException e) {
				StockEntity db = stockDao.selectEntity(stockId);
				if (db != null && db.getStock() < 1) {
					throw new RuntimeStockException(STErrorCode.SS_0400001);
				}
				throw new RuntimeStockException(STErrorCode.SS_0400000, e);
			} finally {
				DBTimeProfile.release();
			}
			

		} else {
			// This branch has no timing and no exception mapping, so DAO exceptions pass through
			// unchanged.
			return stockDao.updateStockDecrease(stockId);
		}

	}
	/**
	 * Works like decreaseStockTrubo, but every SQL error maps to SS_0400000 without a re-read.
	 */
	@Override
	public int increaseStockTrubo(long stockId) {
		stockCacheService.cleanCache(stockId);
		if (isRdsStockEnable()) {
			try {
				DBTimeProfile.enter("updateStockIncreaseTrubo");
				return stockDao.updateStockIncreaseTrubo(stockId);
			} catch (UncategorizedSQLException e) {
				throw new RuntimeStockException(STErrorCode.SS_0400000, e);
			} finally {
				DBTimeProfile.release();
			}
		} else {
			return stockDao.updateStockIncrease(stockId);
		}

	}

	/**
	 * The admin variants take an explicit count, branch the same way as the single-step methods,
	 * and record no DBTimeProfile timing.
	 */
	@Override
	public int adminDecreaseStockTrubo(long stockId,long count) {
		
		stockCacheService.cleanCache(stockId);
		if (isRdsStockEnable()) {
			try {
				return stockDao.updateStockAdminDecreaseTrubo(stockId,count);
			} catch (UncategorizedSQLException e) {
				throw new RuntimeStockException(STErrorCode.SS_0400000, e);
			}

		} else {
			return stockDao.updateStockAdminDecrease(stockId,count);
		}

	}

	@Override
	public int adminIncreaseSrockTrubo(long stockId,long count ) {
		stockCacheService.cleanCache(stockId);
		if (isRdsStockEnable()) {
			try {
				return stockDao.updateStockAdminIncreaseTrubo(stockId,count);
			} catch (UncategorizedSQLException e) {
				throw new RuntimeStockException(STErrorCode.SS_0400000, e);
			}
		} else {
			return stockDao.updateStockAdminIncrease(stockId,count);
		}

	}

	@Override
	public Boolean isRdsStockEnable() {
		return rdsStockEnable;
	}
	

}
