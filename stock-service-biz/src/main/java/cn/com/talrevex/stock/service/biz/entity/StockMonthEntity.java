/*
 * Extends the stock entity with the request business id and action type of one logged stock
 * action; StockMonthLogDaoImpl reads and writes it.
 */
package cn.com.talrevex.stock.service.biz.entity;

public class StockMonthEntity extends StockEntity {
	/**
	 * 用户传过来的业务流水ID
	 */
	private String reqBiz;
	/**
	 * 操作类型
	 */
	private String actionType;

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
	
}
