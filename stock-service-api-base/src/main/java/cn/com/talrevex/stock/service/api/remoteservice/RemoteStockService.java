/*
 * Remote interface whose calls each return a DubboResult: stock lookups by one id or by a list of
 * ids, and decrements or increments that carry a uuid string.
 */
package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;
import java.util.Map;

public interface RemoteStockService {

    public DubboResult<Long> find(long stockId);
    
    public DubboResult<Map<Long,Long>> findBatch(List<Long> stockIds);
    
    public DubboResult<Boolean> decreaseGoodStock(long stockId,String uuid);
    
    public DubboResult<Boolean> decreaseGoodStock(List<Long> stockIds,String uuid);
    
    public DubboResult<Boolean> increaseItemStock(long stockId,String uuid);
}
