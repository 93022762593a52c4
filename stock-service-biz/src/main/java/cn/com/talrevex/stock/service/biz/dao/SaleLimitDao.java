/*
 * Declares persistence for per-relation sales volume rows: today's count looked up singly or in
 * batch, insert, update by type and relation id with an upper count, and rollback by row id.
 */
package cn.com.talrevex.stock.service.biz.dao;

import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;

import java.util.List;

public interface SaleLimitDao {

	SalesVolumeEntity findSaleCountToday(Integer relationType, String relationId);

	int insertIntoSalesVolume(SalesVolumeEntity salesVolume);

	int updateIntoSalesVolume(Integer type, String relationId,
			int upperCount);

	int rollbackSaleToday(Integer id);

	/**
	 * 批量获取销量信息
	 * 
	 * @param relationType
	 * @param relationIds
	 * @return
	 */
	List<SalesVolumeEntity> findSaleCountTodayBatch(Integer relationType, List<String> relationIds);
}
