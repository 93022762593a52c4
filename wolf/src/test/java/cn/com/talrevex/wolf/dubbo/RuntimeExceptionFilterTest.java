/*
 * Exports a service whose methods all throw, then calls it over a real Dubbo connection so the
 * exceptions pass through the provider-side filter. A runtime exception from a method that returns
 * DubboResult is expected to arrive as a failed result instead of a thrown error. That result
 * carries the exception's message when there is one. A Spring NestedRuntimeException is replaced
 * by a fixed message and return code.
 */
package cn.com.talrevex.wolf.dubbo;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.NestedRuntimeException;

/**
 * The filter is active on every provider through Dubbo's SPI file: a provider here, called over Dubbo.
 */
public class RuntimeExceptionFilterTest {

    public interface FailingService {
        DubboResult<String> withMessage();

        DubboResult<String> withoutMessage();

        DubboResult<String> ofTheFramework();
    }

    /**
     * Stands for an exception raised by the framework, whose own message is expected not to reach
     * the caller.
     */
    static class FrameworkException extends NestedRuntimeException {
        FrameworkException(String msg) {
            super(msg);
        }
    }

    public static class FailingServiceImpl implements FailingService {
        public DubboResult<String> withMessage() {
            throw new RuntimeException("sold out");
        }

        public DubboResult<String> withoutMessage() {
            throw new NullPointerException();
        }

        public DubboResult<String> ofTheFramework() {
            throw new FrameworkException("table tb_stock is locked");
        }
    }

    private static ServiceConfig<FailingService> service;
    private static FailingService failing;

    @BeforeClass
    public static void export() {
        service = new ServiceConfig<FailingService>();
        service.setApplication(new ApplicationConfig("filter-test"));
        // No registry is used: the caller connects straight to the provider's URL on port 20996,
        // which is kept apart from the dispatcher test's 20995.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", 20996));
        service.setInterface(FailingService.class);
        service.setRef(new FailingServiceImpl());
        service.export();

        ReferenceConfig<FailingService> reference = new ReferenceConfig<FailingService>();
        reference.setApplication(new ApplicationConfig("filter-test-caller"));
        reference.setInterface(FailingService.class);
        reference.setUrl("dubbo://127.0.0.1:20996");
        failing = reference.get();
    }

    @AfterClass
    public static void unexport() {
        service.unexport();
    }

    @Test
    public void aRuntimeExceptionOfADubboResultMethodBecomesAFailedResult() {
        DubboResult<String> result = failing.withMessage();
        assertThat(result.isSuccess()).isFalse();
        assertThat(result.getMsg()).isEqualTo("sold out");

        // A NullPointerException has no message, yet the call must still come back as a failed
        // result rather than an exception.
        assertThat(failing.withoutMessage().isSuccess()).isFalse();
    }

    @Test
    public void anExceptionOfTheFrameworkIsAnsweredAsAnInternalError() {
        DubboResult<String> result = failing.ofTheFramework();
        // The original "table is locked" text is replaced by this fixed message.
        assertThat(result.getMsg()).isEqualTo("服务器内部错误");
        assertThat(result.getReturnCode()).isEqualTo("--0102");
    }
}
