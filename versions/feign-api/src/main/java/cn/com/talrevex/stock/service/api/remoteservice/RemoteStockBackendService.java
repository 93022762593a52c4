/*
 * Declares the remote client contract for stock administration: adding, deducting and
 * batch-updating item stock, creating stock records, and reading current or total stock. Most
 * calls wrap their answer in a DubboResult. findBatch and findBatchByIds return their data
 * directly, and findBatch is the only one that declares BizException.
 */
package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.stock.service.api.dto.NewStockReqDto;
import cn.com.talrevex.stock.service.api.dto.NewStockRespDto;
import cn.com.talrevex.stock.service.api.dto.StockDto;
import cn.com.talrevex.stock.service.api.dto.UpdateStockReqDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;
import java.util.Map;

/**
 * 库存后台dubbo接口
 */
@AdvancedFeignClient
public interface RemoteStockBackendService {
    /**
     * 增加某个商品的库存数量
     */
    DubboResult<Boolean> increaseItemStock(long itemId, long count);

    /**
     * 扣减某个商品的库存数量
     */
    DubboResult<Boolean> decreaseItemStock(long itemId, long count);

    /**
     * 批量加库存
     */
    @Deprecated
    DubboResult<Boolean> increaseItemStockBatch(List<UpdateStockReqDto> reqs);

    /**
     * 批量减库存
     */
    @Deprecated
    DubboResult<Boolean> decreaseItemStockBatch(List<UpdateStockReqDto> reqs);

    /**
     * 批量更新库存
     */
    DubboResult<Boolean> updateItemStockBatch(List<UpdateStockReqDto> reqs);

    /**
     * 创建商品库存
     */
    DubboResult<Long> newStock(long itemId, long stock);

    /**
     * 创建商品库存，同时指定总库存
     */
    DubboResult<Long> newTotalStock(long itemId, long totalstock, long stock);

    /**
     * Creates stock for several items in one call and returns a list of NewStockRespDto, where
     * newStock returns a single id.
     */
    DubboResult<List<NewStockRespDto>> newStockBatch(List<NewStockReqDto> reqDtos);



    /**
     * Reads the stock of one item by id, wrapped in DubboResult; findTotalStock reads the total
     * stock instead.
     */
    DubboResult<Long> find(long itemId);

    /**
     * 获取某商品总库存
     */
    DubboResult<Long> findTotalStock(long itemId);

    /**
     * 批量获取商品库存
     * @return 返回map,结构：{商品id:库存数,商品id:库存数,...}
     */
    Map<Long,Long> findBatch(List<Long> ids) throws BizException;

    /**
     * 批量查询。至于服务端返回的数据，是否是请求参数的子集，这个得根据需求制定和服务端保持一致
     */
    List<StockDto> findBatchByIds(List<Long> ids);

}
