/*
 * Adjusts logback once the Spring context is up, through ContextRefreshedEvent listeners. When
 * /logback/loginsight-logback.xml exists, it loads that file and attaches a loginsight appender to
 * the root logger. On the first refresh it also wraps every file appender in an AsyncAppender.
 * When commons-dbcp2 is present, it starts a daemon thread that logs an error whenever a
 * connection pool is nearly exhausted.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import cn.com.talrevex.boot.ext.autoconfigure.perftest.PerfTestRoutingDataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.ClassPathResource;

/**
 * @desc loginsight日志和异步日志切换
 */
@Configuration
@ConditionalOnClass(LoggerContext.class)
public class LoggerAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(LoggerAutoConfiguration.class);

    @Bean
    @ConditionalOnResource(resources = "/logback/loginsight-logback.xml")
    public ApplicationListener loginsightLoggerConfiguar() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            // Runs the configuration only on the first refresh event; the flag is cleared even if
            // configuration fails.
            private boolean flag = true;

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {

                if (flag) {
                    try {
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                        JoranConfigurator  configurator = new JoranConfigurator();
                        configurator.setContext(loggerContext);
                        try (InputStream in = new ClassPathResource("/logback/loginsight-logback.xml").getInputStream()) {
                            // The file is added to the current logback configuration without
                            // resetting it.
                            configurator.doConfigure(in);
                        }

                        // The XML must define logger "loginsight_log" with an appender named
                        // ASYNC_LOGINSIGHT_APPENDER. Attaching that appender to ROOT also sends
                        // every event that reaches the root logger to it.
                        Appender loginsightAppender = loggerContext.getLogger(
                                "loginsight_log").getAppender("ASYNC_LOGINSIGHT_APPENDER");
                        loggerContext.getLogger("ROOT").addAppender(loginsightAppender);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }

                    flag = false;
                }

            }
        };
    }

    /*
     * @desc datasource相关配置，只有当系统引入了BasicDataSource时才生效。
     */
    @Configuration
    @ConditionalOnClass({ BasicDataSource.class, LoggerContext.class})
    public static class dataSourceMonitorConfigurer {
        
        // The bean has a fixed name so the refresh listener can fetch this same monitor by name.
        @Bean(name = "_dataSourceMonitor")
        public DataSourceMonitor _dataSourceMonitor() {
            return new DataSourceMonitor();
        }

        @Bean
        public ApplicationListener dataSourceMonitor() {
            // This listener runs on every refresh; startMonitorThread makes sure only the first
            // one starts a thread.
            return new ApplicationListener<ContextRefreshedEvent>() {
                @Override
                public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
                    ApplicationContext context = applicationStartedEvent.getApplicationContext();
                    DataSourceMonitor dataSourceMonitor = context.getBean("_dataSourceMonitor",
                            DataSourceMonitor.class);
                    dataSourceMonitor.startMonitorThread(context);
                }
            };
        }

        // Implements DisposableBean so that closing the context interrupts the monitor thread.
        private static class DataSourceMonitor implements DisposableBean {
            /**
             * Guarded by the synchronized start method, so at most one thread is ever created.
             */
            private boolean initted = false;
            private Map<String, BasicDataSource> dataSourceMap;
            private Map<String, PerfTestRoutingDataSource> routingdataSourceMap;

            private Thread dataSourceMonitorThread;

            public synchronized void startMonitorThread(ApplicationContext context) {
                if (!initted) {
                    initted = true;
                    // The data sources are captured once, at the first refresh; beans added later
                    // are not monitored.
                    dataSourceMap = context.getBeansOfType(BasicDataSource.class);
                    routingdataSourceMap = context.getBeansOfType(PerfTestRoutingDataSource.class);
                    // With no pools there is no thread, and destroy then finds the field null.
                    if (dataSourceMap.isEmpty() && routingdataSourceMap.isEmpty()) {
                        return;
                    }
                    dataSourceMonitorThread = new Thread() {
                        @Override
                        public void run() {
                            // Scans every 10 seconds. Each routing data source contributes two
                            // pools, its original and its shade, keyed with "_original" and
                            // "_shade" suffixes.
                            do {
                                for (Map.Entry<String, BasicDataSource> entry : dataSourceMap.entrySet()) {
                                    scanDataSource(entry.getKey(), entry.getValue());
                                }

                                for (Map.Entry<String, PerfTestRoutingDataSource> entry : routingdataSourceMap
                                        .entrySet()) {
                                    scanDataSource(entry.getKey() + "_original", entry.getValue()
                                            .getOriginalDataSource());
                                    scanDataSource(entry.getKey() + "_shade", entry.getValue()
                                            .getShadeDataSource());
                                }

                                try {
                                    Thread.sleep(10 * 1000);
                                } catch (InterruptedException e) {
                                    // An interrupt during sleep ends the thread at once; an
                                    // interrupt during a scan is seen by the loop condition.
                                    return;
                                }
                            } while (!Thread.currentThread().isInterrupted());
                        }
                    };
                    // A daemon thread, so it never keeps the JVM alive.
                    dataSourceMonitorThread.setDaemon(true);
                    dataSourceMonitorThread.start();
                }
            }

            private void scanDataSource(String key, BasicDataSource ds) {
                // Null or closed pools, such as a routing target that is not set, are skipped.
                if (ds == null || ds.isClosed()) {
                    return;
                }
                int numIdleConnections = ds.getNumIdle();
                int numBusyConnections = ds.getNumActive();
                int numConnections = numBusyConnections + numIdleConnections;
                int max = ds.getMaxTotal();
                // Example: max 20, busy 17, idle 1 gives 18 connections; 18 >= 17 and 17 >= 15, so
                // an error is logged. With busy 10 and idle 8 the total is also 18, but 10 < 15,
                // so nothing is logged. A negative maxTotal makes the second test always true.
                if (numBusyConnections >= 3 // 至少3个连接被占用
                        && numConnections >= max - 3 // 连接数距上限不超过3个
                        // 空闲连接不超过3个
                        && numBusyConnections >= numConnections - 3) {
                    logger.error("datasource [" + key + "]'s connectionPool is too full,max:" + max
                            + ",busy:" + numBusyConnections + ",idle:" + numIdleConnections);
                }
            }

            @Override
            public synchronized void destroy() throws Exception {
                // Null when no pools were found or the first refresh never happened.
                if (dataSourceMonitorThread != null) {
                    dataSourceMonitorThread.interrupt();
                }
            }
        }
    }

    @Bean
    public ApplicationListener asyncLoggerConfiguar() {
        // Runs once, on the first refresh, and moves every file appender of every logger behind an
        // AsyncAppender.
        return new ApplicationListener<ContextRefreshedEvent>() {
            private boolean flag = true;
            // One async wrapper per file appender, so an appender shared by several loggers gets a
            // single wrapper.
            private Map<FileAppender, AsyncAppender> syncAppender2asyncAppenderCachedMap = new HashMap<FileAppender, AsyncAppender>();

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {

                if (flag) {
                    try {
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                        // Only loggers that already exist are converted; loggers created later
                        // keep their own appenders.
                        List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
                        // This loop variable shadows the class's logger field; the catch below
                        // uses the field.
                        for (ch.qos.logback.classic.Logger logger : loggers) {
                            switchLogAppend2Async(logger);
                        }
                        // The cache is dropped after the single pass, because the flag stops any
                        // further use.
                        syncAppender2asyncAppenderCachedMap = null;
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }

                    flag = false;
                }

            }

            // Appenders are collected first and swapped afterwards, so the logger's appender list
            // is not changed during iteration. The async replacements are appended at the end, so
            // appender order can change.
            private void switchLogAppend2Async(ch.qos.logback.classic.Logger log) {
                Iterator<Appender<ILoggingEvent>> iter = log.iteratorForAppenders();
                List<Appender<ILoggingEvent>> asyncAppenders2Add = new ArrayList<Appender<ILoggingEvent>>();
                List<Appender<ILoggingEvent>> appenders2Remove = new ArrayList<Appender<ILoggingEvent>>();
                while (iter.hasNext()) {
                    Appender<ILoggingEvent> appender = iter.next();
                    // Only FileAppender instances and their subclasses, such as rolling file
                    // appenders, are wrapped; all other appenders stay synchronous.
                    if (appender instanceof FileAppender) {
                        AsyncAppender asyncAppender = getCachedAsyncAppender((FileAppender) appender);
                        asyncAppenders2Add.add(asyncAppender);
                        appenders2Remove.add(appender);
                    }
                }
                for (Appender<ILoggingEvent> syncAppender : appenders2Remove) {
                    log.detachAppender(syncAppender);
                }
                for (Appender<ILoggingEvent> asyncAppender : asyncAppenders2Add) {
                    log.addAppender(asyncAppender);
                }
            }

            private AsyncAppender getCachedAsyncAppender(FileAppender fileAppender) {
                AsyncAppender asyncAppender = syncAppender2asyncAppenderCachedMap.get(fileAppender);
                if (asyncAppender == null) {
                    asyncAppender = new AsyncAppender();
                    asyncAppender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
                    /* DiscardingThreshold默认为queuesize的20%，
                     * 如果设置为0则一直不会丢失日志
                     */
                    asyncAppender.setDiscardingThreshold(0);
                    /* 队列长度 */
                    asyncAppender.setQueueSize(512); // we set it to 512
                                                     
                    /* 是否获取线程相关信息(用于输出%M/%L/%line/%method等)，AsyncAppender性能上比较敏感，正常情况下是关闭的。
                     * 但是如果配置用了%M%L之类的就必须开启
                     */
                    boolean includeCallerData = false;
                    // Caller data is turned on only when the pattern uses a location converter.
                    // For example, "%d %msg%n" leaves it off, while "%d [%M] %msg%n" turns it on.
                    Encoder encoder = fileAppender.getEncoder();
                    if (encoder != null && encoder instanceof PatternLayoutEncoderBase) {
                        PatternLayoutEncoderBase pencoder = (PatternLayoutEncoderBase) encoder;
                        String pattern = pencoder.getPattern();
                        if (pattern.contains("%L") || pattern.contains("%line") || pattern.contains("%C")
                                || pattern.contains("%class") || pattern.contains("%M")
                                || pattern.contains("%method") || pattern.contains("%F")
                                || pattern.contains("%file") || pattern.contains("%caller")) {
                            includeCallerData = true;
                        }
                    }
                    asyncAppender.setIncludeCallerData(includeCallerData);
                    /* 设置name并挂上原来的文件appender */
                    asyncAppender.setName("TalrevexBootAutoAsync_" + fileAppender.getName());
                    // The file appender stays started and is now fed only by this wrapper's worker
                    // thread.
                    asyncAppender.addAppender(fileAppender);

                    // Started after addAppender, because AsyncAppender refuses to start with no
                    // attached appender.
                    asyncAppender.start();
                    syncAppender2asyncAppenderCachedMap.put(fileAppender, asyncAppender);
                }
                return asyncAppender;
            }
        };
    }
}
