/*
 * Wraps a mocked SLF4J logger with DegradeLogger and logs the same error 1000 times in a tight
 * loop. The wrapper is expected to pass on only about MAX_PER_SECOND of those calls per second.
 */
package cn.com.talrevex.wolf.log;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.Test;
import org.slf4j.Logger;

public class DegradeLoggerTest {

    @Test
    public void aFailingDependencyDoesNotFloodTheLog() {
        Logger target = mock(Logger.class);
        when(target.isErrorEnabled()).thenReturn(true);
        Logger logger = DegradeLogger.wrap(target);

        for (int i = 0; i < 1000; i++) {
            logger.error("cache down", new RuntimeException());
        }

        // the loop may cross into the next second
        verify(target, atLeast(DegradeLogger.MAX_PER_SECOND)).error(eq("cache down"), any(RuntimeException.class));
        // The loop spans at most two one-second windows, so at most twice the limit gets through.
        verify(target, atMost(2 * DegradeLogger.MAX_PER_SECOND)).error(eq("cache down"), any(RuntimeException.class));
        // Throttling is expected not to turn off the error level that the wrapper reports to
        // callers.
        assertThat(logger.isErrorEnabled()).isTrue();
    }
}
