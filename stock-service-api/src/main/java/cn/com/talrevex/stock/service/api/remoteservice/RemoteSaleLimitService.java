package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;
import java.util.Map;

public interface RemoteSaleLimitService {

    DubboResult<Long> findSaleCountToday(Integer activityId, String consumerId);

    DubboResult<Map<String, Long>> findSaleCountTodayBatch(Integer activityId, List<String> consumerIds);

    DubboResult<Boolean> addSaleToday(Integer activityId, String consumerId, String orderNo, int num);

    DubboResult<Boolean> rollbackSaleToday(Integer activityId, String consumerId, String orderNo);
}
