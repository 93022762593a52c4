package cn.com.talrevex.tuia.stock.service.api.remoteservice;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.tuia.stock.service.api.dto.NewStockReqDto;
import cn.com.talrevex.tuia.stock.service.api.dto.NewStockRespDto;
import cn.com.talrevex.tuia.stock.service.api.dto.UpdateStockReqDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;
import java.util.Map;

/**
 * Most calls return a DubboResult wrapper. findBatch instead returns the id-to-count map directly
 * and declares BizException, so callers handle the two kinds differently.
 */
@AdvancedFeignClient
public interface RemoteStockBackendService {

    /**
     * @param stockId 库存id
     * @param stock   增加的库存
     */
    DubboResult<Boolean> increaseItemStock(long stockId, long stock);


    /**
     * @param stockId 库存id
     * @param stock 数量
     */
    DubboResult<Boolean> decreaseItemStock(long stockId, long stock);


    /**
     * stockId不可为空
     * 批量增加库存
     *
     * @param updateStockReqDtos
     */
    DubboResult<Boolean> increaseItemStockBatch(List<UpdateStockReqDto> updateStockReqDtos);


    /**
     * stockid不可为空
     * 批量减库存
     *
     * @param updateStockReqDtos
     */
    DubboResult<Boolean> decreaseItemStockBatch(List<UpdateStockReqDto> updateStockReqDtos);


    /**
     * @param gid 商品id
     * @param stock 库存
     * @return 库存id
     */
    DubboResult<Long> newStock(long gid, long stock);


    /**
     * @param gid        商品id
     * @param stock      可用库存
     * @param totalStock 总库存
     * @return 库存id
     */
    DubboResult<Long> newTotalStock(long gid, long stock, long totalStock);


    /**
     * 批量新增库存
     *
     * @param newStockReqDtos
     */
    DubboResult<List<NewStockRespDto>> newStockBatch(List<NewStockReqDto> newStockReqDtos);


    /**
     * @param stockId 库存id
     * @return 可用库存
     */
    DubboResult<Long> find(long stockId);


    /**
     * @param stockId
     * @return 总库存数量
     */
    DubboResult<Long> findTotalStock(long stockId);


    /***
     * 批量查询库存
     * @param stockIds
     * @return 返回库存id和库存数量的Map
     */
    Map<Long, Long> findBatch(List<Long> stockIds) throws BizException;
}
