/*
 * Enumerates the places where stock is consumed. Each constant carries a fixed integer code from 1
 * to 13, which getType returns.
 */
package cn.com.talrevex.stock.service.api.constant;

/**
 * 扣库存 ：有哪些地方需要扣库存
 */
public enum ConsumeStockTypes
{
    /**
     * 下单的时候,扣减大积分商品库存
     */
    PcgItemTakeOrder(1),

    /**
     * 下单的时候,扣减会员部库存
     */
    AcgTakeOrder(2),

    /**
     * 对兑吧币库存的扣减
     */
    TalrevexTakeOrder(3),

    /**
     * 下单的时候,扣减APP用户的兑换库存
     */
    AppTakeOrder(4),

    /**
     * 活动下单的时候,扣减会员部库存
     */
    ActivityOrder(5),

    /**
     * 下单的时候,扣减360游戏平台库存
     */
    QihoTakeOrder(6),


    /**
     * 活动带来的改库存变更,也是兑吧币
     */
    CLCardRewardStock(7),

    /**
     * 活动道具相关的库存变更
     */
    HdToolStock(8),

    /**
     * 寻宝的库存
     */
    CardLibraryStock(9),

    /**
     * 项目X的库存
     */
    ProjectXStock(10),

    /**
     * 兑吧直播卡券的库存,兑吧币
     */
    TalrevexLiveCardStock(11),

    /**
     * 兑吧直播商城的库存,兑吧币
     */
    TalrevexLiveMallStock(12),

    TalrevexDiscountTicketStock(13);
    /**
     * Codes are assigned explicitly instead of coming from ordinal(), so reordering the constants
     * would not change the value getType reports.
     */
    ConsumeStockTypes(int type)
    {
        this.type = type;
    }

    private int type;

    /**
     * Returns the code given at declaration; for example, QihoTakeOrder gives 6 and
     * TalrevexDiscountTicketStock gives 13.
     */
    public int getType()
    {
        return type;
    }

}
