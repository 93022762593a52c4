package cn.com.talrevex.stock.service.biz.service;

import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;

/**
 * @Description: 库存领用次数
 */
public interface SaleLimitService {

    /**
     * 查询库存领用次数，累计领用次数。
     * @param relationType     库存关联类型
     * @param relationId    库存类型对应id
     * @return SalesVolume
     */
    SalesVolumeEntity findSaleCountToday(String relationType, String relationId);

    /**
     * 累加领取次数
     * @param type 类型
     * @param relationId 库存id
     * @param reqBiz 领用请求id
     * @param upperCount 领用次数上线
     * @return 是否累加成功
     */
    Boolean addSaleToday(String type, String relationId, String reqBiz, int upperCount);

    /**
     * 库存领用回滚，用于预扣库存回滚
     * @param type  redis key标记type
     * @param relationId 库存id
     * @param reqBiz 库存请求id
     * @return 是否回滚成功
     */
    Boolean rollbackSaleToday(String type, String relationId, String reqBiz);

}
