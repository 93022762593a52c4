/*
 * Enumerates stock-deduction logic kinds, each bound to a fixed int code.
 */
package cn.com.talrevex.stock.service.api.constant;

/**
 * 扣库存逻辑类型
 */
public enum ConsumeStockTypes {

    PcgItemTakeOrder(1),//组合商品抽奖
    AcgTakeOrder(2);//分配型组合商品抽奖

    private int type;

    ConsumeStockTypes(int type){
        this.type=type;
    }

    /**
     * Returns the code set by the constructor: 1 or 2.
     */
    public int getType() {
        return type;
    }
}
