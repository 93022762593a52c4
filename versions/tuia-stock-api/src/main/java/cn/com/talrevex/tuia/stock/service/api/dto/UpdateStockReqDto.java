/*
 * Serializable request item naming an existing stock id and an amount, used by the batch increase
 * and decrease calls, which require stockId to be set.
 */
package cn.com.talrevex.tuia.stock.service.api.dto;

import java.io.Serializable;

public class UpdateStockReqDto implements Serializable {
    private static final long serialVersionUID = -5471088781578137296L;

    private long stockId;
    private long stock;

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
}
