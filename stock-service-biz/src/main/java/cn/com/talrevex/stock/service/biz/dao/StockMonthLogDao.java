/*
 * Declares access to the stock history log: one entry looked up by stock id, reqBiz and action
 * type, listing by reqBiz and action, insert returning a Long, find and delete by id, and bounded
 * selection and batch deletion of entries older than a date.
 */
package cn.com.talrevex.stock.service.biz.dao;

import cn.com.talrevex.stock.service.biz.entity.StockMonthEntity;

import java.util.Date;
import java.util.List;

public interface StockMonthLogDao {

	/*
	 * 根据StockId、reqBiz、actionType来确定唯一记录
	 */
	StockMonthEntity select(long stockId, String reqBiz,
			String actionType);

	/*
	 * 插入一行记录
	 */
	Long insert(StockMonthEntity stockMonthEntity);

	/*
	 * 根据reqBiz 和 actionType查询逻辑记录
	 */
	List<StockMonthEntity> selectByReqBizAndAction(String reqBiz,
			String actionType);

	void delete(Long id);

	StockMonthEntity find(Long id);

	/*
	 * 查询早于date的记录，最多size条
	 */
	List<StockMonthEntity> selectPastDueData(int size, Date date);

	/*
	 * 删除这些库存早于date的记录
	 */
	Integer deleteBacth(List<Long> stockIds, Date date);
}
