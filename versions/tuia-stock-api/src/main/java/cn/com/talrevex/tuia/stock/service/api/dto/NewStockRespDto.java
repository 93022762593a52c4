/*
 * Serializable response item for batch stock creation, pairing a goods id with the stock id
 * created for it; it declares the same serialVersionUID as NewStockReqDto.
 */
package cn.com.talrevex.tuia.stock.service.api.dto;

import java.io.Serializable;

public class NewStockRespDto implements Serializable {
    private static final long serialVersionUID = -5515661740190883927L;

    /**
     * 商品id
     */
    private long gid;
    /**
     * 库存id
     */
    private long stockId;

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getStockId() {
        return stockId;
    }

    public void setStockId(long stockId) {
        this.stockId = stockId;
    }
}
