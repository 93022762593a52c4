/*
 * Installs a custom SecurityManager once, on the first ContextRefreshedEvent and only when the JVM
 * has none. The manager permits most checks through empty overrides and returns early for many
 * permission types. It defers to the default SecurityManager check for command execution, for
 * FilePermission with the action execute and for any permission named in forbiddenPermNames. It
 * also rejects checkMemberAccess calls for the process classes. The static block fills
 * forbiddenPermNames before the listener can run, adding setIO and setSecurityManager only when
 * neither the JUnit nor the TestNG Test annotation class can be loaded.
 */
package cn.com.talrevex.boot.ext.autoconfigure.security;

import java.io.FileDescriptor;
import java.io.FilePermission;
import java.io.SerializablePermission;
import java.lang.reflect.ReflectPermission;
import java.net.InetAddress;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.HashSet;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.logging.LoggingPermission;

import javax.security.auth.AuthPermission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;

@Configuration
public class SecurityManagerAutoConfiguration {
    /**
     * Declared before the static block so it is initialised when that block logs.
     */
    private static final Logger logger = LoggerFactory.getLogger(SecurityManagerAutoConfiguration.class);
    /**
     * Compared with Permission.getName in checkPermission; a listed name goes to the default
     * policy check instead of being allowed.
     */
    static Set<String> forbiddenPermNames = new HashSet<>(10);

    static {
        // queuePrintJob is always listed, so print job access goes to the default policy.
        forbiddenPermNames.add("queuePrintJob");
        // Outside tests, setIO and setSecurityManager are sent to the default policy check, which
        // governs replacing the System streams or this manager; when JUnit or TestNG classes load,
        // both stay allowed and a warning says test frameworks should not be packaged in the jar.
        if (conditionalOnMissingClass("org.junit.Test", "org.testng.annotations.Test")) {
            forbiddenPermNames.add("setIO");
            forbiddenPermNames.add("setSecurityManager");
        } else {
            logger.warn("侦测到在测试模式, SecurityManager允许权限:[setIO/setSecurityManager]," +
                    "如果使用java -jar运行时（非测试模式）看到这条日志，请确保把junit/testng/spring-test等测试框架设置为testCompile依赖模式（即打的jar包中不要包含junit/testng的jar包）");
        }
    }

    /**
     * Returns true only when none of the names can be loaded: with org.junit.Test present, the
     * loop stops at the first name and returns false. Class.forName also initialises any class it
     * finds.
     */
    private static boolean conditionalOnMissingClass(String... classNames) {
        boolean existsOne = false;
        for (String className : classNames) {
            try {
                Class.forName(className);
                existsOne = true;
                break;
            } catch (ClassNotFoundException classNotFoundException) {
                // class absent, try the next one
            }
        }
        return !existsOne;
    }

    @Bean
    public ApplicationListener _talrevexSecurityManagerConfiguar() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            // Cleared after the first event whether or not a manager was installed, so later
            // refreshes, such as those from child contexts, do nothing.
            private boolean flag = true;

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
                if (flag) {
                    // An existing SecurityManager is left in place and none is added.
                    if (System.getSecurityManager() == null) {
                        System.setSecurityManager(new SecurityManager() {
                            @Override
                            public void checkExec(String cmd) {
                                // Delegates so a command is checked as a FilePermission with the
                                // execute action, which checkPermission below sends to the default
                                // policy.
                                super.checkExec(cmd);
                            }

                            // Empty overrides from here on accept the check without consulting any
                            // policy.
                            @Override
                            public void checkCreateClassLoader() {
                            }

                            @Override
                            public void checkRead(String file) {
                            }

                            @Override
                            public void checkRead(String file, Object context) {
                            }

                            @Override
                            public void checkWrite(String file) {
                            }

                            @Override
                            public void checkDelete(String file) {
                            }

                            @Override
                            public void checkPackageAccess(String pkg) {
                            }

                            @Override
                            public void checkAccess(Thread t) {
                            }

                            @Override
                            public void checkAccess(ThreadGroup g) {
                            }

                            @Override
                            public void checkMemberAccess(Class<?> clazz, int which) {
                                String className = clazz.getName();
                                // Only these three process classes are rejected, matched by exact
                                // name; any other class passes.
                                if (className.equals("java.lang.ProcessImpl") || className.equals("java.lang.UNIXProcess") || className.equals("java.lang.ProcessBuilder")) {
                                    throw new AccessControlException("not allowed to reflect access class:" + className);
                                }
                            }

                            @Override
                            public void checkPermission(Permission perm) {
                                // These permission types return at once, so a matching name in
                                // forbiddenPermNames is never checked for them.
                                if (
                                        perm instanceof AllPermission
                                                || perm instanceof PropertyPermission
                                                || perm instanceof SerializablePermission
                                                || perm instanceof ReflectPermission
                                                || perm instanceof NetPermission
                                                || perm instanceof SQLPermission
                                                || perm instanceof SecurityPermission
                                                || perm instanceof LoggingPermission
                                                || perm instanceof AuthPermission
                                                || perm instanceof SocketPermission
                                ) {
                                    return;
                                }

                                if (perm instanceof FilePermission) {
                                    FilePermission fp = (FilePermission) perm;
                                    // The actions must equal exactly execute; a FilePermission for
                                    // read or write falls through to the name check.
                                    if (fp.getActions().equals("execute")) {
                                        // The default check consults the installed policy through
                                        // AccessController and throws AccessControlException when
                                        // access is denied.
                                        super.checkPermission(perm);
                                        return;
                                    }
                                }

                                // For example, System.setOut asks for RuntimePermission setIO,
                                // which is listed outside tests and goes to the default check;
                                // names that are not listed fall through and are allowed.
                                if (forbiddenPermNames.contains(perm.getName())) {
                                    super.checkPermission(perm);
                                    return;
                                }

                            }

                            // The context variant accepts every permission without the type or
                            // name checks above.
                            @Override
                            public void checkPermission(Permission perm, Object context) {
                            }

                            // Exit is permitted, so this manager does not block System.exit.
                            @Override
                            public void checkExit(int status) {
                            }

                            @Override
                            public void checkLink(String lib) {
                            }

                            @Override
                            public void checkRead(FileDescriptor fd) {
                            }

                            @Override
                            public void checkWrite(FileDescriptor fd) {
                            }

                            @Override
                            public void checkConnect(String host, int port) {
                            }

                            @Override
                            public void checkConnect(String host, int port, Object context) {
                            }

                            @Override
                            public void checkListen(int port) {
                            }

                            @Override
                            public void checkAccept(String host, int port) {
                            }

                            @Override
                            public void checkMulticast(InetAddress maddr) {
                            }

                            @Override
                            public void checkMulticast(InetAddress maddr, byte ttl) {
                            }

                            @Override
                            public void checkPropertiesAccess() {
                            }

                            @Override
                            public void checkPropertyAccess(String key) {
                            }

                            @Override
                            public void checkPackageDefinition(String pkg) {
                            }

                            @Override
                            public void checkSetFactory() {
                            }

                            @Override
                            public void checkSecurityAccess(String target) {
                            }
                        });
                    }
                    flag = false;
                }
            }

        };
    }
}
