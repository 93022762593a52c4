/*
 * Plain bean for one migrated stock change record: request source, action type, stock id, stock
 * amount and two timestamps.
 */
package cn.com.talrevex.stock.service.biz.entity;

import java.util.Date;

/**
 * 已迁移的历史库存变更记录，属性与StockHisDto一致以便拷贝
 */
public class StockHistoryEntity {

	private String reqBiz;

	private String actionType;

	/**
	 * Unlike StockEntity, stockId and stock are primitive longs, so an unset value reads as 0
	 * rather than null.
	 */
	private long stockId;

	private long stock;

	private Date gmtCreate;

	private Date gmtModified;

	public String getReqBiz() {
		return reqBiz;
	}

	public void setReqBiz(String reqBiz) {
		this.reqBiz = reqBiz;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public long getStockId() {
		return stockId;
	}

	public void setStockId(long stockId) {
		this.stockId = stockId;
	}

	public long getStock() {
		return stock;
	}

	public void setStock(long stock) {
		this.stock = stock;
	}

	public Date getGmtCreate() {
		return gmtCreate;
	}

	public void setGmtCreate(Date gmtCreate) {
		this.gmtCreate = gmtCreate;
	}

	public Date getGmtModified() {
		return gmtModified;
	}

	public void setGmtModified(Date gmtModified) {
		this.gmtModified = gmtModified;
	}
}
