/*
 * Serializable request item pairing a goods id with an initial stock amount for batch stock
 * creation; both fields are primitive longs that default to 0.
 */
package cn.com.talrevex.tuia.stock.service.api.dto;

import java.io.Serializable;

public class NewStockReqDto implements Serializable {
    private static final long serialVersionUID = -5515661740190883927L;

    /**
     * 商品id
     */
    private long gid;
    /**
     * 库存
     */
    private long stock;

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getStock() {
        return stock;
    }

    public void setStock(long stock) {
        this.stock = stock;
    }
}
