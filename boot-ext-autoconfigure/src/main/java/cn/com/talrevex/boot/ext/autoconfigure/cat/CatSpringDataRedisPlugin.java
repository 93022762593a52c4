/*
 * Times Redis work done through Spring Data Redis's Jedis connections with CAT transactions. The
 * around advice catches each connection returned by JedisConnectionFactory.getConnection and wraps
 * it in a Spring AOP proxy. That proxy sends each call through JedisMethodInterceptor, which opens
 * a CAT transaction per Redis command. CatInstance.isEnable() is checked both when a connection is
 * created and on every call.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cat;

import cn.com.talrevex.catmonitor.CatInstance;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.data.redis.connection.jedis.JedisConnection;

@Aspect
public class CatSpringDataRedisPlugin {
    private static final Logger logger = LoggerFactory.getLogger(CatSpringDataRedisPlugin.class);

    /**
     * Class of the most recent proxy, kept to detect proxy classes that change from one connection
     * to the next.
     */
    private volatile Class<?> lastJedisConnectionProxyClass;

    /*
     * @desc 该方法拦截每次创建Jedis连接对象的操作，配以监控相关信息后返回。
     */
    @Around("execution(* org.springframework.data.redis.connection.jedis.JedisConnectionFactory.getConnection(..))")
    public Object springDataRedisJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        // When CAT is off, the plain connection is returned and no proxy is built.
        if (CatInstance.isEnable() && "getConnection".equals(methodName)) {
            try {
                JedisConnection connection = (JedisConnection) joinPoint.proceed();
                // No interfaces are added to the factory, so Spring builds a class-based subclass
                // proxy; this is why the result can be cast back to JedisConnection.
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(connection);
                factory.addAdvice(new JedisMethodInterceptor());
                JedisConnection newConnection = (JedisConnection) factory.getProxy();
                // A changed proxy class is only logged; the new connection is still returned.
                if (lastJedisConnectionProxyClass != null
                        && lastJedisConnectionProxyClass != newConnection.getClass()) {
                	logger.error(
                            "JedisConnectionProxyClass is not same，this is spring's bug,please upgrade spring-boot's version to 1.3.8.RELEASE or higher! {},{},{},{}",
                            this.getClass().getClassLoader(), newConnection.getClass().getClassLoader(),
                            lastJedisConnectionProxyClass, newConnection.getClass());
                }
                // Updated on every successful call, so each comparison is against the immediately
                // preceding connection.
                lastJedisConnectionProxyClass = newConnection.getClass();
                return newConnection;
            } catch (Throwable e) {
                // A successful getConnection records no transaction; only a failure in opening or
                // proxying the connection is recorded, and it is then rethrown.
                Transaction transaction = Cat.newTransaction("Cache.dataRedis", methodName);
                transaction.setStatus(e);
                transaction.complete();
                throw e;
            }
        }
        // Also reached for any method that is not getConnection.
        return joinPoint.proceed();
    }

    private static class JedisMethodInterceptor implements MethodInterceptor {
        JedisMethodInterceptor() {
        }

        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            // Object methods pass through without a transaction.
            if (methodName.equals("toString") || methodName.equals("hashCode") || methodName.equals("equals")) {
                return invocation.proceed();
            }
            // Connection-state, pipeline and close methods pass through untimed; every other
            // method name becomes a transaction of type Cache.dataRedis.
            if (methodName.equals("isPipelined") || methodName.equals("openPipeline")
                    || methodName.equals("isQueueing") || methodName.equals("isClosed")
                    || methodName.equals("getNativeConnection") || methodName.equals("close")
                    || methodName.equals("closePipeline")) {
                return invocation.proceed();
            } else {
                if (CatInstance.isEnable()) {
                    Transaction transaction = null;
                    if ("get".equals(methodName)) {
                        // A call to get is named "get:get".
                        transaction = Cat.newTransaction("Cache.dataRedis", methodName + ":" + methodName);
                    } else {
                        transaction = Cat.newTransaction("Cache.dataRedis", methodName);
                    }

                    try {
                        Object value = invocation.proceed();
                        // A get that returns null is also logged as a "get:missed" event.
                        if ("get".equals(methodName) && value == null) {
                            Cat.logEvent("Cache.dataRedis", methodName + ":missed");
                        }
                        // Status "0" marks success.
                        transaction.setStatus("0");
                        return value;
                    } catch (Throwable e) {
                        transaction.setStatus(e);
                        throw e;
                    } finally {
                        // Completed in finally, so the transaction is closed on success and on
                        // exception.
                        transaction.complete();
                    }
                } else {
                    return invocation.proceed();
                }

            }
        }
    }
}
