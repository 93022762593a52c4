/*
 * Exposes the daily sale-count limit as a remote service: each method checks its arguments,
 * delegates to SaleLimitService and wraps the outcome in a DubboResult. Invalid arguments and any
 * exception thrown by the delegate are logged under error code SS_0201001 and turned into a fail
 * result carrying the message, so these methods return a result instead of throwing. addSaleToday
 * and rollbackSaleToday take the same type, relationId and reqbizId triple.
 */
package cn.com.talrevex.stock.service.biz.remoteservice.impl;

import cn.com.talrevex.stock.service.api.remoteservice.RemoteSaleLimitService;
import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;
import cn.com.talrevex.stock.service.biz.enums.ErrorCode;
import cn.com.talrevex.stock.service.biz.service.SaleLimitService;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.com.talrevex.wolf.log.DBLogger;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 用于管理所有的虚拟名额限制。 例如 优惠券当天销售库存限制； 验证虚拟库存
 */
@Service
public class RemoteSaleLimitServiceImpl implements RemoteSaleLimitService {


    /**
     * Shared by all three methods, and every failure path logs through it with the same error
     * code.
     */
    private static final DBLogger DB_LOGGER = DBLogger.builder().aClass(RemoteSaleLimitServiceImpl.class).build();

    @Resource
    private SaleLimitService saleLimitService;


    @Override
    public DubboResult<Long> findSaleCountToday(String relationType, String relationId) {
        // Both keys are required; a null returns before the service is touched, with both values
        // echoed in the message.
        if (relationType == null || relationId == null) {
            String errorMSG = "无效参数 relationType:" + relationType + " relationId :" + relationId;
            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }
        try {
            SalesVolumeEntity sale = saleLimitService.findSaleCountToday(relationType, relationId);
            // No record for today still counts as success: the caller gets a successful result
            // whose value is null, distinct from the fail result produced by bad input or an
            // exception.
            if (sale == null) {
                return DubboResult.successResult(null);
            }
            return DubboResult.successResult(sale.getSales());
        } catch (Exception e) {

            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), e.getMessage());
            return DubboResult.failResult(e.getMessage());
        }
    }

    @Override
    public DubboResult<Boolean> addSaleToday(String type, String relationId, String reqbizId, int upperCount) {
        // Any null string is rejected, but for upperCount only zero is rejected by this check.
        if (type == null || relationId == null || reqbizId == null || upperCount == 0) {
            String errorMSG = "无效参数 type:" + type + " relationId :" + relationId+ " reqbizId :" + reqbizId+ " upperCount :" + upperCount;
            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }
        try {
            Boolean reslut = saleLimitService.addSaleToday(type, relationId, reqbizId, upperCount);
            // A false from the service becomes a fail result with a fixed message rather than
            // successResult(false), so a successful result from this method always carries true.
            if (reslut) {
                return DubboResult.successResult(reslut);
            }
            return DubboResult.failResult("库存 增加失败");
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), e.getMessage());
            return DubboResult.failResult(e.getMessage());
        }
    }

    @Override
    public DubboResult<Boolean> rollbackSaleToday(String type, String relationId, String reqbizId) {
        if (type == null || relationId == null || reqbizId == null ) {
            String errorMSG = "无效参数 type:" + type + " relationId :" + relationId+ " reqbizId :" + reqbizId;
            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), errorMSG);
            return DubboResult.failResult(errorMSG);
        }
        try {
            // Unlike addSaleToday, the service's Boolean is passed through as-is, so a successful
            // result here may carry false.
            Boolean result = saleLimitService.rollbackSaleToday(type, relationId, reqbizId);
            return DubboResult.successResult(result);
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0201001.getCode(), e.getMessage());
            return DubboResult.failResult(e.getMessage());
        }
    }


}
