package cn.com.talrevex.stock.service.biz.service;

import cn.com.talrevex.stock.service.biz.dto.StockHisDto;
import cn.com.talrevex.stock.service.biz.enums.ActionTypeEnums;

import java.util.List;

/**
 * Description: 库存变更日志
 */
public interface StockMonthLogService {

    /**
     * 幂等检查
     * @param stockId   库存id
     * @param reqBiz    请求号
     * @param actionTypeEnums 操作枚举
     * @return 是否重复操作
     */
    boolean idempotentCheck(long stockId, String reqBiz, ActionTypeEnums actionTypeEnums);


    /**
     * 新增变更日志
     * @param stockHisDto 变更日志dto
     */
    void newStockMonthLog(StockHisDto stockHisDto);


}
