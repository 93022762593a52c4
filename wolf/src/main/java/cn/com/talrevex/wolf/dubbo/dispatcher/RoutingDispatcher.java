/*
 * A Dubbo dispatcher that wraps each channel handler in a RoutingChannelHandler and hands it every
 * ExecutorService bean from the Spring context, keyed by bean name. The context comes from
 * setApplicationContext and is kept in a static field.
 */
package cn.com.talrevex.wolf.dubbo.dispatcher;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.Dispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 根据RunInExecutor注解将dubbo服务分发到指定线程池
 */
@Component
@Deprecated
public class RoutingDispatcher implements Dispatcher, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(RoutingDispatcher.class);

    /**
     * Static, so every instance of this class sees the context once Spring has injected it into
     * any one of them.
     */
    private static ApplicationContext springContext;

    public static final String NAME = "routing";

    @Override public ChannelHandler dispatch(ChannelHandler handler, URL url) {
        Map<String, ExecutorService> map = null;
        // If dispatch runs before the context is set, the handler is given an empty executor map.
        if (springContext != null) {
            map = springContext.getBeansOfType(ExecutorService.class);
        } else {
            log.warn("springContext is null");
            map = new HashMap<String, ExecutorService>();
        }
        return new RoutingChannelHandler(handler, url, map);
    }

    @Override public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        springContext = applicationContext;
    }
}
