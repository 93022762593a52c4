/*
 * Writes and reads a log of sales-volume actions through MyBatis statements named after each
 * method. The insert map carries the request business id, a sales amount, an integer id and the
 * action type. The select looks up one SalesVolumeEntity by business id and action type, or null.
 */
package cn.com.talrevex.stock.service.biz.dao.impl;

import cn.com.talrevex.stock.service.biz.dao.BaseDao;
import cn.com.talrevex.stock.service.biz.dao.SalesVolumeDaylogDao;
import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;

import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class SalesVolumeDaylogDaoImpl extends BaseDao implements SalesVolumeDaylogDao {

	@Override
	public int insertIntoSalesVolumeDaylog(String reqbizId, Long sales, int id, int actionType) {
		Map<String, Object> map = Maps.newHashMap();
		map.put("reqbizId", reqbizId);
		map.put("sales", sales);
		map.put("id", id);
		map.put("actionType", actionType);
		return getSqlSession().insert(getStamentNameSpace("insertIntoSalesVolumeDaylog"), map);
	}

	@Override
	public SalesVolumeEntity selectSalesVolumeDaylog(String bizId, int actionType) {
		Map<String, Object> map = Maps.newHashMap();
		map.put("bizId", bizId);
		map.put("actionType", actionType);
		return getSqlSession().selectOne(getStamentNameSpace("selectSalesVolumeDaylog"), map);
	}

}
