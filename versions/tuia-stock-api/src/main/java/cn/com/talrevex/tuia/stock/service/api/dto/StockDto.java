/*
 * Serializable snapshot of one stock record, holding its id, available stock, total stock and a
 * sold-out flag, as returned by the single and batch stock lookups.
 */
package cn.com.talrevex.tuia.stock.service.api.dto;

import java.io.Serializable;

public class StockDto implements Serializable {
    private static final long serialVersionUID = -5515661740190883927L;

    private long stockID;
    private long stock;

    /**
     * Total stock, carried next to the available amount in stock; the class sets no relation
     * between them.
     */
    private long totalStock;
    /**
     * 是否售罄
     */
    private boolean isSellOut;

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
}
