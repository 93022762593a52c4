package cn.com.talrevex.stock.service.api.constant;

public enum ConsumeStockTypes {

    PcgItemTakeOrder(1),
    AcgTakeOrder(2),
    TalrevexTakeOrder(3),
    AppTakeOrder(4),
    ActivityOrder(5),
    QihoTakeOrder(6)

    ;

    private int type;

    ConsumeStockTypes(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
