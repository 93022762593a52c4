/*
 * Runs the statement named after this class plus "batchInsert", passing the whole list as the
 * parameter. It returns the count that SqlSessionTemplate.insert reports.
 */
package cn.com.talrevex.stock.service.biz.dao.impl;

import cn.com.talrevex.stock.service.biz.dao.BaseDao;
import cn.com.talrevex.stock.service.biz.dao.StockHistoryDao;
import cn.com.talrevex.stock.service.biz.entity.StockHistoryEntity;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class StockHistoryDaoImpl extends BaseDao implements StockHistoryDao {

	@Override
	public Integer batchInsert(List<StockHistoryEntity> entities) {
		return getSqlSession().insert(getStamentNameSpace("batchInsert"), entities);
	}
}
