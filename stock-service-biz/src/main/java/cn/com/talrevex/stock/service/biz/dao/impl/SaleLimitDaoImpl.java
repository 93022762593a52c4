/*
 * Reads and writes per-day sales counters keyed by a relation type and relation id, through
 * MyBatis statements resolved by getStamentNameSpace from BaseDao. There are single and batch
 * lookups that return SalesVolumeEntity rows, an insert that creates a counter row, an update that
 * takes an upper count along with the relation keys, and rollbackSaleToday, which updates a row by
 * its id. Each method packs its arguments into a map whose keys must match the parameter names
 * used by the mapped SQL.
 */
package cn.com.talrevex.stock.service.biz.dao.impl;

import cn.com.talrevex.stock.service.biz.dao.BaseDao;
import cn.com.talrevex.stock.service.biz.dao.SaleLimitDao;
import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("saleLimitDao")
public class SaleLimitDaoImpl extends BaseDao implements SaleLimitDao {

	@Override
	public SalesVolumeEntity findSaleCountToday(Integer relationType, String relationId) {
		Map<String, Object> map = Maps.newHashMap();
		map.put("relationType", relationType);
		map.put("relationId", relationId);
		// MyBatis selectOne yields null when no row matches and throws when more than one row
		// matches, so this statement must return at most one row for the pair.
		return getSqlSession().selectOne(getStamentNameSpace("findSaleCountToday"), map);
	}

	@Override
	public List<SalesVolumeEntity> findSaleCountTodayBatch(Integer relationType, List<String> relationIds) {
		Map<String, Object> map = Maps.newHashMap();
		map.put("relationType", relationType);
		map.put("relationIds", relationIds);
		return getSqlSession().selectList(getStamentNameSpace("findSaleCountTodayBatch"), map);
	}

	@Override
	public int insertIntoSalesVolume(SalesVolumeEntity entity) {
		return getSqlSession().insert(getStamentNameSpace("insertIntoSalesVolume"), entity);
	}

	/**
	 * Returns the affected-row count from MyBatis. upperCount is only passed through, so whether a
	 * row changes depends entirely on the mapped statement.
	 */
	@Override
	public int updateIntoSalesVolume(Integer type, String relationId, int upperCount) {
		Map<String, Object> map = Maps.newHashMap();
		map.put("relationType", type);
		map.put("relationId", relationId);
		map.put("upperCount", upperCount);
		return getSqlSession().update(getStamentNameSpace("updateIntoSalesVolume"), map);
	}

	@Override
	public int rollbackSaleToday(Integer id) {
		Map<String, Object> map = Maps.newHashMap();
		map.put("id", id);
		return getSqlSession().update(getStamentNameSpace("rollbackSaleToday"), map);
	}
	
}
