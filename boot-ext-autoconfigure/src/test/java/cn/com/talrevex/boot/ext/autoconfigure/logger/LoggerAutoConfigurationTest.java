/*
 * Checks four behaviours of the logging auto-configuration. A file appender added to a logger is
 * replaced by an async wrapper, and the root logger gains ASYNC_LOGINSIGHT_APPENDER. A pool with
 * most connections busy is reported on the console, the pool monitor thread is a daemon, and
 * ExceptionInOneLineConverter renders a stack trace on one escaped line. FileLogging and BusyPool
 * are passed to BootExtTestApp.run to set up state while the context is built.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.FileAppender;

import cn.com.talrevex.boot.ext.autoconfigure.BootExtTestApp;
import cn.com.talrevex.boot.ext.autoconfigure.logger.logback.ExceptionInOneLineConverter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class LoggerAutoConfigurationTest {

    /**
     * Captures console output during each test, which the pool report test searches.
     */
    @Rule
    public OutputCapture output = new OutputCapture();

    @Configuration
    static class FileLogging {
        @Bean
        public Object fileAppenderOnALogger() {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(context);
            // Writes only the message and a newline.
            encoder.setPattern("%msg%n");
            encoder.start();
            FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
            appender.setContext(context);
            appender.setName("TEST_FILE");
            appender.setFile("target/logger-test.log");
            appender.setEncoder(encoder);
            appender.start();
            // Attached to the logger bootext.file, not to root.
            context.getLogger("bootext.file").addAppender(appender);
            return appender;
        }
    }

    /**
     * holds 4 of the pool's 5 connections while the context refreshes
     */
    @Configuration
    static class BusyPool {
        @Bean
        public List<Connection> busyConnections(DataSource dataSource) throws Exception {
            List<Connection> connections = new ArrayList<Connection>();
            // These connections stay open; aNearlyFullPoolIsReported closes them in its finally
            // block.
            for (int i = 0; i < 4; i++) {
                connections.add(dataSource.getConnection());
            }
            return connections;
        }
    }

    @Test
    public void fileAppendersBecomeAsyncAndTheLoginsightAppenderJoinsRoot() {
        ConfigurableApplicationContext context = BootExtTestApp.run(FileLogging.class);
        try {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            Logger logger = loggerContext.getLogger("bootext.file");
            // The original appender is gone and a wrapper named "TalrevexBootAutoAsync_" plus the
            // original name takes its place.
            assertThat(logger.getAppender("TEST_FILE")).isNull();
            assertThat(logger.getAppender("TalrevexBootAutoAsync_TEST_FILE")).isNotNull();
            assertThat(loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("ASYNC_LOGINSIGHT_APPENDER")).isNotNull();
        } finally {
            context.close();
        }
    }

    @Test
    public void aNearlyFullPoolIsReported() throws Exception {
        // With max-total 5 and BusyPool holding 4, the report is expected to read max:5, busy:4.
        ConfigurableApplicationContext context = BootExtTestApp.run(BusyPool.class, "spring.datasource.dbcp2.max-total=5");
        try {
            // Polls up to 30 times at 100 ms, about 3 s, for the monitor's report.
            for (int i = 0; i < 30 && !output.toString().contains("connectionPool is too full"); i++) {
                Thread.sleep(100);
            }
            assertThat(output.toString()).contains("datasource [dataSource_original]'s connectionPool is too full,max:5,busy:4");
        } finally {
            // Held connections are returned before the context closes its pool.
            for (Object connection : context.getBean("busyConnections", List.class)) {
                ((Connection) connection).close();
            }
            context.close();
        }
    }

    @Test
    public void thePoolMonitorThreadDoesNotKeepTheJvmAlive() {
        ConfigurableApplicationContext context = BootExtTestApp.run(Object.class);
        try {
            // At least one thread whose class name contains DataSourceMonitor must exist, and
            // every one of them must be a daemon.
            assertThat(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().contains("DataSourceMonitor"))
                    .collect(Collectors.toList())).isNotEmpty().extracting("daemon").containsOnly(true);
        } finally {
            context.close();
        }
    }

    @Test
    public void exceptionInOneLineConverterPrintsTheTraceOnOneLine() {
        LoggerContext context = new LoggerContext();
        PatternLayout layout = new PatternLayout();
        layout.setContext(context);
        // Registers the converter under the word ex1L for this layout only.
        layout.getInstanceConverterMap().put("ex1L", ExceptionInOneLineConverter.class.getName());
        layout.setPattern("%msg %ex1L");
        layout.start();

        // The exception message contains quotes and has a cause, so both escaping and the cause
        // section are exercised.
        String line = layout.doLayout(new LoggingEvent("fqcn", context.getLogger("x"), Level.ERROR, "failed",
                new IllegalStateException("bad \"value\"", new RuntimeException("cause")), null));

        // Quotes come out as \" and line breaks as literal \n\t, as in "failed
        // java.lang.IllegalStateException: bad \"value\"\n\tat ...".
        assertThat(line.trim()).doesNotContain("\n").startsWith("failed java.lang.IllegalStateException: bad \\\"value\\\"")
                .contains("\\n\\tat ").contains("Caused by: java.lang.RuntimeException: cause");
    }
}
