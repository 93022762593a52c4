/*
 * Backend-facing remote operations on stock records: adjusting a stock by an explicit amount,
 * creating a stock for a goods id, and reading a stock's value or total. The two adjust methods
 * call StockService.updateGoodStock with a direction flag and, when exactly one row is reported
 * updated, write a month-log entry tagged with an admin request id. The create and read methods
 * hand off to StockBO or StockService. Every method first requires positive ids and counts, and
 * turns exceptions into a fail result after logging to both DBLogger and SLF4J. DBTimeProfile
 * sections open inside try and close in finally, in every method except increaseItemStock, which
 * does not profile.
 */
package cn.com.talrevex.stock.service.biz.remoteservice.impl;

import cn.com.talrevex.stock.service.api.remoteservice.RemoteStockBackendService;
import cn.com.talrevex.stock.service.biz.bo.StockBO;
import cn.com.talrevex.stock.service.biz.dto.StockHisDto;
import cn.com.talrevex.stock.service.biz.enums.ActionTypeEnums;
import cn.com.talrevex.stock.service.biz.enums.ErrorCode;
import cn.com.talrevex.stock.service.biz.service.StockMonthLogService;
import cn.com.talrevex.stock.service.biz.service.StockService;
import cn.com.talrevex.stock.service.biz.support.StockHisHelper;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.com.talrevex.wolf.log.DBLogger;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;

import com.google.common.base.Optional;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RemoteStockBackendServiceImpl implements RemoteStockBackendService {


    /**
     * Used alongside DB_LOGGER; in the adjust and create methods it is given the exception object
     * so the stack trace is kept.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(RemoteStockBackendServiceImpl.class);

    private static final DBLogger DB_LOGGER = DBLogger.builder().aClass(RemoteStockBackendServiceImpl.class).build();


    @Resource
    private StockService stockService;
    @Resource
    private StockMonthLogService stockMonthLogService;
    @Resource
    private StockBO stockBO;

    @Override
    public DubboResult<Boolean> increaseItemStock(long stockId, long count) {
        // Zero or negative values are rejected, so count is always a positive magnitude and the
        // direction comes only from the boolean passed to updateGoodStock.
        if (stockId <= 0 || count <= 0) {
            String errorMSG = "无效参数 stockId:" + stockId + " count :" + count;
            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }

        try {
            // true selects an increase; the int result is compared against 1 below.
            int updateCount = stockService.updateGoodStock(stockId, count, true);
            // Any result other than exactly 1 is reported as a success carrying false and writes
            // no history; a fail result is reserved for bad input or an exception.
            if (updateCount != 1) {
                return DubboResult.successResult(false);
            }
            // The history entry records the same positive count, the INCREASE action and an admin
            // request id from StockHisHelper, and is only written after the update returned 1.
            StockHisDto stockHisDto = new StockHisDto();
            stockHisDto.setActionType(ActionTypeEnums.INCREASE.getOperation());
            stockHisDto.setReqBiz(StockHisHelper.getAdminReqBiz());
            stockHisDto.setStock(count);
            stockHisDto.setStockId(stockId);
            stockMonthLogService.newStockMonthLog(stockHisDto);
            return DubboResult.successResult(true);
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0202001.getCode(), e.getMessage());
            LOGGER.error("updateGoodStock error :" + stockId, e);
            return DubboResult.failResult(e.getMessage());
        }
    }

    @Override
    public DubboResult<Boolean> decreaseItemStock(long stockId, long count) {
        if (stockId <= 0 || count <= 0) {
            String errorMSG = "无效参数 stockId:" + stockId + " count :" + count;
            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }
        try {
            // The profiling section opens before the update so it spans both the update and the
            // log write; finally releases it on every exit, including the early false return.
            DBTimeProfile.enter("decreaseGoodStock");
            // false selects a decrease by count.
            int updateCount = stockService.updateGoodStock(stockId, count, false);
            if (updateCount != 1) {
                return DubboResult.successResult(false);
            }
            // Same history entry as increaseItemStock, differing only in the DECREASE action type.
            StockHisDto stockHisDto = new StockHisDto();
            stockHisDto.setActionType(ActionTypeEnums.DECREASE.getOperation());
            stockHisDto.setReqBiz(StockHisHelper.getAdminReqBiz());
            stockHisDto.setStock(count);
            stockHisDto.setStockId(stockId);
            stockMonthLogService.newStockMonthLog(stockHisDto);
            return DubboResult.successResult(true);
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0202001.getCode(), e.getMessage());
            LOGGER.error("decreaseGoodStock error : " + stockId, e);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }
    }

    @Override
    public DubboResult<Long> newStock(long gid, long stock) {
        // Both the goods id and the initial quantity must be positive.
        if (stock <= 0 || gid <= 0) {
            String errorMSG = "无效参数 gid:" + gid + " stock :" + stock;
            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }
        try {
            DBTimeProfile.enter("newStock");
            // StockBO builds the DubboResult itself, so its success or failure is returned
            // unchanged; only exceptions are wrapped here.
            return stockBO.newStock(gid, stock);
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0202001.getCode(), e.getMessage());
            LOGGER.error("newStock error gid " + gid + " , sotck " + stock, e);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }
    }

    @Override
    public DubboResult<Long> find(long stockId) {
        if (stockId <= 0) {
            String errorMSG = "stockID is less than 0" + stockId;
            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }

        try {
            DBTimeProfile.enter("stock bo find ");
            // An absent Optional yields a fail result, unlike the adjust methods, which report a
            // miss as successResult(false).
            Optional<Long> longOptional = stockBO.find(stockId);
            if (longOptional.isPresent()) {
                return DubboResult.successResult(longOptional.get());
            } else {
                return DubboResult.failResult("invalid stockID");
            }
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0202001.getCode(), e.getMessage());
            LOGGER.error("find stock  error " + stockId);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }
    }

    @Override
    public DubboResult<Long> findTotalStock(long stockId) {
        if (stockId <= 0) {
            String errorMSG = "stockID is less than 0" + stockId;
            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }

        try {
            DBTimeProfile.enter("findTotalStock ");
            // Reads through StockService.findTotal rather than StockBO, which find uses; an absent
            // value is handled the same way as in find.
            Optional<Long> dtoOptional = stockService.findTotal(stockId);
            if (dtoOptional.isPresent()) {
                return DubboResult.successResult(dtoOptional.get());
            } else {
                return DubboResult.failResult("invalid stockID");
            }
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0202001.getCode(), e.getMessage());
            LOGGER.error("find stock  error :" + stockId);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }
    }


}
