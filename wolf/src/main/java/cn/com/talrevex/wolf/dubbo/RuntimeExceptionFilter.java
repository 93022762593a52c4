/*
 * Wraps each provider-side Dubbo call in a DBTimeProfile enter/release pair and, when a method
 * returning DubboResult ends in an unchecked exception that its signature does not declare, logs
 * it and replaces it with a failed DubboResult. Calls with no exception, generic-service calls,
 * checked exceptions, RpcException, declared exception classes and methods with any other return
 * type get the invoker's result back unchanged. A bare RuntimeException keeps its message.
 * Instances of the registered internal types get a fixed message plus a return code built from
 * SYSTEM_NAME. If the conversion itself fails, the error is logged and the original result is
 * returned.
 */
package cn.com.talrevex.wolf.dubbo;

import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.io.UnsafeStringWriter;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.service.GenericService;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NestedRuntimeException;

@Activate(group = "provider", order = -8999)
public class RuntimeExceptionFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(RuntimeExceptionFilter.class);

    /**
     * Shared by every filter instance and replaced only through registerSystemName. It prefixes
     * the internal-error return code, so "AB" yields "AB0102".
     */
    private static String SYSTEM_NAME = "--";

    /**
     * Exception types whose messages are hidden from callers. Matching uses isInstance, so
     * subclasses of NestedRuntimeException also count.
     */
    @SuppressWarnings("unchecked")
    private static final Set<Class<? extends RuntimeException>> serviceInternalRuntimeExceptions = new HashSet();

    static {
        // 标识为内部异常
        // spring框架抛出的异常
        serviceInternalRuntimeExceptions.add(NestedRuntimeException.class);
    }

    @Override public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        try {
            // Paired with release in the finally block, so the profile is closed on every exit,
            // including when the invoker throws.
            DBTimeProfile.enter("RuntimeExceptionFilter start");
            Result result = invoker.invoke(invocation);
            if (!result.hasException() || GenericService.class == invoker.getInterface()) {
                return result;
            }

            try {
                Throwable exception = result.getException();
                // Checked exceptions pass through. Errors and other non-Exception throwables
                // continue to conversion.
                if (!(exception instanceof RuntimeException) && (exception instanceof Exception)) {
                    return result;
                }
                if (exception instanceof RpcException) {
                    return result;
                }

                // 检查方法签名是否有定义; 如果方法上有定义方法异常类型, 放过
                try {
                    // Looks up the interface method by name and parameter types. If it cannot be
                    // found, the result is left untouched.
                    Method method = invoker.getInterface().getMethod(invocation.getMethodName(),
                                                                     invocation.getParameterTypes());
                    Class<?>[] exceptionClassses = method.getExceptionTypes();
                    for (Class<?> exceptionClass : exceptionClassses) {
                        // Only an exact class match counts, so a subclass of a declared exception
                        // does not pass here.
                        if (exception.getClass().equals(exceptionClass)) {
                            return result;
                        }
                    }
                    // Only methods declared to return DubboResult fall through to conversion. Void
                    // and every other return type keep the original exception.
                    Class<?> clazz = method.getReturnType();
                    if (clazz.equals(void.class)) {
                        return result;
                    } else if (clazz.equals(DubboResult.class)) {
                        // FAIL
                    } else {
                        return result;
                    }
                } catch (NoSuchMethodException e) {
                    return result;
                }

                // Logged before conversion, because the converted result carries only a message
                // and not the stack trace.
                logException(invocation.getArguments(), exception);

                String exceptionMsg = exception.getMessage();

                // getClass().equals rules out subclasses, so new RuntimeException("stock empty")
                // with no cause becomes failResult("stock empty"), while an IllegalStateException
                // skips this branch.
                if (exception.getCause() == null && exception.getClass().equals(RuntimeException.class)
                        && !StringUtils.isEmpty(exceptionMsg)) {
                    return new RpcResult(DubboResult.failResult(exception.getMessage()));
                }

                // 是否服务内部异常
                if (serviceInternalRuntimeExceptions.stream().anyMatch(c -> c.isInstance(exception))) {
                    // Internal exceptions get a generic message instead of their own, and the code
                    // SYSTEM_NAME + "0102", e.g. "--0102" before any registration.
                    DubboResult dubboResult = DubboResult.failResult("服务器内部错误");
                    dubboResult.setReturnCode(SYSTEM_NAME + "0102");
                    return new RpcResult(dubboResult);
                }

                // Everything else, including a RuntimeException that has a cause or an empty
                // message, forwards its message, which may be null.
                return new RpcResult(DubboResult.failResult(exception.getMessage()));
            } catch (Throwable e) {
                // Returning the untouched result means a conversion failure never hides the
                // service's own exception.
                log.error("convert exception of " + invocation.getMethodName() + " error", e);
                return result;
            }

        } catch (RuntimeException e) {
            throw e;
        } finally {
            DBTimeProfile.release();
        }
    }

    /**
     * Builds "<message> params : <arguments>" and cuts the arguments text at 300 characters. A
     * 350-character argument string prints its first 300 characters followed by " ... (50 more
     * characters).". String.valueOf turns a null message into "null".
     */
    private void logException(Object[] arguments, Throwable exception) {
        StringBuilder message = new StringBuilder(String.valueOf(exception.getMessage()));
        message.append(" params : ");
        String argumentsStr = Arrays.toString(arguments);
        int maxArgumentsStrLen = 300;
        if ((argumentsStr != null) && (argumentsStr.length() > maxArgumentsStrLen)) {
            int moreCharacters = argumentsStr.length() - maxArgumentsStrLen;
            argumentsStr = argumentsStr.substring(0, maxArgumentsStrLen);
            message.append(argumentsStr).append(" ... (").append(moreCharacters)
                    .append(" more characters).");
        } else {
            message.append(argumentsStr);
        }
        log.error(message.toString(), exception);
    }

    /**
     * Renders the shortened trace from printStackTrace into a string. The writer is closed in
     * finally even if printing throws.
     */
    private String toShortString(Throwable e) {
        UnsafeStringWriter w = new UnsafeStringWriter();
        PrintWriter p = new PrintWriter(w);
        try {
            printStackTrace(e, p, true);
            return w.toString();
        } finally {
            p.close();
        }
    }

    /**
     * Prints the throwable, its first two frames and any frame whose class name starts with
     * cn.com.talrevex. It then recurses into the cause with a "Caused by: " prefix until the cause
     * is null.
     */
    private void printStackTrace(Throwable e, PrintWriter p, boolean isTop) {
        if (e == null) {
            return;
        }
        if (isTop) {
            p.println(e);
        } else {
            p.println("Caused by: " + e);
        }

        StackTraceElement[] trace = e.getStackTrace();
        int i = 0;
        int lastPrintedLineNumber = 0;
        for (StackTraceElement traceElement : trace) {
            if (i < 2 || traceElement.getClassName().startsWith("cn.com.talrevex")) {
                // Marks a run of skipped frames. If frames 0 and 1 print and frame 5 is the next
                // match, lastPrintedLineNumber 1 is less than 4, so "\t..." is written first.
                // Adjacent printed frames get no marker.
                if (lastPrintedLineNumber < i - 1) {
                    // 输出省略行
                    p.println("\t...");
                }
                p.println("\tat " + traceElement);
                lastPrintedLineNumber = i;
            }
            i++;
        }
        printStackTrace(e.getCause(), p, false);
    }

    /**
     * Accepts only a non-empty name of exactly two characters and throws IllegalArgumentException
     * otherwise.
     */
    protected static void registerSystemName(String systemName) {
        if (StringUtils.isEmpty(systemName)) {
            throw new IllegalArgumentException("systemName must not be null");
        }
        if (systemName.length() != 2) {
            throw new IllegalArgumentException("systemName's length must be 2");
        }
        SYSTEM_NAME = systemName;
    }

    /**
     * Prints true, then false, showing that the class-equality test used in invoke rejects
     * subclasses such as NullPointerException.
     */
    public static void main(String[] args) {
        RuntimeException r = new RuntimeException();
        System.out.println(r.getClass().equals(RuntimeException.class));
        r = new NullPointerException();
        System.out.println(r.getClass().equals(RuntimeException.class));

    }

}
