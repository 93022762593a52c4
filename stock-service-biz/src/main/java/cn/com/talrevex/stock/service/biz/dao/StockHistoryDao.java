/*
 * Data access contract for stock history rows, whose single method inserts a whole list of
 * entities in one call.
 */
package cn.com.talrevex.stock.service.biz.dao;

import cn.com.talrevex.stock.service.biz.entity.StockHistoryEntity;

import java.util.List;

public interface StockHistoryDao {

	/*
	 * 批量插入历史记录
	 */
	Integer batchInsert(List<StockHistoryEntity> entities);
}
