/*
 * Holds an int constant that identifies a sale-limit logic type.
 */
package cn.com.talrevex.stock.service.api.constant;

public class SaleLimitTypes {

    //组合商品限购逻辑
    public static final int PcgDirectionalDayLimit = 1;
}
