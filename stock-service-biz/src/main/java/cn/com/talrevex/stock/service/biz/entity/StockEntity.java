/*
 * Plain bean for a stock record: row id, stock id, available and total counts, and creation and
 * modification times. All numeric fields are Long wrappers, so a field that is never set stays
 * null rather than 0. The class enforces no rule linking stock to totalStock.
 */
package cn.com.talrevex.stock.service.biz.entity;

import java.util.Date;

public class StockEntity {

	private Long id;

	/**
	 * 库存ID
	 */
	private Long stockId;

	/**
	 * 可用库存
	 */
	private Long stock;

	/**
	 * 库存总数
	 */
	private Long totalStock;

	private Date gmtCreate;

	private Date gmtModified;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getStockId() {
		return stockId;
	}

	public void setStockId(Long stockId) {
		this.stockId = stockId;
	}

	public Long getStock() {
		return stock;
	}

	public void setStock(Long stock) {
		this.stock = stock;
	}

	public Long getTotalStock() {
		return totalStock;
	}

	public void setTotalStock(Long totalStock) {
		this.totalStock = totalStock;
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
