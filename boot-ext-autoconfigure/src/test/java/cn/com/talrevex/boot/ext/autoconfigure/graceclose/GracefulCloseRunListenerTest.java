/*
 * Checks that after startup exactly one JVM shutdown hook comes from GracefulCloseRunListener and
 * none from Spring itself. It also checks that running that hook closes the context and stops
 * logback. The test reads the JDK's private hook registry by reflection, unregisters the hook,
 * runs it directly, then restarts logback.
 */
package cn.com.talrevex.boot.ext.autoconfigure.graceclose;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.LoggerContext;

import cn.com.talrevex.boot.ext.autoconfigure.BootExtTestApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

public class GracefulCloseRunListenerTest {

    @Test
    public void afterStartOneShutdownHookClosesTheContextAndLogback() throws Exception {
        ConfigurableApplicationContext context = BootExtTestApp.run(Object.class);

        Field field = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        field.setAccessible(true);
        // The static map's keys are the registered hook threads; get(null) works because the field
        // is static.
        ArrayList<Thread> hooks = new ArrayList<Thread>(((Map<Thread, Thread>) field.get(null)).keySet());
        Thread ours = null;
        for (Thread hook : hooks) {
            assertThat(hook.getClass().getName()).doesNotStartWith("org.springframework");
            // startsWith also matches a nested class of the listener.
            if (hook.getClass().getName().startsWith(GracefulCloseRunListener.class.getName())) {
                // A second match fails here, enforcing exactly one hook.
                assertThat(ours).isNull();
                ours = hook;
            }
        }
        assertThat(ours).isNotNull();
        // Removed so it does not run a second time when the JVM exits; run() below executes it on
        // the current thread.
        Runtime.getRuntime().removeShutdownHook(ours);

        ours.run();

        assertThat(context.isActive()).isFalse();
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        assertThat(loggerContext.isStarted()).isFalse();
        // Restarted so that logging in later tests in this JVM still works.
        loggerContext.start();
    }
}
