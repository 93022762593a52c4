/*
 * Registers an access-log servlet filter and loads an extra logback configuration from the
 * classpath, both only in a web application that has logback and the resource
 * /logback/access-logback.xml. The nested configuration builds the filter registration and
 * optionally feeds it settings from accesslog_filter.properties. The listener bean applies the XML
 * to the running logback context on the first context refresh only.
 */
package cn.com.talrevex.boot.ext.autoconfigure.accesslog;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import javax.servlet.DispatcherType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.embedded.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.ClassPathResource;

@Configuration
@ConditionalOnClass(LoggerContext.class)
@ConditionalOnResource(resources = "/logback/access-logback.xml")
@ConditionalOnWebApplication
public class AccessLogAutoConfiguration {

    /**
     * Shared by the nested filter configuration and the refresh listener.
     */
    private static Logger LOG = LoggerFactory.getLogger(AccessLogAutoConfiguration.class);

    @Configuration
    @ConditionalOnClass(LoggerContext.class)
    @ConditionalOnResource(resources = "/logback/access-logback.xml")
    @ConditionalOnWebApplication
    public static class AccessLogHttpFilterConfiguration {

        @Bean
        public FilterRegistrationBean acesslogHttpFilterConfigurer() {
            // The filter instance is kept so it can be configured after it has been handed to the
            // registration.
            AccessLogFilter filter = new AccessLogFilter();
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            List<String> urlPatterns = new ArrayList<String>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // The filter covers every path, for REQUEST dispatches only, so forwards, includes and
            // error dispatches do not pass through it again.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            registrationBean.setOrder(100);

            // The properties file is optional: if it is missing or cannot be read, the exception
            // is swallowed, the filter keeps its defaults and the registration is still returned.
            try (InputStream in = new ClassPathResource("/accesslog_filter.properties").getInputStream()) {
                Properties p = new Properties();
                p.load(in);
                // An empty file is treated like an absent one and does not call loadConfig.
                if (!p.isEmpty()) {
                    filter.loadConfig(p);
                    LOG.info("load accesslog_filter.properties success");
                }
            } catch (Exception e) {

            }

            return registrationBean;
        }
    }

    @Bean
    public ApplicationListener accesslogLogbackConfig() {
        return new ApplicationListener<ContextRefreshedEvent>() {

            // ContextRefreshedEvent can arrive more than once, so this flag limits configuration
            // to the first event.
            private boolean flag = true;

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {

                if (flag) {
                    try {
                        // This cast assumes SLF4J is bound to logback; if it is not, the
                        // ClassCastException is caught and logged below.
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                        JoranConfigurator  configurator = new JoranConfigurator();
                        configurator.setContext(loggerContext);
                        try (InputStream in = new ClassPathResource("/logback/access-logback.xml").getInputStream()) {
                            // doConfigure is called without resetting the context, so the
                            // access-log loggers and appenders are added to the existing logback
                            // setup.
                            configurator.doConfigure(in);
                        }
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }

                    // The flag is cleared even after a failure, so a bad XML is not retried on
                    // later refreshes.
                    flag = false;
                }

            }
        };
    }
}
