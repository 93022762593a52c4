/*
 * Changes stock counts and records each change as a row in a monthly log keyed by stock id,
 * request key and action type. Consume and rollback methods build the request key from the
 * caller's key plus the consume type, so rollbackStock finds the DECREASE rows that consumeStock
 * or consumeStockOne wrote under that same pair. Batch consume, rollback and the admin increase
 * and decrease run in transactions opened on transactionManager. consumeStockOne runs without one
 * and undoes its log row by deleting it. New stock ids come from the remote ID service with the
 * gid's table index appended.
 */
package cn.com.talrevex.stock.service.biz.bo;

import cn.com.talrevex.idmaker.service.api.enums.IDMakerTypeEnums;
import cn.com.talrevex.idmaker.service.api.remoteservice.RemoteIDMakerService;
import cn.com.talrevex.stock.service.api.constant.STErrorCode;
import cn.com.talrevex.stock.service.biz.dto.StockHisDto;
import cn.com.talrevex.stock.service.biz.entity.StockMonthEntity;
import cn.com.talrevex.stock.service.biz.enums.ActionTypeEnums;
import cn.com.talrevex.stock.service.biz.service.StockCacheService;
import cn.com.talrevex.stock.service.biz.service.StockMonthLogService;
import cn.com.talrevex.stock.service.biz.service.StockService;
import cn.com.talrevex.stock.service.biz.support.RuntimeStockException;
import cn.com.talrevex.stock.service.biz.support.StockException;
import cn.com.talrevex.stock.service.biz.support.StockHisHelper;
import cn.com.talrevex.stock.service.biz.support.TableHelper;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
public class StockBO {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StockBO.class);
	
	@Resource
	private RemoteIDMakerService remoteIDMakerService;
	
	@Resource
	private StockService stockService;
	
	@Resource
	private StockCacheService stockCacheService;
	
	@Resource
	private StockMonthLogService stockMonthLogService;
	
	/**
	 * Each transactional method opens a transaction with the default definition, which has
	 * REQUIRED propagation, so it joins a transaction already active on the thread.
	 */
	@Autowired
	private DataSourceTransactionManager transactionManager;

	/**
	 * Asks the remote ID service up to three times. A result whose isSuccess is false leads to
	 * another try, while an exception from the call is not caught and ends the loop at once. Three
	 * failed results lead to SS_0103001.
	 */
	private Long getNextID() {
		for (int i = 0; i < 3; i++) {
			DBTimeProfile.enter("remoteIDMakerService.getNextID");
			DubboResult<Long> nextID = remoteIDMakerService.getNextID(IDMakerTypeEnums.STOCK.getType());
			DBTimeProfile.release();
			if (nextID.isSuccess()) {
				return nextID.getResult();
			}
		}
		throw new RuntimeStockException(STErrorCode.SS_0103001);
	}
	
	public Long newStock(long gid, long stock) {
		Long nextId = this.getNextID();
		// stock id = generated id followed by the table index of the gid
		String tableIndex = TableHelper.toMod(gid, 1024L);
		// The id is the digits of nextId followed by the tableIndex text. For example, nextId
		// 12345 with a tableIndex of "0042" gives 123450042. The value 19 is only the builder's
		// starting capacity.
		StringBuilder stockIDStr = new StringBuilder(19);
		stockIDStr.append(nextId).append(tableIndex);
		// Throws NumberFormatException if the joined digits exceed Long.MAX_VALUE, before
		// stockService.newStock writes anything.
		Long stockId = Long.valueOf(stockIDStr.toString());
		stockService.newStock(stockId, stock);
		return stockId;
	}
	
	/**
	 * For example, reqBiz "order88" with type 2 gives "order88-2", so the same reqBiz under
	 * different types is logged and rolled back separately.
	 */
	private static String getComboReqBiz(int consumeStockType, String reqBiz) {
		return reqBiz + "-" + consumeStockType;
	}
	
	/**
	 * Each id gets a DECREASE log row for one unit before its decrease runs. The context map notes
	 * the ids already decreased, so the compensation step touches only those.
	 */
	public Boolean consumeStock(int consumeStockType, String reqBiz, List<Long> stockIds) throws StockException {
		
		Map<Long, Boolean> context = new HashMap<Long, Boolean>();
		
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
		try {
			//遍历stockId 分别把每个stockId的出库属性给设置一下
			for(Long stockId : stockIds){
				StockHisDto stockHisDto = new StockHisDto();
				stockHisDto.setActionType(ActionTypeEnums.DECREASE.getOperation());
				stockHisDto.setReqBiz(getComboReqBiz(consumeStockType,reqBiz));
				stockHisDto.setStock(1L);
				stockHisDto.setStockId(stockId);
					/* 写入月流水表,如存在相同的业务请求表示减库存已经成功了*/
				stockMonthLogService.newStockMonthLog(stockHisDto);
				stockService.decreaseStock(stockId);
				context.put(stockId, Boolean.TRUE);
			}
			
			return Boolean.TRUE;
		} catch (Exception e) {
			// With the status marked rollback-only, the commit in finally rolls back instead,
			// which discards the log rows and other work done in this transaction.
			status.setRollbackOnly();
			for(Long stockId : stockIds){
				Boolean rct = context.get(stockId);
				Boolean rds = stockService.isRdsStockEnable();
				
				// increaseStockTrubo is called only for ids that were decreased, and only while
				// isRdsStockEnable returns true. Its return value is not checked.
				if(rct != null && rct && rds){
					//不管这个操作是否成功
					stockService.increaseStockTrubo(stockId);
				}
			}

			throw e;
		} finally {
			transactionManager.commit(status);
		}
	}
	
	/**
	 * Returns false without writing anything when no DECREASE rows exist for the combined key.
	 */
	public Boolean rollbackStock(int consumeStockType, String reqBiz) {
		List<StockMonthEntity> list = stockMonthLogService.findByReqBiz(getComboReqBiz(consumeStockType,reqBiz), ActionTypeEnums.DECREASE.getOperation());
		if(list != null && !list.isEmpty()){
			return this.innerBackStock(consumeStockType,reqBiz,list);
		}
		
		return false;
	}
		
	/**
	 * Puts back each logged decrease. It writes an INCREASE row with that row's own stock count
	 * and adds the count through adminIncreaseSrockTrubo, which must report exactly one updated
	 * row. Errors are logged, not thrown.
	 */
	private boolean innerBackStock(int consumeStockType,String reqBiz, List<StockMonthEntity> list) {
		Map<Long, Boolean> context = new HashMap<Long, Boolean>();
		
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
		try {
			//遍历stockId 分别把每个stockId的出库属性给设置一下
			for(StockMonthEntity e : list){
				StockHisDto stockHisDto = new StockHisDto();
				stockHisDto.setActionType(ActionTypeEnums.INCREASE.getOperation());
				stockHisDto.setReqBiz(getComboReqBiz(consumeStockType,reqBiz));
				stockHisDto.setStock(e.getStock());
				stockHisDto.setStockId(e.getStockId());
					/* 写入月流水表,如存在相同的业务请求表示减库存已经成功了*/
				stockMonthLogService.newStockMonthLog(stockHisDto);
				int ret = stockService.adminIncreaseSrockTrubo(e.getStockId(), e.getStock());
				if(ret != 1){
					throw new RuntimeStockException(STErrorCode.SS_0400000);
				}
				context.put(e.getStockId(), Boolean.TRUE);
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			// After the rollback is set, rows already increased are decreased again through
			// decreaseStockTrubo when isRdsStockEnable is true.
			status.setRollbackOnly();
			for(StockMonthEntity sme : list){
				Boolean rct = context.get(sme.getStockId());
				Boolean rds = stockService.isRdsStockEnable();
				if(rct != null && rct && rds){
					//不管这个操作是否成功
					stockService.decreaseStockTrubo(sme.getStockId());
				}
			}
			LOGGER.error("返还库存异常:",e);
		} finally {
			transactionManager.commit(status);
		}

		// This runs after the commit. The result is true only when the number of INCREASE rows for
		// the key matches the number of DECREASE rows; for example, 3 decreases need 3 increases.
		// A rolled-back attempt leaves fewer rows and gives false, unless earlier calls already
		// wrote them.
		List<StockMonthEntity> records = stockMonthLogService.findByReqBiz(getComboReqBiz(consumeStockType, reqBiz), 
				ActionTypeEnums.INCREASE.getOperation());
		
		return records.size() == list.size();
	}
	
	/**
	 * Logs the change under the admin request key and then updates. Unless exactly one row is
	 * updated, SS_0400000 is thrown and the transaction rolls back. decreaseStock follows the same
	 * steps with adminDecreaseStockTrubo.
	 */
	public Boolean increaseStock(long stockId, long count) throws StockException {
		DBTimeProfile.enter("increaseStock");
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
		try {
			StockHisDto stockHisDto = new StockHisDto();
			stockHisDto.setActionType(ActionTypeEnums.INCREASE.getOperation());
			stockHisDto.setReqBiz(StockHisHelper.getAdminReqBiz());
			stockHisDto.setStock(count);
			stockHisDto.setStockId(stockId);
			// 写入月流水表,如存在相同的业务请求表示加库存已经成功了
			stockMonthLogService.newStockMonthLog(stockHisDto);
			int updateCount = stockService.adminIncreaseSrockTrubo(stockId, count);
			if(updateCount != 1){
				throw new RuntimeStockException(STErrorCode.SS_0400000);
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			status.setRollbackOnly();
			throw e;
		} finally {
			transactionManager.commit(status);
			DBTimeProfile.release();
		}
	}
	
	public Boolean decreaseStock(long stockId, long count) throws StockException {
		DBTimeProfile.enter("decreaseStock");
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
		try {
			StockHisDto stockHisDto = new StockHisDto();
			stockHisDto.setActionType(ActionTypeEnums.DECREASE.getOperation());
			stockHisDto.setReqBiz(StockHisHelper.getAdminReqBiz());
			stockHisDto.setStock(count);
			stockHisDto.setStockId(stockId);
			// 写入月流水表,如存在相同的业务请求表示减库存已经成功了
			stockMonthLogService.newStockMonthLog(stockHisDto);
			int updateCount = stockService.adminDecreaseStockTrubo(stockId, count);
			if(updateCount != 1){
				throw new RuntimeStockException(STErrorCode.SS_0400000);
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			status.setRollbackOnly();
			throw e;
		} finally {
			transactionManager.commit(status);
			DBTimeProfile.release();
		}
	}

    /**
     * Inserts the DECREASE log row first, so an insert failure stops the call before any stock
     * changes. The decrease must update exactly one row, or SS_0400001 is thrown.
     */
    public Boolean consumeStockOne(int consumeStockType, String reqBiz, Long stockId) throws StockException {
        StockHisDto stockHisDto = new StockHisDto();
        stockHisDto.setActionType(ActionTypeEnums.DECREASE.getOperation());
        stockHisDto.setReqBiz(getComboReqBiz(consumeStockType, reqBiz));
        stockHisDto.setStock(1L);
        stockHisDto.setStockId(stockId);
        Long detailId = stockMonthLogService.newStockMonthLog(stockHisDto);
        try {
            int ret = stockService.decreaseStockTrubo(stockId);
            if (ret != 1) {
                throw new RuntimeStockException(STErrorCode.SS_0400001);
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            // No transaction covers the log insert, so its row is deleted by id here before the
            // original exception is rethrown.
            stockMonthLogService.delete(detailId);
            throw e;
        }
    }


}
