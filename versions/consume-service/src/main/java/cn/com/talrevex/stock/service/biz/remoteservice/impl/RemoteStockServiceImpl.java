/*
 * Exposes stock reads and consumes as remote calls. Each method checks its arguments, sends reads
 * to StockCacheService and writes to StockBO, and wraps the outcome in a DubboResult. Caught
 * exceptions come back as failed results rather than being thrown. The consume methods report
 * SS_0400003 for bad arguments, the code carried by a RuntimeStockException, or SS_0102001 for any
 * other exception. Every method except rollbackStockOne times its work between DBTimeProfile.enter
 * and a release in finally.
 */
package cn.com.talrevex.stock.service.biz.remoteservice.impl;

import cn.com.talrevex.stock.service.api.constant.STErrorCode;
import cn.com.talrevex.stock.service.api.dto.StockDto;
import cn.com.talrevex.stock.service.api.remoteservice.RemoteStockService;
import cn.com.talrevex.stock.service.biz.bo.StockBO;
import cn.com.talrevex.stock.service.biz.service.StockCacheService;
import cn.com.talrevex.stock.service.biz.service.StockService;
import cn.com.talrevex.stock.service.biz.support.RuntimeStockException;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;

import java.util.HashMap;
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
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteStockServiceImpl.class);
	
	/**
	 * Upper bound on the id list for findBatch. findBatchByIds checks only for an empty list.
	 */
	public static final int MAX_SIZE = 1000;
	
	@Resource
	private StockService stockService;
	
	@Resource
	private StockCacheService stockCacheService;
	
	@Resource
	private StockBO stockBO;

	@Override
	public DubboResult<Long> find(long stockId) {
		// Zero is rejected along with negative ids.
		if (stockId <= 0) {
			String errorMSG = "stockId is less than 0";
			return DubboResult.failResult(errorMSG);
		}
		try {
			DBTimeProfile.enter("stock bo find");
			StockDto dto = stockCacheService.findById(stockId);
			if (dto != null) {
				return DubboResult.successResult(dto.getStock());
			}
			// A missing stock gives a failed result here, whereas findDto returns success with
			// null.
			return DubboResult.failResult("invalid stockID");
		} catch (Exception e) {
			LOGGER.error("find stockId=" + stockId, e);
			return DubboResult.failResult(e.getMessage());
		} finally {
			DBTimeProfile.release();
		}
	}

	@Override
	public DubboResult<Map<Long, Long>> findBatch(List<Long> stockIds) {
		// Accepts 1 to 1000 ids, and CollectionUtils.isEmpty treats a null list as empty.
		if (CollectionUtils.isEmpty(stockIds) || stockIds.size() > MAX_SIZE) {
			String errorMSG = "stockIDs is empty or great than max size " + MAX_SIZE;
			return DubboResult.failResult(errorMSG);
		} 
		try {
			DBTimeProfile.enter("findBatch");
			List<StockDto> dtos = stockCacheService.findByIds(stockIds);
			Map<Long, Long> results = new HashMap<Long, Long>();
			// Ids the cache does not return are absent from the map. If the cache returns
			// duplicate ids, the later entry overwrites the earlier one.
			for (StockDto dto : dtos) {
				results.put(dto.getStockID(), dto.getStock());
			}
			return DubboResult.successResult(results);
		} catch (Exception e) {
			LOGGER.error("findBatch error " + stockIds.toString(), e);
			return DubboResult.failResult(e.getMessage());
		} finally {
			DBTimeProfile.release();
		}
	}
	
	/**
	 * A single id goes to StockBO.consumeStockOne, which has no transaction and deletes its log
	 * row on failure. Longer lists go to the transactional batch consumeStock, which rolls back
	 * and compensates.
	 */
	public DubboResult<Boolean> consumeStock(int consumeStockType, String reqBiz, List<Long> stockIds){
		
		DubboResult<Boolean> ret = new DubboResult<Boolean>();
		
		if(!this.validateConsumeStock(consumeStockType, reqBiz, stockIds)){
			ret.setSuccess(false);
			ret.setResult(false);
			ret.setReturnCode(STErrorCode.SS_0400003.getCode());
			ret.setMsg(STErrorCode.SS_0400003.getDesc()+",reqBiz:"+reqBiz+",stockIds :"+stockIds);
			return ret;
		}

		try{
			DBTimeProfile.enter("consumeStock");
			Boolean consume;
			if(stockIds.size() == 1){
				consume = stockBO.consumeStockOne(consumeStockType, reqBiz, stockIds.get(0));
			}else{
				consume = stockBO.consumeStock(consumeStockType,reqBiz,stockIds);
			}
			return DubboResult.successResult(consume);
		} catch (RuntimeStockException e) {
			LOGGER.warn("consumeStock error " + stockIds.toString() + " message:" + e.getMessage());
			ret.setSuccess(false);
			ret.setResult(false);
			ret.setReturnCode(e.getResultCode());
			ret.setMsg(e.getResultMessage());
			return ret;
		} catch (Exception e) {
			LOGGER.error("consumeStock error " + stockIds.toString(), e);
			ret.setSuccess(false);
			ret.setResult(false);
			ret.setReturnCode(STErrorCode.SS_0102001.getCode());
			ret.setMsg(e.getMessage());
			return ret;
		} finally {
			DBTimeProfile.release();
		}
	}
	
	/**
	 * Returns false for a null or empty list, for a reqBiz that is null, empty or only whitespace,
	 * and for a type of zero or less.
	 */
	private boolean validateConsumeStock(int consumeStockType, String reqBiz, List<Long> stockIds){
		if(stockIds == null || stockIds.isEmpty() || StringUtils.isBlank(reqBiz) || consumeStockType <= 0){
			return false;
		}
		return true;
	}

	@Override
	public DubboResult<Boolean> rollbackStock(int consumeStockType,String reqBiz) {
		
		if(consumeStockType <= 0 || StringUtils.isBlank(reqBiz)){
			String errorMSG =
                    STErrorCode.SS_0400003.getDesc()+" reqBiz:"+reqBiz +" consumeStockType :"+consumeStockType;
			return DubboResult.failResult(errorMSG);
		}
		
		try {
			DBTimeProfile.enter("rollbackStock");
			// A false value still comes as a success result. StockBO returns false when no consume
			// rows exist for the key or when not every row was given back. It logs rollback errors
			// instead of throwing them, so those also arrive here as false.
			Boolean succ = stockBO.rollbackStock(consumeStockType,reqBiz);
			return DubboResult.successResult(succ);
		} catch (Exception e) {
			LOGGER.error("rollbackStock error ", e);
			return DubboResult.failResult(e.getMessage());
		} finally {
			DBTimeProfile.release();
		}
	}
	
	@Override
	public DubboResult<List<StockDto>> findBatchByIds(List<Long> stockIds) {
		if(CollectionUtils.isEmpty(stockIds)){
			String errorMSG = "stockIDs is empty";
			return DubboResult.failResult(errorMSG);
		}
		try {
			DBTimeProfile.enter("findBatchByIds");
			// Returns the cache's dtos unchanged, so ids with no entry are simply missing from the
			// list.
			List<StockDto> results = stockCacheService.findByIds(stockIds);
			return DubboResult.successResult(results);
		} catch (Exception e) {
			LOGGER.error("findBatchByIds error " + stockIds.toString(), e);
			return DubboResult.failResult(e.getMessage());
		} finally {
			DBTimeProfile.release();
		}
	}

	@Override
	public DubboResult<StockDto> findDto(long stockId) {
		if(stockId <= 0){
			String errorMSG = "stockId is less than 0";
			return DubboResult.failResult(errorMSG);
		}
		
		try {
			DBTimeProfile.enter("findDto");
			StockDto dto = stockCacheService.findById(stockId);
			// dto is null when the cache has no entry, and it is still wrapped as success.
			return DubboResult.successResult(dto);
		} catch (Exception e) {
			LOGGER.error("findDto  error :" + stockId, e);
			return DubboResult.failResult(e.getMessage());
		} finally {
			DBTimeProfile.release();
		}
	}

    @Override
    public DubboResult<Boolean> consumeStockOne(int consumeStockType, String reqBiz, Long stockId) {

        DubboResult<Boolean> ret = new DubboResult<Boolean>();

        // Same argument rules as consumeStock, but a single id always goes straight to
        // StockBO.consumeStockOne.
        if (stockId == null || StringUtils.isBlank(reqBiz) || consumeStockType <= 0) {
            ret.setSuccess(false);
            ret.setResult(false);
            ret.setReturnCode(STErrorCode.SS_0400003.getCode());
            ret.setMsg(STErrorCode.SS_0400003.getDesc() + ",reqBiz:" + reqBiz + ",stockId :" + stockId);
            return ret;
        }

        try {
            DBTimeProfile.enter("consumeStockOne");
            Boolean succ = stockBO.consumeStockOne(consumeStockType, reqBiz, stockId);
            return DubboResult.successResult(succ);
        } catch (RuntimeStockException e) {
            LOGGER.warn("consumeStockOne error consumeStockType:" + consumeStockType + " stockId:" + stockId + " reqBiz:"
                    + reqBiz + " message:" + e.getMessage());
            ret.setSuccess(false);
            ret.setResult(false);
            ret.setReturnCode(e.getResultCode());
            ret.setMsg(e.getResultMessage());
            return ret;
        } catch (Exception e) {
            LOGGER.error("consumeStockOne error " + stockId, e);
            ret.setSuccess(false);
            ret.setResult(false);
            ret.setReturnCode(STErrorCode.SS_0102001.getCode());
            ret.setMsg(e.getMessage());
            return ret;
        } finally {
            DBTimeProfile.release();
        }
    }

    @Override
    public DubboResult<Boolean> rollbackStockOne(Integer consumeStockType, String reqBiz, Long stockId) {
        // Checks with isEmpty rather than isBlank and does not require a positive type, so a
        // whitespace reqBiz or a type of 0 passes. Failures return only a message.
        if (consumeStockType == null || stockId == null || StringUtils.isEmpty(reqBiz)) {
            return DubboResult.failResult(STErrorCode.SS_0400003.getDesc());
        }
        try {
            Boolean ret = stockBO.rollbackStock(consumeStockType, reqBiz, stockId);
            return DubboResult.successResult(ret);
        } catch (Exception e) {
            LOGGER.error("rollbackStockOne error " + stockId, e);
            return DubboResult.failResult(e.getMessage());
        }
    }

    @Override
    public DubboResult<Boolean> consumeStockNum(int consumeStockType, String reqBiz, Long stockId, int num) {

        DubboResult<Boolean> ret = new DubboResult<Boolean>();

        if (stockId == null || StringUtils.isBlank(reqBiz) || consumeStockType <= 0) {
            ret.setSuccess(false);
            ret.setResult(false);
            ret.setReturnCode(STErrorCode.SS_0400003.getCode());
            ret.setMsg(STErrorCode.SS_0400003.getDesc() + ",reqBiz:" + reqBiz + ",stockId :" + stockId);
            return ret;
        }

        // A count below one fails with the same code and message as other bad arguments, and num
        // is not included in the message.
        if (num < 1) {
            ret.setSuccess(false);
            ret.setResult(false);
            ret.setReturnCode(STErrorCode.SS_0400003.getCode());
            ret.setMsg(STErrorCode.SS_0400003.getDesc() + ",reqBiz:" + reqBiz + ",stockId :" + stockId);
            return ret;
        }

        try {
            DBTimeProfile.enter("consumeStockNum");
            // num is passed unchanged to StockBO.consumeStockNum, and exceptions are mapped as in
            // consumeStockOne.
            Boolean succ = stockBO.consumeStockNum(consumeStockType, reqBiz, stockId, num);
            return DubboResult.successResult(succ);
        } catch (RuntimeStockException e) {
            LOGGER.warn("consumeStockNum error consumeStockType:" + consumeStockType + " stockId:" + stockId
                    + " reqBiz:" + reqBiz + " message:" + e.getMessage());
            ret.setSuccess(false);
            ret.setResult(false);
            ret.setReturnCode(e.getResultCode());
            ret.setMsg(e.getResultMessage());
            return ret;
        } catch (Exception e) {
            LOGGER.error("consumeStockNum error " + stockId, e);
            ret.setSuccess(false);
            ret.setResult(false);
            ret.setReturnCode(STErrorCode.SS_0102001.getCode());
            ret.setMsg(e.getMessage());
            return ret;
        } finally {
            DBTimeProfile.release();
        }
    }
	
}
