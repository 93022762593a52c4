package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.wolf.dubbo.DubboResult;

/**
 * Sales are counted per day and keyed by limitType and saleType; limitType takes values from
 * SaleLimitTypes, such as PcgDirectionalDayLimit, and results arrive wrapped in DubboResult.
 */
public interface RemoteSaleLimitService {


    /**
     * 查询当天销售额
     *
     * @param limitType 标识销控的类型 参考类 SaleLimitTypes
     * @param saleType  直投、流量主、实物大卖场
     * @return
     */
    DubboResult<Long> findSaleCountToday(String limitType, String saleType);

    /**
     * 增加销售量
     *
     * @param limitType 标识销控的类型 参考类 SaleLimitTypes
     * @param saleType  直投、流量主、实物大卖场
     * @param bizId     业务id 如 advertisedId
     * @param i         数量
     * @return
     */
    DubboResult<Boolean> addSaleToday(String limitType, String saleType, String bizId, int i);

    /**
     * 减少销售量
     *
     * @param limitType 标识销控的类型 参考类 SaleLimitTypes
     * @param saleType  直投、流量主、实物大卖场
     * @param bizId     业务id 如 advertisedId
     * @return
     */
    DubboResult<Boolean> rollbackSaleToday(String limitType, String saleType, String bizId);
}
