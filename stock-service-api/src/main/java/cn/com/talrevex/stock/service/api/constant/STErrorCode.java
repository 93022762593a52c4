/*
 * Enumerates the stock center's error codes, each pairing a code string identical to its constant
 * name with a Chinese description; callers read them through the getters or as a one-entry JSON
 * object.
 */
package cn.com.talrevex.stock.service.api.constant;

/**
 * 库存中心异常码
 */
public enum STErrorCode {
    //外部异常
    SS_0101001("SS_0101001", "库存中心-前台服务－外部错误-参数为空"),
    //内部异常
    SS_0102001("SS_0102001", "库存中心-前台服务－内部错误"),
    SS_0102002("SS_0102002", "库存中心-前台服务－内部错误--查询库存错误"),
    SS_0102003("SS_0102003", "库存中心-前台服务－内部错误--新增库存错误"),
    SS_0102004("SS_0102004", "库存中心-前台服务－内部错误--减库存错误"),
    //依赖异常
    SS_0103001("SS_0103001", "库存中心-前台服务－依赖错误－发号器错误"),
    SS_0103002("SS_0103002", "库存中心-前台服务－依赖错误－redis错误"),


    //外部异常
    SS_0201001("SS_0201001", "库存中心-后台服务－外部错误-参数为空"),
    //内部异常
    SS_0202001("SS_0202001", "库存中心-后台服务－内部错误-参数为空"),
    //依赖异常
    SS_0203001("SS_0203001", "库存中心-后台服务－业务异常-数据库异常"),



    /**
     * The SS_04 entries describe stock-update outcomes: update failure, insufficient stock,
     * duplicate deduction and invalid parameters.
     */
    SS_0400000("SS_0400000", "更新库存失败"),
    SS_0400001("SS_0400001", "库存不足"),
    SS_0400002("SS_0400002", "重复扣库存"),
    SS_0400003("SS_0400003", "参数无效"),
    ;
    private String code;
    private String desc;

    STErrorCode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Concatenates code and description into a single-key JSON object, so SS_0400001 gives
     * {"SS_0400001":"库存不足"}; the description is inserted as-is.
     */
    public String getJson() {
        return "{\"" + code + "\":\"" + desc + "\"}";
    }

}
