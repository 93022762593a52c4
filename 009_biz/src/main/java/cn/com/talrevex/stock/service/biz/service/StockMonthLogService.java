package cn.com.talrevex.stock.service.biz.service;

import cn.com.talrevex.stock.service.biz.dto.StockHisDto;
import cn.com.talrevex.stock.service.biz.entity.StockMonthEntity;

import java.util.List;

/**
 * 操作记录
 */
public interface StockMonthLogService {

	/**
	 * 新增操作记录
	 * @param stockHisDto
	 * @param originStock
	 * @return
	 */
	Long newStockMonthLog(StockHisDto stockHisDto, int originStock);
	
	
	/**
	 * 查找
	 * @param reqBiz
	 * @param orderNum
	 * @return
	 */
	List<StockMonthEntity> findByReqBiz(String reqBiz, String orderNum);
	
	/**
	 * 删除
	 * @param id
	 */
	void delete(Long id);
}
