package cn.com.talrevex.stock.service.api.constant;

/**
 *  销控类型
 */
public class SaleLimitTypes {
    // ppc 朝向外层单天投放限制
    public final static String PcgDirectionalDayLimit = "1";
}
