/*
 * Declares stock-block persistence: insert, lookup of one block or a batch by ID, and updates that
 * change a block's stock by one or by a given count. Each update has a plain and a Trubo variant,
 * and every update returns an Integer result rather than void.
 */
package cn.com.talrevex.stock.service.biz.dao;

import cn.com.talrevex.stock.service.biz.entity.StockEntity;

import java.util.List;

public interface StockDao {

	/*
	 * 插入一个库存块
	 */
	Long insert(StockEntity e);

	/*
	 * 查询一个StockEntity
	 */
	StockEntity selectEntity(long stockId);

	/* 批量查询 */
	List<StockEntity> selectEntityByStockIds(List<Long> stockIds);

	/*
	 * 后台减少库存
	 */
	Integer updateStockAdminDecrease(long stockId, long count);

	/*
	 * 后台增加库存
	 */
	Integer updateStockAdminIncrease(long stockId, long count);

	/*
	 * 减少一个库存
	 */
	Integer updateStockDecrease(long stockId);

	/*
	 * 增加一个库存
	 */
	Integer updateStockIncrease(long stockId);

	/*
	 * 减少一个库存
	 */
	Integer updateStockDecreaseTrubo(long stockId);

	/*
	 * 增加一个库存
	 */
	Integer updateStockIncreaseTrubo(long stockId);

	/*
	 * 后台减少库存
	 */
	Integer updateStockAdminDecreaseTrubo(long stockId, long count);

	/*
	 * 后台增加库存
	 */
	Integer updateStockAdminIncreaseTrubo(long stockId, long count);

}
