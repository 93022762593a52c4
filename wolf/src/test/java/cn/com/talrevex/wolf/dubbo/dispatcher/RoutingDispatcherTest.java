/*
 * Checks that a Dubbo protocol using RoutingDispatcher runs calls to a service class annotated
 * with RunInExecutor on the executor bean the annotation names. Other services stay on Dubbo's own
 * handler threads. Both services share one protocol and port, and each call returns the name of
 * the thread it ran on. The Spring context holding the dispatcher and the slowPool bean is started
 * before anything is exported.
 */
package cn.com.talrevex.wolf.dubbo.dispatcher;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

public class RoutingDispatcherTest {

    public interface ThreadNameService {
        String threadName();
    }

    @RunInExecutor("slowPool")
    public static class RoutedService implements ThreadNameService {
        public String threadName() {
            return Thread.currentThread().getName();
        }
    }

    public interface OtherService {
        String threadName();
    }

    public static class PlainService implements OtherService {
        public String threadName() {
            return Thread.currentThread().getName();
        }
    }

    static class Config {
        @Bean
        public ExecutorService slowPool() {
            // Creates two threads named with the slowPool prefix, which the test checks for.
            return Executors.newFixedThreadPool(2, new NamedThreadFactory("slowPool"));
        }
    }

    @Test
    public void callsOfAnAnnotatedServiceRunOnTheNamedExecutorBean() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RoutingDispatcher.class, Config.class);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", 20995);
        // Set before either export, since both services are exported on this protocol and share
        // its dispatcher.
        protocol.setDispatcher(RoutingDispatcher.NAME);
        ServiceConfig<ThreadNameService> routed = export(ThreadNameService.class, new RoutedService(), protocol);
        ServiceConfig<OtherService> plain = export(OtherService.class, new PlainService(), protocol);
        try {
            assertThat(refer(ThreadNameService.class).threadName()).startsWith("slowPool-");
            // The unannotated service falls back to Dubbo's default server handler threads.
            assertThat(refer(OtherService.class).threadName()).startsWith("DubboServerHandler");
        } finally {
            routed.unexport();
            plain.unexport();
            context.close();
        }
    }

    private static <T> ServiceConfig<T> export(Class<T> type, T ref, ProtocolConfig protocol) {
        ServiceConfig<T> service = new ServiceConfig<T>();
        service.setApplication(new ApplicationConfig("routing-test"));
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(type);
        service.setRef(ref);
        service.export();
        return service;
    }

    private static <T> T refer(Class<T> type) {
        ReferenceConfig<T> reference = new ReferenceConfig<T>();
        reference.setApplication(new ApplicationConfig("routing-test-caller"));
        reference.setInterface(type);
        reference.setUrl("dubbo://127.0.0.1:20995");
        return reference.get();
    }
}
