/*
 * Reads and writes monthly stock log rows through named statements. getStamentNameSpace resolves
 * each statement name, and the session comes from BaseDao. Each query passes its arguments in a
 * map whose keys must match the parameter names the statement uses.
 */
package cn.com.talrevex.stock.service.biz.dao.impl;

import cn.com.talrevex.stock.service.biz.dao.BaseDao;
import cn.com.talrevex.stock.service.biz.dao.StockMonthLogDao;
import cn.com.talrevex.stock.service.biz.entity.StockMonthEntity;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class StockMonthLogDaoImpl extends BaseDao implements StockMonthLogDao {

	@Override
	public StockMonthEntity select(long stockId, String reqBiz, String actionType) {
		// Finds the single row for a stock id, request key and action type taken together.
		Map<String, Object> map = Maps.newHashMap();		map.put("stockId", stockId);		map.put("reqBiz", reqBiz);		map.put("actionType", actionType);		return getSqlSession().selectOne(getStamentNameSpace("select"), map);
	}

	@Override
	public Long insert(StockMonthEntity stockMonthEntity) {
		// The id is read back from the entity after the insert, so the insert statement must fill
		// it in.
		getSqlSession().insert(getStamentNameSpace("insert"), stockMonthEntity);
		return Long.valueOf(stockMonthEntity.getId());
	}

	@Override
	public List<StockMonthEntity> selectByReqBizAndAction(String reqBiz, String actionType) {
		Map<String, Object> map = Maps.newHashMap();		map.put("reqBiz", reqBiz);		map.put("actionType", actionType);		return getSqlSession().selectList(getStamentNameSpace("selectByReqBizAndAction"), map);
	}

    @Override
    public void delete(Long id) {
        Map<String, Object> map = Maps.newHashMap();
        map.put("id", id);
        getSqlSession().delete(getStamentNameSpace("delete"), map);
    }

    @Override
    public StockMonthEntity find(Long id) {
        Map<String, Object> map = Maps.newHashMap();
        map.put("id", id);
        return getSqlSession().selectOne(getStamentNameSpace("find"), map);
    }

}
