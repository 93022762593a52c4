/*
 * Spring-managed java.util.logging filter; a logger it is set on drops all output, since
 * isLoggable never returns true.
 */
package cn.com.talrevex.stock.service.deploy.filter;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

import org.springframework.stereotype.Component;

@Component
public class DruidFilter implements Filter {

    // Suppresses every log record.
    @Override
    public boolean isLoggable(LogRecord record) {
        return false;
    }
}
