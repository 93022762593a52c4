package cn.com.talrevex.stock.service.biz.dao;

import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;

import java.util.List;

public interface SaleLimitDao {

	SalesVolumeEntity findSaleCountToday(Integer appId, String day);

	int insertIntoSalesVolume(SalesVolumeEntity salesVolume);

	int updateIntoSalesVolume(Integer appId, String day,
			int salesVolume);

	int rollbackSaleToday(Integer appId);

	/**
	 * 批量获取销量信息
	 * 
	 * @param appId
	 * @param dayList
	 * @return
	 */
	List<SalesVolumeEntity> findSaleCountTodayBatch(Integer appId, List<String> dayList);
}
