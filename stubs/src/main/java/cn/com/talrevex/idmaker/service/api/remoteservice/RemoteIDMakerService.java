/*
 * Stand-in: the ID maker service's API is another company service (not served by any registry).
 * Only what the stock service calls is here.
 */
package cn.com.talrevex.idmaker.service.api.remoteservice;

import cn.com.talrevex.wolf.dubbo.DubboResult;

public interface RemoteIDMakerService {

    /**
     * 按类型取下一个id，同类型的id唯一且递增
     */
    DubboResult<Long> getNextID(int type);
}
