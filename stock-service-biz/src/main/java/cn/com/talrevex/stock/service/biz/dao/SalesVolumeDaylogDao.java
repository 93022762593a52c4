/*
 * Declares insert and lookup of sales-volume day-log rows keyed by request business id and action
 * type.
 */
package cn.com.talrevex.stock.service.biz.dao;

import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;

public interface SalesVolumeDaylogDao {

	int insertIntoSalesVolumeDaylog(String reqbizId, Long sales,
			int id, int actionType);

	SalesVolumeEntity selectSalesVolumeDaylog(String bizId, int actionType);
}
