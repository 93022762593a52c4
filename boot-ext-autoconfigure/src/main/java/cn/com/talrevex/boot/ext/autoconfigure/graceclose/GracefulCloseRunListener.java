/*
 * Once startup finishes, replaces the JVM's shutdown hooks with a single ordered shutdown. Through
 * reflection on the JDK's private hook registry, it drops every hook except three known kinds. It
 * then adds one hook that destroys Dubbo protocols if Dubbo is present, closes the application
 * context and finally stops logback. All other run-listener callbacks do nothing.
 */
package cn.com.talrevex.boot.ext.autoconfigure.graceclose;

import ch.qos.logback.classic.LoggerContext;

import com.alibaba.dubbo.config.ProtocolConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 在启动过程中添加一些事件
 *
 */
public class GracefulCloseRunListener implements SpringApplicationRunListener {
    private static final Logger logger = LoggerFactory.getLogger(GracefulCloseRunListener.class);

    private SpringApplication application;

    public GracefulCloseRunListener(SpringApplication application, String[] args) {
        this.application = application;
    }

    /**
     * Empty callbacks; all the work is done in finished.
     */
    public void started() {
    }

    public void starting() {

    }

    @Override
    public void environmentPrepared(ConfigurableEnvironment environment) {
    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
    }

    @Override
    public void contextLoaded(ConfigurableApplicationContext context) {
    }

    @Override
    public void finished(ConfigurableApplicationContext context, Throwable exception) {
        // A null context means startup failed before a context existed, so there is nothing to
        // close.
        if (context == null) {
            return;
        }
        // Reflection failures are logged. An IllegalStateException, which addShutdownHook throws
        // once the JVM is already shutting down, is ignored without logging.
        try {
            Class clazz = Class.forName("java.lang.ApplicationShutdownHooks");
            Field field = clazz.getDeclaredField("hooks");
            field.setAccessible(true);
            // The registry is an IdentityHashMap from each hook thread to itself, read from a
            // static field.
            IdentityHashMap<Thread, Thread> hooks = (IdentityHashMap<Thread, Thread>) field.get(null);
            List<Thread> keys2remove = new ArrayList<Thread>();
            // Hooks from java.util.logging, org.unidal thread management and JaCoCo agents are
            // kept. Every other hook is removed, so the hook added below is the one that closes
            // the context.
            for (Map.Entry<Thread, Thread> entry : hooks.entrySet()) {
                String hookClassName = entry.getKey().getClass().getName();
                if (hookClassName.equals("java.util.logging.LogManager$Cleaner")
                        || hookClassName.equals("org.unidal.helper.Threads$Manager$1")
                        || hookClassName.startsWith("org.jacoco.agent.rt")) {
                    continue;
                }
                logger.debug("remove shotdownhook:{}", hookClassName);
                keys2remove.add(entry.getKey());
            }
            // Removal happens after the loop so the map is not changed while it is being iterated.
            for (Thread t : keys2remove) {
                hooks.remove(t);
            }
            // Dubbo is shut down first, then the context. Logback is stopped last so that the
            // earlier steps can still log.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    try {
                        // Class.forName probes for Dubbo. ClassNotFoundException means Dubbo is
                        // absent, and ExceptionInInitializerError is reported as Dubbo being
                        // unused.
                        Class.forName("com.alibaba.dubbo.config.ProtocolConfig");
                        com.alibaba.dubbo.config.ProtocolConfig.destroyAll();
                    } catch (ClassNotFoundException e) {
                        logger.info("该项目没有引入dubbo，不会执行dubbo清理");
                    } catch (ExceptionInInitializerError e) {
                        logger.info("该项目没有使用dubbo，不会执行dubbo清理");
                    } catch (Throwable e) {
                        logger.error(e.getMessage(), e);
                    }
                    try {
                        // Failures are logged rather than thrown, so logback is still stopped
                        // afterwards.
                        context.close();
                    } catch (Throwable e) {
                        logger.error(e.getMessage(), e);
                    }

                    long period = System.currentTimeMillis() - start;
                    logger.debug("执行shutdownhook成功，cost：{} ms", period);

                    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                    // Stopping the logger context stops its appenders, including the async
                    // wrappers created elsewhere, so nothing should be logged after this point.
                    loggerContext.stop();
                }

            });
        } catch (java.lang.IllegalStateException e) {
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
