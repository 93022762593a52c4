/*
 * Runtime-visible type annotation naming the executor a service should run in; the name defaults
 * to "default".
 */
package cn.com.talrevex.wolf.dubbo.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定运行该服务所需的线程池
 */

@Deprecated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RunInExecutor {
    String value() default "default";
}
