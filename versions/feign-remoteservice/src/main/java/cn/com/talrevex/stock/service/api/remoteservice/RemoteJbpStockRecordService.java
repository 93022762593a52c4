/*
 * Declares the remote calls for stock records: single and batch lookups, record creation, and
 * counter changes for used, rolled-back and total stock. Every call returns its value wrapped in a
 * DubboResult.
 */
package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.stock.service.api.dto.JbpStockRecordDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;

/**
 * Jbp库存单据的远程调用接口
 */
@AdvancedFeignClient
public interface RemoteJbpStockRecordService {

    public DubboResult<JbpStockRecordDto> getById(Long storeId);

    /**
     * Looks up one record by the combination of app, contract item and begin time, not by a single
     * id.
     */
    public DubboResult<JbpStockRecordDto>    getByUniqueKey(Long   appId, Long    contractItemId, Long    beginTime);

    public DubboResult<List<JbpStockRecordDto>>    getListByItemId(Long contractItemId);

    public DubboResult<List<JbpStockRecordDto>>    getListByItemIds(List<Long>   contractItemIds);

    public DubboResult<Long>     createRecord(JbpStockRecordDto jbpStockRecordDto);

    /**
     * Takes the record id and an amount, and reports success as a Boolean inside the result.
     */
    public DubboResult<Boolean>  increaseUsedStock(Long storeId,Long increaseNumber);

    public DubboResult<Boolean>  increaseRolledBackStock(Long storeId,Long increaseNumber);

    public DubboResult<Boolean>  increaseTotalStock(Long storeId,Long increaseNumber);

    public DubboResult<Boolean>  decreaseTotalStock(Long storeId,Long increaseNumber);

}
