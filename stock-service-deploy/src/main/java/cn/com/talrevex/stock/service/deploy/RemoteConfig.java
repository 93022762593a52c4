/*
 * Configures Dubbo for the stock service: the application name comes from spring.application.name,
 * the registry is turned off, and the dubbo protocol listens on dubbo.port. Three stock service
 * beans are exported through one shared helper, and the ID maker service is referenced by a direct
 * URL.
 */
package cn.com.talrevex.stock.service.deploy;

import cn.com.talrevex.idmaker.service.api.remoteservice.RemoteIDMakerService;
import cn.com.talrevex.stock.service.api.remoteservice.RemoteSaleLimitService;
import cn.com.talrevex.stock.service.api.remoteservice.RemoteStockBackendService;
import cn.com.talrevex.stock.service.api.remoteservice.RemoteStockService;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.spring.ReferenceBean;
import com.alibaba.dubbo.config.spring.ServiceBean;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * dubbo服务的导出与引用；不用注册中心，调用方直连
 */
@Configuration
public class RemoteConfig {

    @Bean
    public ApplicationConfig dubboApplication(@Value("${spring.application.name}") String name) {
        return new ApplicationConfig(name);
    }

    @Bean
    public RegistryConfig dubboRegistry() {
        // The N/A address means providers are not published anywhere, so callers need this host
        // and port.
        return new RegistryConfig(RegistryConfig.NO_AVAILABLE);
    }

    @Bean
    public ProtocolConfig dubboProtocol(@Value("${dubbo.port}") int port) {
        // All exported services share this one protocol and port.
        return new ProtocolConfig("dubbo", port);
    }

    @Bean
    public ServiceBean<RemoteStockService> remoteStockServiceExporter(RemoteStockService remoteStockService) {
        // The implementation is injected by Spring by its interface type.
        return export(RemoteStockService.class, remoteStockService);
    }

    @Bean
    public ServiceBean<RemoteStockBackendService> remoteStockBackendServiceExporter(RemoteStockBackendService remoteStockBackendService) {
        return export(RemoteStockBackendService.class, remoteStockBackendService);
    }

    @Bean
    public ServiceBean<RemoteSaleLimitService> remoteSaleLimitServiceExporter(RemoteSaleLimitService remoteSaleLimitService) {
        return export(RemoteSaleLimitService.class, remoteSaleLimitService);
    }

    @Bean
    public ReferenceBean<RemoteIDMakerService> remoteIDMakerService(@Value("${idmaker.url}") String url) {
        ReferenceBean<RemoteIDMakerService> reference = new ReferenceBean<RemoteIDMakerService>();
        reference.setInterface(RemoteIDMakerService.class);
        reference.setUrl(url);
        // With check disabled, startup does not fail when the ID maker is unreachable; errors show
        // up on the first call instead.
        reference.setCheck(false);
        return reference;
    }

    /**
     * Only the interface and implementation are set here; application, registry and protocol are
     * left for Dubbo to take from the single beans above.
     */
    private static <T> ServiceBean<T> export(Class<T> type, T ref) {
        ServiceBean<T> service = new ServiceBean<T>();
        service.setInterface(type);
        service.setRef(ref);
        return service;
    }
}
