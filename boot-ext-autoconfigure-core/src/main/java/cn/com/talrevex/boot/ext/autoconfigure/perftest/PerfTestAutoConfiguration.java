/*
 * Marks requests as performance-test traffic and carries that mark into worker threads and data
 * access. A web interceptor placed first in the chain reads the _talrevexPerf parameter or cookie
 * and stores true in a shared TransmittableThreadLocal, clearing it before and after each request.
 * Executor beans are wrapped so the mark follows tasks into pool threads, and every plain
 * DataSource bean is replaced by a PerfTestRoutingDataSource around it. Each part is a separate
 * nested configuration with its own class conditions.
 */
package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.ext.autoconfigure.core.ttl.TransmittableExecutorBeanPostProcessor;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Configuration
@ConditionalOnClass(TransmittableThreadLocal.class)
public class PerfTestAutoConfiguration {

    //当前请求是否为压测请求的标记
    public static class TransmittableThreadLocalHolder {
        /**
         * Holds true for flagged requests and is otherwise unset, never false, so null means the
         * request is not a test.
         */
        protected final static TransmittableThreadLocal<Boolean> threadLocal2PressureTest = new TransmittableThreadLocal<Boolean>();
    }

    @Configuration
    @ConditionalOnClass(TransmittableThreadLocal.class)
    @ConditionalOnWebApplication
    public static class WebConfiguration extends WebMvcConfigurerAdapter {
        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            //add in the first
            try {
                // The registry's public method appends, so the private registrations list is
                // reached by reflection to put this interceptor at index 0; any failure, such as
                // the field being absent, becomes a RuntimeException that stops startup.
                Field field = registry.getClass().getDeclaredField("registrations");
                field.setAccessible(true);
                List<InterceptorRegistration> registrations = (List<InterceptorRegistration>) field.get(registry);
                // The marker subclass lets a repeated call on a registry that already holds this
                // interceptor return without adding a second one.
                for (InterceptorRegistration r : registrations) {
                    if (r instanceof InternalInterceptorRegistration) {
                        return; //already added
                    }
                }

                InternalInterceptorRegistration registration = new InternalInterceptorRegistration(pressureTestInterceptor());
                registration.addPathPatterns("/**");

                // Either branch leaves the registration first in the list.
                if (registrations.isEmpty()) {
                    registrations.add(registration);
                } else {
                    registrations.add(0, registration);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Adds no behaviour; it exists only as a type for the instanceof check above.
         */
        private class InternalInterceptorRegistration extends InterceptorRegistration {
            public InternalInterceptorRegistration(HandlerInterceptor interceptor) {
                super(interceptor);
            }
        }

        private HandlerInterceptor pressureTestInterceptor() {
            return new HandlerInterceptorAdapter() {
                @Override
                public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
                    // Clears a value left on this reused request thread so an earlier request's
                    // flag cannot carry over.
                    TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
                    boolean isTestMode = false;

                    String testInParameter = request.getParameter("_talrevexPerf");
                    // Matches are exact and case-sensitive, so "TRUE" or "yes" do not count. A
                    // parameter with another value still falls through to the cookies, e.g.
                    // ?_talrevexPerf=0 with cookie _talrevexPerf=1 yields test mode.
                    if (testInParameter != null && ("1".equals(testInParameter) || "true".equals(testInParameter))) {
                        isTestMode = true;
                    } else {
                        Cookie[] cookies = request.getCookies();
                        if (cookies != null) {
                            for (Cookie cookie : cookies) {
                                if ("_talrevexPerf".equals(cookie.getName()) && ("1".equals(cookie.getValue()) || "true".equals(cookie.getValue()))) {
                                    isTestMode = true;
                                }
                            }
                        }
                    }

                    if (isTestMode) {
                        TransmittableThreadLocalHolder.threadLocal2PressureTest.set(true);
                    }

                    // Always returns true, so the flag check never blocks a request.
                    return true;
                }

                @Override
                public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
                    // Clears the mark once the request finishes so the pooled thread starts clean.
                    TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass(TransmittableThreadLocal.class)
    public static class TransmittableThreadLocalConfigurer {
        @Bean
        public BeanPostProcessor perfTestExecutorServiceBeanPostProcessor() {
            // Reuses the executor wrapper so tasks submitted while handling a flagged request see
            // the mark on pool threads.
            return new TransmittableExecutorBeanPostProcessor();
        }
    }

    @Configuration
    @ConditionalOnClass({AbstractRoutingDataSource.class, TransmittableThreadLocal.class})
    public static class DataSourceConfigurer {
        @Bean
        public BeanPostProcessor perfTestDataSourcePostProcessor() {
            return new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                    // Beans already of type PerfTestRoutingDataSource are returned as is, so each
                    // data source is wrapped at most once.
                    if (bean instanceof DataSource && !(bean instanceof PerfTestRoutingDataSource)) {
                        PerfTestRoutingDataSource ts = new PerfTestRoutingDataSource((DataSource) bean);
                        // The wrapper is created here rather than by the container, so its
                        // initialization callback is called by hand before it replaces the bean.
                        ts.afterPropertiesSet();
                        bean = ts;
                    }

                    return bean;
                }
            };
        }
    }
}
