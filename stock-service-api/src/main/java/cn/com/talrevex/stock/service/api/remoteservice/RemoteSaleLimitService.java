/*
 * Declares a remote contract for today's sale counts keyed by relation type and id: single and
 * batch lookups, an increment bounded by upperCount, and a rollback keyed by reqbizId.
 */
package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;
import java.util.Map;

public interface RemoteSaleLimitService {

    DubboResult<Long> findSaleCountToday(Integer relationType, String relationId);

    DubboResult<Map<String, Long>> findSaleCountTodayBatch(Integer relationType, List<String> relationIds);

    DubboResult<Boolean> addSaleToday(Integer type, String relationId, String reqbizId, int upperCount);

    DubboResult<Boolean> rollbackSaleToday(Integer type, String relationId, String reqbizId);
}
