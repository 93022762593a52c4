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
	 * @param consumeStockType
	 * @return
	 */
	Long newStockMonthLog(StockHisDto stockHisDto, int consumeStockType);
	
	
	/**
	 * 查找
	 * @param reqBiz
	 * @param action
	 * @return
	 */
	List<StockMonthEntity> findByReqBiz(String reqBiz, String action);
	
	/**
	 * 删除
	 * @param id
	 */
	void delete(Long id);

    /**
     * 查询过期数据
     * @param size  获取大小
     * @return      过期数据
     */
    List<StockHisDto> findPastDueData(int size);

    /**
     * 批量删除
     * @param entities 删除数据
     * @return 删除几条
     */
    Integer deleteBatch(List<StockHisDto> entities);

}
