/*
 * Renders the extended stack trace of a logged throwable on one line, writing line breaks as the
 * literal text \n\t and escaping double quotes.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger.logback;

import ch.qos.logback.classic.pattern.ExtendedThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;

import org.apache.commons.lang3.StringUtils;

public class ExceptionInOneLineConverter extends ExtendedThrowableProxyConverter {
    protected static final String SEPARATOR = "\\n\\t";

    @Override
    public String convert(ILoggingEvent event) {
        String stackTrace = super.convert(event);
        if (stackTrace != null) {
            // Line break plus tab is listed first so it wins over a bare line break at the same
            // spot, giving one \n\t rather than \n\t followed by a real tab.
            stackTrace = StringUtils.replaceEach(stackTrace, new String[]{CoreConstants.LINE_SEPARATOR + "\t", CoreConstants.LINE_SEPARATOR, "\""}, new String[]{SEPARATOR, SEPARATOR, "\\\""});
        }
        return stackTrace;
    }
}
