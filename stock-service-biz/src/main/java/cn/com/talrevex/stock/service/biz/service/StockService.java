package cn.com.talrevex.stock.service.biz.service;

import cn.com.talrevex.stock.service.api.dto.StockDto;

import java.util.List;

/**
 * 库存操作主表
 */
public interface StockService {

	/**
	 * Returns a boxed Boolean, so using the result directly in a condition unboxes it and throws
	 * NullPointerException if an implementation returns null.
	 */
	Boolean isRdsStockEnable();
	
	/**
	 * 新建
	 * @param id
	 * @param stock
	 * @return
	 */
	Long newStock(long id, long stock);
	
	/***
	 * 查DB
	 * @return
	 */
	StockDto findByDB(long id);
	
	/**
	 * 批量查找
	 * @param ids
	 * @return
	 */
	List<StockDto> findStockByIds(List<Long> ids);
	
	/**
	 * 减库存
	 * @param id
	 */
	void decreaseStock(long id);
	
	/***
	 * 扣减库存
	 */

	int decreaseStockTrubo(long id);
	/***
	 * 增加库存
	 */
	int increaseStockTrubo(long id);
	/**
	 * 管理后台扣减库存
	 * @param id
	 */
	int adminDecreaseStockTrubo(long id,long num);
	/**
	 * 管理后台增加库存
	 * @param id
	 */
	int adminIncreaseSrockTrubo(long id,long num);
	
}
