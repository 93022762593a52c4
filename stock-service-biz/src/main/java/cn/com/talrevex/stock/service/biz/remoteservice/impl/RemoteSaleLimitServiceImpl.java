/*
 * Exposes the daily sales-limit operations as a remote service that wraps SaleLimitService. Each
 * method checks its arguments, delegates, and converts the outcome into a DubboResult: invalid
 * input and any exception from the delegate become fail results carrying a message. Lookups report
 * a missing counter as zero. addSaleToday turns a false outcome into a failure that names the
 * limit, and rollbackSaleToday expects the reqbizId used by the matching addSaleToday.
 */
package cn.com.talrevex.stock.service.biz.remoteservice.impl;

import cn.com.talrevex.stock.service.api.constant.STErrorCode;
import cn.com.talrevex.stock.service.api.remoteservice.RemoteSaleLimitService;
import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;
import cn.com.talrevex.stock.service.biz.service.SaleLimitService;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("remoteSaleLimitService")
public class RemoteSaleLimitServiceImpl implements RemoteSaleLimitService {

	private final static Logger LOGGER = LoggerFactory.getLogger(RemoteSaleLimitServiceImpl.class);
	
	@Resource
	private SaleLimitService saleLimitService;
	
	
	@Override
	public DubboResult<Long> findSaleCountToday(Integer relationType, String relationId) {
        // Both arguments are required, and a null one returns a failure whose message echoes the
        // values received.
        if (relationType != null && relationId != null) {
            try {
                SalesVolumeEntity sale = saleLimitService.findSaleCountToday(relationType, relationId);
                // A missing counter row is reported as a successful count of 0, not as an error.
                if (sale == null) {
                    return DubboResult.successResult(0L);
                }
                return DubboResult.successResult(sale.getSales());
            } catch (Exception e) {

                LOGGER.error("findSaleCountToday relationType:" + relationType + ",relationId :" + relationId, e);
                return DubboResult.failResult(e.getMessage());
            }
        } else {
            String errorMSG = "无效参数 relationType:" + relationType + ",relationId:" + relationId;
            return DubboResult.failResult(errorMSG);
        }
	}
	
	
	@Override
	public DubboResult<Map<String,Long>> findSaleCountTodayBatch(Integer relationType, List<String> relationIds) {
        // Requires a type and a non-empty id list, so an empty list is rejected rather than
        // answered with an empty map.
        if (relationType != null && !CollectionUtils.isEmpty(relationIds)) {
        	try {
        		List<SalesVolumeEntity> list = saleLimitService.findSaleCountTodayBatch(relationType, relationIds);
        		Map<String,Long> map = Maps.newHashMap();
        		if ( CollectionUtils.isEmpty(list)) {                
        			return DubboResult.successResult(map);
        		}
        		// Ids with no row are left out of the map, so callers must read a missing key as
        		// zero. For example, ids [a, b] with a single row for a with sales 5 give {a=5}.
        		// If two rows share a relation id, the later one overwrites the earlier.
        		for(SalesVolumeEntity entity: list){
        			map.put(entity.getRelationId(), entity.getSales());
                }
        		return DubboResult.successResult(map);
        	} catch (Exception e) {
        		LOGGER.error("findSaleCountToday relationType:" + relationType + ",relationId :" + relationIds, e);
        		return DubboResult.failResult(e.getMessage());
        	}
        } else {
            String errorMSG = "无效参数 relationType:" + relationType + ",relationIds:" + relationIds;
            return DubboResult.failResult(errorMSG);
        }
	}
	

	/**
	 * @param type 数量来源类型
	 * @param relationId  来源赋的值
	 * @param reqbizId  请求唯一标识 可用uuid 用于事务回滚
	 */
	@Override
	public DubboResult<Boolean> addSaleToday(Integer type, String relationId, String reqbizId, int upperCount) {
        // Only an upperCount of exactly 0 is rejected, so negative values pass validation and
        // reach the service.
        if (!validateAddSaleToday(type, relationId, reqbizId, upperCount)) {
            String errorMSG = STErrorCode.SS_0400003.getDesc() + ",type:" + type + ",relationId:" + relationId + ",reqbizId :" + reqbizId  + ",upperCount :" + upperCount;
            return DubboResult.failResult(errorMSG);
        }

        try {
            // Unboxing reslut throws if the service returns null, which lands in the catch below
            // and becomes a fail result.
            Boolean reslut = saleLimitService.addSaleToday(type, relationId, reqbizId, upperCount);
            if (reslut) {
                return DubboResult.successResult(reslut);
            }

            // A false result is reported as the limit being reached, with the message naming
            // upperCount; for example, 100 yields a message naming 100.
            return DubboResult.failResult("库存达到 限量（" + upperCount + "） 新增库存失败");
        } catch (Exception e) {

            LOGGER.error("addSaleToday  type:" + type + " relationId:" + relationId + " reqbizId:" + reqbizId + " upperCount :" + upperCount, e);
            return DubboResult.failResult(e.getMessage());
        }
	}
	
	private boolean validateAddSaleToday(Integer type, String relationId, String reqbizId, int upperCount){
		if(type == null || relationId == null || reqbizId == null || upperCount == 0){
			return false;
		}
		return true;
	}

	
	/**
	 * @param reqbizId  保持原始的addSaleToday reqbizId 主要是用来去重
	 */
	@Override
	public DubboResult<Boolean> rollbackSaleToday(Integer type, String relationId, String reqbizId) {
        // The service's Boolean is passed through as a success even when false, so callers must
        // check the payload as well as the success flag.
        if (type != null && relationId != null && reqbizId != null) {
            try {
                Boolean result = saleLimitService.rollbackSaleToday(type, relationId, reqbizId);
                return DubboResult.successResult(result);
            } catch (Exception e) {
                LOGGER.error("rollbackSaleToday type:" + type + " relationId :" + relationId + " reqbizId :" + reqbizId, e);
                return DubboResult.failResult(e.getMessage());
            }
        } else {
            String errorMSG = "无效参数 type:" + type + " relationId :" + relationId + " reqbizId :" + reqbizId;
            return DubboResult.failResult(errorMSG);
        }
	}
	
	
	


}
