/*
 * Manages stock blocks: it creates them under IDs built from a remote sequence plus a table
 * suffix, consumes and restores them, and adjusts their counts for admin requests. Each change
 * writes a history entry through StockMonthLogService, tagged with an action type and a reqBiz
 * key, and then updates the block through StockService. Multi-block and admin operations run in
 * programmatic transactions from the shared transaction manager. The multi-block ones also issue
 * compensating stock updates for blocks already changed, but only when RDS stock is enabled.
 * Single-block operations run without a transaction and undo a failure by deleting the history
 * entry they just wrote.
 */
package cn.com.talrevex.stock.service.biz.bo;

import cn.com.talrevex.idmaker.service.api.enums.IDMakerTypeEnums;
import cn.com.talrevex.idmaker.service.api.remoteservice.RemoteIDMakerService;
import cn.com.talrevex.stock.service.api.constant.STErrorCode;
import cn.com.talrevex.stock.service.biz.dto.StockHisDto;
import cn.com.talrevex.stock.service.biz.entity.StockMonthEntity;
import cn.com.talrevex.stock.service.biz.enums.ActionTypeEnums;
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
	private StockMonthLogService stockMonthLogService;

	/**
	 * Drives the programmatic transactions in consumeStock, innerBackStock, increaseStock and
	 * decreaseStock; the single-block methods do not use it.
	 */
	@Autowired
	private DataSourceTransactionManager transactionManager;

	// 获取id，最多尝试3次
	private Long getNextID() {
		// A result that is not successful is retried, up to three calls in all; an exception
		// thrown by the call itself is not caught here and leaves the loop at once.
		for (int i = 0; i < 3; i++) {
			DBTimeProfile.enter("remoteIDMakerService.getNextID");
			DubboResult<Long> nextID = remoteIDMakerService.getNextID(IDMakerTypeEnums.STOCK.getType());
			DBTimeProfile.release();
			// 调用成功则返回生成的id
			if (nextID.isSuccess()) {
				return nextID.getResult();
			}
		}
		// Reached only after three unsuccessful results in a row.
		throw new RuntimeStockException(STErrorCode.SS_0103001);
	}

	/*
	 * 新增一个库存块
	 */
	public Long newStock(long gid, long stock) {
		Long nextId = getNextID();
		// 拼接gid按1024取模得到的分表后缀
		String tableIndex = TableHelper.toMod(gid, TableHelper.DEFAULT_TABLE_NUM);
		// mysql 默认最长的bat是 18446744073709551615
		StringBuilder stockIDStr = new StringBuilder(19);
		// The suffix is appended as text after the generated ID, so the table index is carried in
		// the ID's trailing digits, e.g. ID 12345 with suffix "07" reads as 1234507.
		stockIDStr.append(nextId).append(tableIndex);
		// Long.valueOf throws NumberFormatException if the combined digits exceed the long range,
		// which fails the call before any block is created.
		Long stockId = Long.valueOf(stockIDStr.toString());
		// 创建一个新库存块
		stockService.newStock(stockId, stock);
		return stockId;
	}

	/*
	 * reqBiz和消耗类型组合成日志使用的reqBiz
	 */
	private static String getComboReqBiz(int consumeStockType, String reqBiz) {
		// Example: reqBiz "order1" with type 2 gives "order1-2"; the same key is used when writing
		// and when looking entries up, so rollback only finds consumption logged with the same
		// type.
		return reqBiz + "-" + consumeStockType;
	}

	/*
	 * 消耗库存块或回滚库存(所有库存块均消耗成功算总体成功,否则算失败) 根据参数 record decrease 正常
	 */
	public Boolean consumeStock(int consumeStockType, String reqBiz, List<Long> stockIds) throws StockException {
		// 记录已消耗成功的库存块
		Map<Long, Boolean> context = new HashMap<Long, Boolean>(); // stockId, ret
		// The history entries and decrements for all listed blocks share this one transaction.
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
		try {
			for (Long stockId : stockIds) {
				// 生成日志并落库
				StockHisDto stockHisDto = new StockHisDto();
				stockHisDto.setActionType(ActionTypeEnums.DECREASE.getOperation());
				stockHisDto.setReqBiz(getComboReqBiz(consumeStockType, reqBiz));
				stockHisDto.setStock(1L);
				stockHisDto.setStockId(stockId);
				stockMonthLogService.newStockMonthLog(stockHisDto, consumeStockType);
				// 消耗一个库存块
				stockService.decreaseStock(stockId);
				// Set only after both the log write and the decrement returned, so only these
				// blocks are candidates for restoring in the catch block.
				context.put(stockId, true);
			}
		} catch (Exception e) {
			status.setRollbackOnly();// 回滚事务
			// 回滚消耗的库存
			for (Long stockId : stockIds) {
				Boolean consume = context.get(stockId);
				// 开启RDS库存时才补回已消耗的库存
				Boolean rds = stockService.isRdsStockEnable();
				if (consume != null && consume && rds) {
					stockService.increaseStockTrubo(stockId);
				}
			}
			// The original exception still reaches the caller after compensation.
			throw e;// 抛出
		} finally {
			// Spring's commit on a status marked rollback-only performs a rollback instead, so
			// this block ends the transaction on both paths.
			transactionManager.commit(status);
		}
		// An empty stockIds list logs nothing and still returns true.
		return true;
	}

	/*
	 * decrease 回滚库存
	 */

	public Boolean rollbackStock(int consumeStockType, String reqBiz) {
		// 根据组合后的reqBiz找到对应的扣减记录
		List<StockMonthEntity> list = stockMonthLogService.findByReqBiz(getComboReqBiz(consumeStockType, reqBiz),
				ActionTypeEnums.DECREASE.getOperation());
		// Returns false without opening a transaction.
		if (list == null || list.isEmpty()) {
			// 找不到相应的记录
			return false;
		}
		return innerBackStock(consumeStockType, reqBiz, list);
	}

	/*
	 * increase单个加库存块
	 */
	public Boolean rollbackStock(Integer consumeStockType, String reqBiz, Long stockId) {
		// 进行日志记录
		StockHisDto stockHisDto = new StockHisDto();
		stockHisDto.setActionType(ActionTypeEnums.INCREASE.getOperation());
		stockHisDto.setReqBiz(getComboReqBiz(consumeStockType, reqBiz));
		stockHisDto.setStock(1L);
		stockHisDto.setStockId(stockId);
		// The entry's id is kept so a failed increase can delete it; no transaction wraps these
		// two steps.
		Long detailId = stockMonthLogService.newStockMonthLog(stockHisDto, consumeStockType);
		// 加库存块
		try {
			int ret = stockService.increaseStockTrubo(stockId);
			// Any result other than exactly one updated row counts as failure.
			if (ret != 1) {
				throw new RuntimeStockException(STErrorCode.SS_0400000);
			}
		} catch (Exception e) {
			// 回滚日志记录
			stockMonthLogService.delete(detailId);
			throw e;
		}
		return true;
	}

	/**
	 * Restores each DECREASE entry in one transaction, logging an INCREASE entry with the entry's
	 * recorded stock amount before calling increaseStockTrubo for its block. Exceptions are logged
	 * and not rethrown; the result then comes from a recount.
	 */
	private boolean innerBackStock(int consumeStockType, String reqBiz, List<StockMonthEntity> list) {
		// 记录已返还成功的库存块
		Map<Long, Boolean> context = new HashMap<Long, Boolean>(); // stockId, ret
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
		try {
			// 逐条返还扣减记录对应的库存
			for (StockMonthEntity e : list) {
				// 生成日志并落库
				StockHisDto stockHisDto = new StockHisDto();
				stockHisDto.setActionType(ActionTypeEnums.INCREASE.getOperation());
				stockHisDto.setReqBiz(getComboReqBiz(consumeStockType, reqBiz));
				stockHisDto.setStock(e.getStock());
				stockHisDto.setStockId(e.getStockId());
				stockMonthLogService.newStockMonthLog(stockHisDto, consumeStockType);
				// 库存块加库存
				int ret = stockService.increaseStockTrubo(e.getStockId());
				if (ret != 1) {
					throw new RuntimeStockException(STErrorCode.SS_0400000);
				}
				context.put(e.getStockId(), true);
			}
			// The success path returns here after the finally block commits, so the recount below
			// runs only after a caught exception.
			return true;
		} catch (Exception e) {
			status.setRollbackOnly();// 回滚事务
			// 回滚库存
			for (StockMonthEntity sme : list) {
				Boolean back = context.get(sme.getStockId());
				// 开启RDS库存时才扣回已返还的库存
				Boolean rds = stockService.isRdsStockEnable();
				if (back != null && back && rds) {
					stockService.decreaseStockTrubo(sme.getStockId());
				}
			}
			LOGGER.error("返还库存异常:", e);
		} finally {
			// As in consumeStock, this commit rolls back when the status was marked rollback-only.
			transactionManager.commit(status);
		}
		// 再次查询返还记录,与扣减记录数一致则视为成功
		List<StockMonthEntity> records = stockMonthLogService.findByReqBiz(getComboReqBiz(consumeStockType, reqBiz),
				ActionTypeEnums.INCREASE.getOperation());
		// True when the INCREASE entries under the combined key number as many as the DECREASE
		// entries passed in, e.g. 3 and 3; the count includes any INCREASE entries already written
		// under that key by earlier calls, such as the single-block overload.
		return records.size() == list.size();
	}

	/*
	 * 增加可用量
	 */
	public Boolean increaseStock(long stockId, long count) throws StockException {
		// Profiling starts before the transaction and is released after commit, so the measured
		// span includes the commit.
		DBTimeProfile.enter("increaseStock");
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
		try {
			// 生成日志并落库
			StockHisDto stockHisDto = new StockHisDto();
			stockHisDto.setActionType(ActionTypeEnums.INCREASE.getOperation());
			// Admin changes are logged under the reqBiz and type supplied by StockHisHelper rather
			// than under a caller key.
			stockHisDto.setReqBiz(StockHisHelper.getAdminReqBiz());
			stockHisDto.setStock(count);
			stockHisDto.setStockId(stockId);
			stockMonthLogService.newStockMonthLog(stockHisDto, StockHisHelper.getAdminTypes());
			// 加库存块库存
			int updateCount = stockService.adminIncreaseSrockTrubo(stockId, count);
			// count is applied in a single update; a result other than 1 rolls back the log entry
			// along with it.
			if (updateCount != 1) {
				throw new RuntimeStockException(STErrorCode.SS_0400000);
			}
			return true;
		} catch (Exception e) {
			status.setRollbackOnly();// 回滚事务
			// The exception is rethrown after marking rollback-only; no compensating stock update
			// is made here.
			throw e; // 抛出
		} finally {
			transactionManager.commit(status);
			DBTimeProfile.release();
		}
	}

	/*
	 * 减少可用量
	 */
	public Boolean decreaseStock(long stockId, long count) throws StockException {
		// Mirrors increaseStock, using the DECREASE action and adminDecreaseStockTrubo.
		DBTimeProfile.enter("decreaseStock");
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
		try {
			// 生成日志并落库
			StockHisDto stockHisDto = new StockHisDto();
			stockHisDto.setActionType(ActionTypeEnums.DECREASE.getOperation());
			stockHisDto.setReqBiz(StockHisHelper.getAdminReqBiz());
			stockHisDto.setStock(count);
			stockHisDto.setStockId(stockId);
			stockMonthLogService.newStockMonthLog(stockHisDto, StockHisHelper.getAdminTypes());
			// 扣库存块库存
			int updateCount = stockService.adminDecreaseStockTrubo(stockId, count);
			if (updateCount != 1) {
				throw new RuntimeStockException(STErrorCode.SS_0400000);
			}
			return true;
		} catch (Exception e) {
			status.setRollbackOnly();// 回滚事务
			throw e; // 抛出
		} finally {
			transactionManager.commit(status);
			DBTimeProfile.release();
		}
	}

	/*
	 * 单个库存进行decrease
	 */
	public Boolean consumeStockOne(int consumeStockType, String reqBiz, Long stockId) throws StockException {
		// 生成日志并落库
		StockHisDto stockHisDto = new StockHisDto();
		stockHisDto.setActionType(ActionTypeEnums.DECREASE.getOperation());
		stockHisDto.setReqBiz(getComboReqBiz(consumeStockType, reqBiz));
		stockHisDto.setStock(1L);
		stockHisDto.setStockId(stockId);
		// Like the single-block rollbackStock, this runs without a transaction and undoes a failed
		// decrement by deleting this entry.
		Long detailId = stockMonthLogService.newStockMonthLog(stockHisDto, consumeStockType);

		// 消耗一个库存块
		try {
			int ret = stockService.decreaseStockTrubo(stockId);
			if (ret != 1) {
				// Uses SS_0400001, distinct from the SS_0400000 raised by the increase paths.
				throw new RuntimeStockException(STErrorCode.SS_0400001);
			}
		} catch (Exception e) {

			// 回滚日志记录
			stockMonthLogService.delete(detailId);
			throw e;
		}
		return true;
	}

    /**
     * Consumes num units from one block with a single admin decrement, logging the amount under
     * the caller's combined key; a failed or non-single-row update deletes the log entry and
     * rethrows.
     */
    public Boolean consumeStockNum(int consumeStockType, String reqBiz, Long stockId, int num) throws StockException {
        StockHisDto stockHisDto = new StockHisDto();
        stockHisDto.setActionType(ActionTypeEnums.DECREASE.getOperation());
        stockHisDto.setReqBiz(getComboReqBiz(consumeStockType, reqBiz));
        stockHisDto.setStock(num);
        stockHisDto.setStockId(stockId);
        Long detailId = stockMonthLogService.newStockMonthLog(stockHisDto, consumeStockType);
        try {
            int ret = stockService.adminDecreaseStockTrubo(stockId, num);
            if (ret != 1) {
                throw new RuntimeStockException(STErrorCode.SS_0400001);
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            stockMonthLogService.delete(detailId);
            throw e;
        }
    }

}
