/*
 * Checks that after startup a SecurityManager is installed and refuses to launch a process, with a
 * message mentioning "execute". The manager is removed in finally so that the last exec, and later
 * tests in this JVM, can run processes again.
 */
package cn.com.talrevex.boot.ext.autoconfigure.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.fail;

import cn.com.talrevex.boot.ext.autoconfigure.BootExtTestApp;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class SecurityManagerAutoConfigurationTest {

    @Test
    public void execIsRefusedAfterRefresh() throws Exception {
        ConfigurableApplicationContext context = BootExtTestApp.run(Object.class);
        try {
            assertThat(System.getSecurityManager()).isNotNull();
            // Any command would do, because the refusal comes before a process is launched.
            Runtime.getRuntime().exec(new String[]{"true"});
            fail("exec was allowed");
        } catch (SecurityException expected) {
            assertThat(expected.getMessage()).contains("execute");
        } finally {
            // tests may take the SecurityManager away again
            System.setSecurityManager(null);
            context.close();
        }
        // With the manager removed, exec succeeds; waitFor waits for the process to exit.
        Runtime.getRuntime().exec(new String[]{"true"}).waitFor();
    }
}
