/*
 * Remote stock service that checks arguments, delegates quantity changes and creation to StockBO
 * and reads to StockService.findByDB, and wraps each outcome in a DubboResult.
 * RuntimeStockException is logged as a warning with only its message, while other exceptions are
 * logged as errors with the stack trace; both become fail results carrying the exception message.
 * newStock, find and findTotalStock time their work with DBTimeProfile, where each enter call is
 * paired with a release in a finally block.
 */
package cn.com.talrevex.stock.service.biz.remoteservice.impl;

import cn.com.talrevex.stock.service.api.dto.StockDto;
import cn.com.talrevex.stock.service.api.remoteservice.RemoteStockBackendService;
import cn.com.talrevex.stock.service.biz.bo.StockBO;
import cn.com.talrevex.stock.service.biz.service.StockMonthLogService;
import cn.com.talrevex.stock.service.biz.service.StockService;
import cn.com.talrevex.stock.service.biz.support.RuntimeStockException;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @描述:库存相关dubbo提供者服务的实现
 */
@Service
public class RemoteStockBackendServiceImpl implements RemoteStockBackendService {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteStockBackendServiceImpl.class);
	@Resource
	private StockService stockService;
	@Resource
	private StockMonthLogService stockMonthLogService;
	@Resource
	private StockBO stockBO;

	/**
	 * 增加库存
	 */
	@Override
	public DubboResult<Boolean> increaseItemStock(long stockId, long count) {
        // Both id and count must be positive, so a count of 0 or less is rejected before StockBO
        // is called.
        if (stockId > 0 && count > 0) {
            try {
                // StockBO's Boolean is returned as a success even when false; only invalid input
                // and exceptions produce a fail result.
                Boolean ret = stockBO.increaseStock(stockId, count);
                return DubboResult.successResult(ret);
            } catch (RuntimeStockException e) {
                LOGGER.warn("increaseItemStock  stockId:" + stockId + " count:" + count + " message:" + e.getMessage());
                return DubboResult.failResult(e.getMessage());
            } catch (Exception e) {
                LOGGER.error("increaseItemStock  stockId:" + stockId + " count : " + count, e);
                return DubboResult.failResult(e.getMessage());
            }
        } else {
            String errorMSG = "无效参数 stockId:" + stockId + "  count:" + count;
            return DubboResult.failResult(errorMSG);
        }
	}

	/**
	 * 扣减库存
	 */
	@Override
	public DubboResult<Boolean> decreaseItemStock(long stockId, long count) {
        if (stockId > 0 && count > 0) {
            try {
                // This mirrors increaseItemStock, with the same validation, the same exception
                // handling and the same pass-through of StockBO's Boolean.
                Boolean ret = stockBO.decreaseStock(stockId, count);
                return DubboResult.successResult(ret);
            } catch (RuntimeStockException e) {
                LOGGER.warn("decreaseItemStock  stockId:" + stockId + " count :" + count + " message:" + e.getMessage());
                return DubboResult.failResult(e.getMessage());

            } catch (Exception e) {
                LOGGER.error("decreaseItemStock  stockId:" + stockId + " count :" + count, e);
                return DubboResult.failResult(e.getMessage());
            }
        } else {
            String errorMSG = "无效参数 stockId:" + stockId + " count:" + count;
            return DubboResult.failResult(errorMSG);
        }

	}

	@Override
	public DubboResult<Long> newStock(long gid, long stock) {
        // A stock of 0 is accepted, so a new record can start empty, but gid must be positive.
        if (stock >= 0 && gid > 0) {
            try {
                // enter opens a timing span that the finally block releases on every path through
                // the try, including exceptions.
                DBTimeProfile.enter("newStock");
                Long stockId = stockBO.newStock(gid, stock);
                return DubboResult.successResult(stockId);
            } catch (Exception e) {
                LOGGER.error("newStock gid=" + gid + " stock=" + stock, e);
                return DubboResult.failResult(e.getMessage());
            } finally {
                DBTimeProfile.release();
            }
        } else {
            String errorMSG = "无效参数 gid:" + gid + " stock :" + stock;
            return DubboResult.failResult(errorMSG);
        }
	}

	@Override
	public DubboResult<Long> find(long stockId) {
        // Zero and negative ids are both rejected here.
        if (stockId <= 0) {
            String errorMSG = "stockID is less than 0" + stockId;
            return DubboResult.failResult(errorMSG);
        }
        try {
            DBTimeProfile.enter("find");
            // Reads straight from the database, and a null dto means no stock has this id, which
            // is reported as a failure.
            StockDto dto = stockService.findByDB(stockId);
            if (dto != null) {
                // Returns the current stock figure, while findTotalStock reads getTotalStock from
                // the same dto.
                return DubboResult.successResult(dto.getStock());
            }

            return DubboResult.failResult("invalid stockID");
        } catch (Exception e) {
            LOGGER.error("find stockId=" + stockId, e);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }
	}
	
	@Override
	public DubboResult<Long> findTotalStock(long stockId) {
        if (stockId <= 0) {
            String errorMSG = "stockID is less than 0" + stockId;
            return DubboResult.failResult(errorMSG);
        }
        try {
            DBTimeProfile.enter("findTotalStock ");
            StockDto dto = stockService.findByDB(stockId);
            if (dto != null) {
                // The only difference from find is that this returns the total-stock field rather
                // than the current stock.
                return DubboResult.successResult(dto.getTotalStock());
            }

            return DubboResult.failResult("invalid stockID");
        } catch (Exception e) {
            LOGGER.error("findTotalStock stockId=" + stockId, e);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }
	}


}
