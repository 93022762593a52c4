package cn.com.talrevex.stock.service.api.constant;

/**
 * 库存预占业务类型
 *
 */
public enum ConsumeStockTypes {
	// 1.pcgItem底层流程
	PcgItemTakeOrder(1),
	// 2.AcgItem底层流程
	AcgTakeOrder(2),
	// 3.兑吧下单
	TalrevexTakeOrder(3),
	// 4.APP下单
	AppTakeOrder(4),
	// 5.活动项目
	ActivityOrder(5),
	// 6.奇虎下单预占库存
	QihoTakeOrder(6),
	// 7.CL卡奖励预占库存
	CLCardRewardStock(7),
	// 8.通用营销工具
	HdToolStock(8),
	// 9.集卡项目
	CardLibraryStock(9),
	// 10.ProjectX项目
	ProjectXStock(10);

	/**
	 * Fixed code from 1 to 10, one above ordinal(); reordering constants leaves each code
	 * unchanged.
	 */
	private int type;

	private ConsumeStockTypes(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
