/*
 * Front-facing remote stock operations keyed by a caller's request id: reading one stock or a
 * batch, and decreasing or increasing stock for a reqBiz. Each method checks its arguments, opens
 * a DBTimeProfile section, delegates to StockBO or StockService, and releases the section in
 * finally. Invalid input is logged under SS_0101001 and exceptions under SS_0102001, each returned
 * as a fail result, while results that StockBO builds itself are passed back unchanged.
 */
package cn.com.talrevex.stock.service.biz.remoteservice.impl;

import cn.com.talrevex.stock.service.api.remoteservice.RemoteStockService;
import cn.com.talrevex.stock.service.biz.bo.StockBO;
import cn.com.talrevex.stock.service.biz.enums.ErrorCode;
import cn.com.talrevex.stock.service.biz.service.StockService;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.com.talrevex.wolf.log.DBLogger;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;

import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RemoteStockServiceImpl implements RemoteStockService {


    private final static Logger LOGGER = LoggerFactory.getLogger(RemoteStockServiceImpl.class);

    private static final DBLogger DB_LOGGER = DBLogger.builder().aClass(RemoteStockServiceImpl.class).build();

    /**
     * Upper bound on ids per findBatch call; the rejection message spells the value out as the
     * literal 100, so both must change together.
     */
    public static final int MAX_SIZE = 100;

    @Resource
    private StockService stockService;
    @Resource
    private StockBO stockBO;

    @Override
    public DubboResult<Long> find(long stockId) {
        // Zero and negative ids never reach StockBO or start a profiling section.
        if (stockId <= 0) {
            String errorMSG = "stockId is less than 0";
            DB_LOGGER.error(ErrorCode.SS_0101001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }

        try {
            DBTimeProfile.enter("stock bo find");
            // An absent value becomes a fail result rather than a success with null.
            Optional<Long> dtoOptional = stockBO.find(stockId);
            if (dtoOptional.isPresent()) {
                return DubboResult.successResult(dtoOptional.get());
            } else {
                return DubboResult.failResult("invalid stockID");
            }
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0102001.getCode(), "find stock  error :" + stockId + e.getMessage());
            LOGGER.error("find stock  error :" + stockId, e);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }

    }

    @Override
    public DubboResult<Map<Long, Long>> findBatch(List<Long> stockIds) {
        // A null or empty list and a list of 101 or more ids are both rejected; exactly 100 ids is
        // allowed.
        if (CollectionUtils.isEmpty(stockIds) || stockIds.size() > MAX_SIZE) {
            String errorMSG = "stockIDs is empty or great than max size 100";
            DB_LOGGER.error(ErrorCode.SS_0101001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }
        try {
            DBTimeProfile.enter("findBatch");
            // The map comes straight from StockService; this method does not check that every
            // requested id appears as a key.
            Map<Long, Long> results = stockService.findByBatch(stockIds);
            return DubboResult.successResult(results);
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0102001.getCode(), "find error " + stockIds.toString() + e.getMessage());
            LOGGER.error("find error " + stockIds.toString(), e);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }
    }

    @Override
    public DubboResult<Boolean> decreaseGoodStock(long stockId, String reqBiz) {
        // isBlank rejects null, empty and whitespace-only request ids.
        if (stockId <= 0 || StringUtils.isBlank(reqBiz)) {
            String errorMSG = "无效参数 reqBiz:" + reqBiz + " stockId :" + stockId;
            DB_LOGGER.error(ErrorCode.SS_0101001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }

        try {
            DBTimeProfile.enter("decreaseGoodStock");
            // No amount is supplied here; the call names only the stock and the request, and
            // StockBO's result is returned as-is.
            return stockBO.decreaseGoodStock(stockId, reqBiz);
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0102001.getCode(), e.getMessage());
            LOGGER.error("decreaseGoodStock", e);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }

    }

    @Override
    public DubboResult<Boolean> decreaseGoodStock(List<Long> stockIds, String reqBiz) {
        // This overload accepts exactly two ids, so a list of one or three fails here before
        // StockBO is called; the message prints an empty string for a null or empty list so
        // toString is never called on null.
        if (CollectionUtils.isEmpty(stockIds) || stockIds.size() != 2 || StringUtils.isBlank(reqBiz)) {
            String errorMSG = "无效参数 reqBiz:" + reqBiz + " stockIds :" + (CollectionUtils.isEmpty(stockIds) ? "" : stockIds.toString());
            DB_LOGGER.error(ErrorCode.SS_0101001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }
        try {
            DBTimeProfile.enter("decreaseGoodStock list ");
            // Both ids go to StockBO in a single call with the shared reqBiz.
            return stockBO.decreaseGoodStock(stockIds, reqBiz);
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0102001.getCode(), e.getMessage());
            LOGGER.error("decreaseGoodStock list error ", e);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }
    }

    @Override
    public DubboResult<Boolean> increaseItemStock(long stockId, String reqBiz) {
        // Same checks as the single-id decrease in reverse order; either failure returns before
        // profiling starts.
        if (StringUtils.isBlank(reqBiz) || stockId <= 0) {
            String errorMSG = "无效参数 reqBiz:" + reqBiz + " stockId :" + stockId;
            DB_LOGGER.error(ErrorCode.SS_0101001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }
        try {
            DBTimeProfile.enter("increaseItemStock");
            // Takes the same stockId and reqBiz pair as decreaseGoodStock(long, String), and
            // StockBO's result is returned unchanged.
            return stockBO.increaseItemStock(stockId, reqBiz);
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0102001.getCode(), e.getMessage());
            LOGGER.error("increaseItemStock error ", e);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }
    }


}
