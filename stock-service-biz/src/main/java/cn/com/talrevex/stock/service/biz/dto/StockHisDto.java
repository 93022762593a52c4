/*
 * Serializable carrier for one stock history record. It holds the request business id and action
 * type, the stock id and quantity, and creation and modification timestamps. The four-argument
 * constructor fills the business fields and leaves both timestamps null until their setters are
 * called.
 */
package cn.com.talrevex.stock.service.biz.dto;

import java.io.Serializable;
import java.util.Date;

public class StockHisDto implements Serializable{
	
	/**
	 * A fixed serial version keeps serialized instances readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 6270571837969158531L;
	
	
	/**
	 * 用户传过来的业务流水ID
	 */
	private String reqBiz;
	
	/**
	 * 操作类型
	 */
	private String actionType;

	
	/**
	 * 库存ID
	 */
	private long stockId;
	
	/**
	 * 库存数量
	 */
	private long stock;
	
	/**
	 * gmt_modified
	 */
	private Date gmtModified;
	
	/**
	 * gmt_create
	 */
	private Date gmtCreate;
	
	public StockHisDto() {
	}

	/**
	 * The timestamps are not set here, so a record built this way has null gmtCreate and
	 * gmtModified.
	 */
	public StockHisDto(String reqBiz, String actionType, long stockId, long stock) {
		this.reqBiz = reqBiz;
		this.actionType = actionType;
		this.stockId = stockId;
		this.stock = stock;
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
	public Date getGmtModified() {
		return gmtModified;
	}
	public void setGmtModified(Date gmtModified) {
		this.gmtModified = gmtModified;
	}
	public Date getGmtCreate() {
		return gmtCreate;
	}
	public void setGmtCreate(Date gmtCreate) {
		this.gmtCreate = gmtCreate;
	}
	
	
	
}
