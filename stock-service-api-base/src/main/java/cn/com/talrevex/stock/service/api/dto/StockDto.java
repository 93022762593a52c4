/*
 * Serializable holder for one stock record: id, current stock, total stock and a sell-out flag,
 * each read and written through plain getters and setters with no validation.
 */
package cn.com.talrevex.stock.service.api.dto;

import java.io.Serializable;

public class StockDto implements Serializable {

	private static final long serialVersionUID = -5515661740190883927L;
	private long stockID;
	private long stock;
	/**
	 * 库存总数，只是库存统计更新过来的库存，只有秒杀才真实
	 */
	private long totalStock;
	public long getStockID() {
		return stockID;
	}
	public void setStockID(long stockID) {
		this.stockID = stockID;
	}
	public long getStock() {
		return stock;
	}
	public void setStock(long stock) {
		this.stock = stock;
	}
	public boolean isSellOut() {
		return isSellOut;
	}
	public void setIsSellOut(boolean isSellOut) {
		this.isSellOut = isSellOut;
	}
	public long getTotalStock() {
		return totalStock;
	}
	public void setTotalStock(long totalStock) {
		this.totalStock = totalStock;
	}
	/**
	 * Set only through setIsSellOut; changing stock or totalStock never updates it.
	 */
	private boolean isSellOut;

}
