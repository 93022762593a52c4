/*
 * Servlet filter that writes one line per request to the logger named AccessLog after the rest of
 * the chain has run. Each line holds the client address, method, URI, response status and elapsed
 * milliseconds. loadConfig fills the list of URI prefixes to skip from a Properties object, and
 * doFilter checks each URI against that list. init and destroy do nothing, so the list is only
 * ever set through loadConfig.
 */
package cn.com.talrevex.boot.ext.autoconfigure.accesslog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每个http请求打一行访问日志，输出到logback/access-logback.xml中配置的AccessLog logger
 */
public class AccessLogFilter implements Filter {

    private static final Logger ACCESS_LOG = LoggerFactory.getLogger("AccessLog");

    /**
     * 不记录的uri前缀，逗号分隔
     */
    public static final String EXCLUDE_PREFIXES = "excludePrefixes";

    /**
     * Empty until loadConfig runs, and while empty every request is logged.
     */
    private final List<String> excludePrefixes = new ArrayList<String>();

    public void loadConfig(Properties properties) {
        // Cleared first so that a reload replaces the prefixes instead of appending to them.
        excludePrefixes.clear();
        // A missing key gives "", which splits into one empty entry that is skipped; " /health,
        // ,/static" yields ["/health", "/static"].
        for (String prefix : properties.getProperty(EXCLUDE_PREFIXES, "").split(",")) {
            if (!prefix.trim().isEmpty()) {
                excludePrefixes.add(prefix.trim());
            }
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        long start = System.currentTimeMillis();
        // The line is written in finally, so a request whose chain throws is still logged, with
        // whatever status the response holds at that point.
        try {
            chain.doFilter(request, response);
        } finally {
            // Assumes an HTTP request; any other request type fails this cast.
            HttpServletRequest req = (HttpServletRequest) request;
            if (!isExcluded(req.getRequestURI())) {
                ACCESS_LOG.info("{} {} {} {} {}ms", req.getRemoteAddr(), req.getMethod(), req.getRequestURI(),
                        ((HttpServletResponse) response).getStatus(), System.currentTimeMillis() - start);
            }
        }
    }

    private boolean isExcluded(String uri) {
        for (String prefix : excludePrefixes) {
            // Plain string prefix match: "/skipped" also excludes "/skippedfoo".
            if (uri.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
    }
}
