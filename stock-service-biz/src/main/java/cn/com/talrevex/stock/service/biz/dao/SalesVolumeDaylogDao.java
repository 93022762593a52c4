package cn.com.talrevex.stock.service.biz.dao;

import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;

public interface SalesVolumeDaylogDao {

	int insertIntoSalesVolumeDaylog(String day, Long appId,
			int type, int salesVolume);

	SalesVolumeEntity selectSalesVolumeDaylog(String day, int type);
}
