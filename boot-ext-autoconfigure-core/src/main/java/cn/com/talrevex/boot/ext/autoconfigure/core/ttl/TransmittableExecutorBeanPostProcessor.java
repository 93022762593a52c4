/*
 * Wraps every executor bean after initialization so tasks submitted to it run with the
 * TransmittableThreadLocal values of the submitting thread, and passes other beans through
 * unchanged. Only the after-initialization hook acts, so the wrapped object is the one other beans
 * receive.
 */
package cn.com.talrevex.boot.ext.autoconfigure.core.ttl;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class TransmittableExecutorBeanPostProcessor implements BeanPostProcessor {

    private static Logger logger = LoggerFactory.getLogger(TransmittableExecutorBeanPostProcessor.class);

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Narrowest type first: a ScheduledExecutorService is also an ExecutorService and an
        // Executor, so checking those first would wrap it in a type without the schedule methods.
        if (bean instanceof ScheduledExecutorService) {
            bean = TtlExecutors.getTtlScheduledExecutorService((ScheduledExecutorService) bean);
        } else if (bean instanceof ExecutorService) {
            bean = TtlExecutors.getTtlExecutorService((ExecutorService) bean);
        } else if (bean instanceof Executor) {
            bean = TtlExecutors.getTtlExecutor((Executor) bean);
        }

        return bean;
    }
}
