/*
 * Maps stock operations onto MyBatis statements: creating a stock row, loading one or many rows by
 * id, and raising or lowering a stock's quantity. The admin variants pass an explicit count, while
 * the user variants pass only the stock id and leave the amount to the SQL. Each update family has
 * a plain and a Trubo variant with identical parameter keys that run different statements. Every
 * update returns the affected-row count, so a return of 0 means no row met the statement's
 * conditions.
 */
package cn.com.talrevex.stock.service.biz.dao.impl;

import cn.com.talrevex.stock.service.biz.dao.BaseDao;
import cn.com.talrevex.stock.service.biz.dao.StockDao;
import cn.com.talrevex.stock.service.biz.entity.StockEntity;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class StockDaoImpl extends BaseDao implements StockDao {

	/**
	 * These map keys are shared by all update methods and must match the parameter names
	 * referenced in the mapped SQL.
	 */
	private String stockIdKey = "stockId";
	private String countKey = "count";

	@Override
	public Long insert(StockEntity stockEntity) {
		// Returns the number of inserted rows widened to Long, not the new row's id.
		int insert = getSqlSession().insert(getStamentNameSpace("insert"), stockEntity);

        return (long)insert;
	}

	@Override
	public StockEntity selectEntity(long stockId) {
		// Passes the bare long as the parameter object, unlike the map used elsewhere, and yields
		// null when no row has this id.
		return getSqlSession().selectOne(getStamentNameSpace("selectByStockId"), stockId);
	}

	@Override
	public List<StockEntity> selectEntityByStockIds(List<Long> stockIds) {
		// Null or empty input returns an empty mutable list at once, so the batch statement never
		// runs with an empty id list.
		if(CollectionUtils.isEmpty(stockIds)){
			return new ArrayList<StockEntity>();
		}
		Map<String,Object> map = Maps.newHashMap();
		map.put("stockIds", stockIds);
		return getSqlSession().selectList(getStamentNameSpace("selectByStockIds"), map);
	}

	@Override
	/**
	 * 管理后台扣减库存
	 * @return update count
	 */
	public Integer updateStockAdminDecrease(long stockId, long count) {
		Map<String, Object> map = Maps.newHashMap();
		map.put(stockIdKey, stockId);
		map.put(countKey, count);
		return getSqlSession().update(getStamentNameSpace("updateStockAdminDecrease"), map);

	}
	/**
	 * 管理后台增加库存
	 * @return update count
	 */
	@Override
	public Integer updateStockAdminIncrease(long stockId, long count) {
		Map<String, Object> map = Maps.newHashMap();
		map.put(stockIdKey, stockId);
		map.put(countKey, count);
		return getSqlSession().update(getStamentNameSpace("updateStockAdminIncrease"), map);
	}

	/**
	 * 用户扣减库存
	 * @return  update count
	 */
	@Override
	public Integer updateStockDecrease(long stockId) {
		// No count is passed, so the amount removed per call is decided entirely by the mapped
		// statement.
		Map<String, Object> map = Maps.newHashMap();
		map.put(stockIdKey, stockId);
		return getSqlSession().update(getStamentNameSpace("updateStockDecrease"), map);
	}

	/**
	 * 
	 *用户增加库存
	 * @return  update count
	 */
	@Override
	public Integer updateStockIncrease(long stockId) {
		Map<String, Object> map = Maps.newHashMap();
		map.put(stockIdKey, stockId);
		return getSqlSession().update(getStamentNameSpace("updateStockIncrease"), map);
	}

	@Override
	public Integer updateStockDecreaseTrubo(long stockId) {
		// Takes the same parameters as updateStockDecrease but runs a separate statement.
		Map<String, Object> map = Maps.newHashMap();
		map.put(stockIdKey, stockId);
		return getSqlSession().update(getStamentNameSpace("updateStockDecreaseTrubo"), map);
	}

	@Override
	public Integer updateStockIncreaseTrubo(long stockId) {
		Map<String, Object> map = Maps.newHashMap();
		map.put(stockIdKey, stockId);
		return getSqlSession().update(getStamentNameSpace("updateStockIncreaseTrubo"), map);
	}

	/**
	 * 
	 *管理后台扣减库存
	 * @return  update count
	 */
	@Override
	public Integer updateStockAdminDecreaseTrubo(long stockId,long count) {
		Map<String, Object> map = Maps.newHashMap();
		map.put(stockIdKey, stockId);
		map.put(countKey, count);
		return getSqlSession().update(getStamentNameSpace("updateStockAdminDecreaseTrubo"), map);
	}

	/**
	 * 
	 *管理后台增加库存
	 * @return  update count
	 */
	@Override
	public Integer updateStockAdminIncreaseTrubo(long stockId,long count) {
		Map<String, Object> map = Maps.newHashMap();
		map.put(stockIdKey, stockId);
		map.put(countKey, count);
		return getSqlSession().update(getStamentNameSpace("updateStockAdminIncreaseTrubo"), map);
	}
}
