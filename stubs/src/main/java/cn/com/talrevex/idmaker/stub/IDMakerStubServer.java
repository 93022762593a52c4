/*
 * Stand-in for the ID maker service (another company service): a small program that serves
 * RemoteIDMakerService over Dubbo on 127.0.0.1, handing out unique increasing ids per type.
 * Ids start at the current time in milliseconds (13 digits), so the stock id (id + 4 digits)
 * fits a long, and a restarted stand-in does not hand out an id again.
 */
package cn.com.talrevex.idmaker.stub;

import cn.com.talrevex.idmaker.service.api.remoteservice.RemoteIDMakerService;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class IDMakerStubServer implements RemoteIDMakerService {

    public static final int DEFAULT_PORT = 20881;

    private final ConcurrentMap<Integer, AtomicLong> lastIds = new ConcurrentHashMap<Integer, AtomicLong>();

    @Override
    public DubboResult<Long> getNextID(int type) {
        AtomicLong last = lastIds.computeIfAbsent(type, t -> new AtomicLong());
        long now = System.currentTimeMillis();
        return DubboResult.successResult(last.updateAndGet(prev -> Math.max(prev + 1, now)));
    }

    /**
     * 导出服务，返回后服务即可调用
     */
    public static ServiceConfig<RemoteIDMakerService> export(int port) {
        ServiceConfig<RemoteIDMakerService> service = new ServiceConfig<RemoteIDMakerService>();
        service.setApplication(new ApplicationConfig("idmaker-stub"));
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        service.setProtocol(protocol);
        service.setInterface(RemoteIDMakerService.class);
        service.setRef(new IDMakerStubServer());
        service.export();
        return service;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        export(port);
        System.out.println("ID maker stand-in serving RemoteIDMakerService on dubbo://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
