/*
 * Enumerates the type codes passed when stock is deducted or returned, numbered 1 to 10 in
 * declaration order, with getType exposing the number.
 */
package cn.com.talrevex.tuia.stock.service.api.constant;

/**
 * 库存扣减返还时的type
 */
public enum ConsumeStockTypes {
    PcgItemTakeOrder(1),
    AcgTakeOrder(2),
    TalrevexTakeOrder(3),
    AppTakeOrder(4),
    ActivityOrder(5),
    QihoTakeOrder(6),
    CLCardRewardStock(7),
    HdToolStock(8),
    CardLibraryStock(9),
    ProjectXStock(10);

    ConsumeStockTypes(int type) {
        this.type = type;
    }

    private int type;

    public int getType() {
        return type;
    }
}
