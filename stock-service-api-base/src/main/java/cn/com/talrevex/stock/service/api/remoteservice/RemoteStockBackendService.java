package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.wolf.dubbo.DubboResult;

public interface RemoteStockBackendService {


	DubboResult<Boolean> increaseItemStock(long stockId, long increment);
	
	DubboResult<Boolean> decreaseItemStock(long stockId, long decremental);
	
	/**
	 * 初始化库存
	 * @param gid
	 * @param totalStock
	 * @return
	 */
	DubboResult<Long> newStock(long gid,long totalStock);
	
	/**
	 * 获取库存
	 * @param stockId
	 * @return
	 */
    DubboResult<Long> find(long stockId);
    
    /**
     * 
     * @param stockId
     * @return null : error
     */
    DubboResult<Long> findTotalStock(long stockId);
    
}
