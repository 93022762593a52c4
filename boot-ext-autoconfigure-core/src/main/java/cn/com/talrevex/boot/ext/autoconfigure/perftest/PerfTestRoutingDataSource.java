/*
 * Routes every JDBC call either to the wrapped data source or to a shadow copy on the same server
 * whose database name ends in SHADE_SUFFIX. The choice is made per thread from a Boolean held in
 * PerfTestAutoConfiguration's thread local. The constructor builds the shadow pool only when the
 * wrapped source is a BasicDataSource and registers the two pools under the keys FALSE and TRUE.
 * determineCurrentLookupKey then maps the thread's flag to one of those keys on each connection
 * request.
 */
package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 压测请求走影子库，其余走原库；影子库与原库同服务器，库名加固定后缀
 */
public class PerfTestRoutingDataSource extends AbstractRoutingDataSource {

    /**
     * 影子库库名后缀
     */
    public static final String SHADE_SUFFIX = "_perf";

    /**
     * Kept as given, whatever its type; it is also the default target when the lookup key is
     * FALSE.
     */
    private final DataSource originalDataSource;

    /**
     * Null when the original is not a BasicDataSource, and in that case no TRUE target is
     * registered.
     */
    private final BasicDataSource shadeDataSource;

    public PerfTestRoutingDataSource(DataSource originalDataSource) {
        this.originalDataSource = originalDataSource;
        this.shadeDataSource = originalDataSource instanceof BasicDataSource
                ? newShadeDataSource((BasicDataSource) originalDataSource) : null;
        // The keys are Boolean objects so they match the Boolean that determineCurrentLookupKey
        // returns.
        Map<Object, Object> targets = new HashMap<Object, Object>();
        targets.put(Boolean.FALSE, originalDataSource);
        if (shadeDataSource != null) {
            targets.put(Boolean.TRUE, shadeDataSource);
        }
        setTargetDataSources(targets);
        setDefaultTargetDataSource(originalDataSource);
        // With lenient fallback off, a TRUE key that has no shadow target throws instead of
        // quietly using the original database, so flagged traffic never reaches real data.
        setLenientFallback(false);
    }

    private static BasicDataSource newShadeDataSource(BasicDataSource original) {
        // Only the driver, credentials, maxTotal and URL are copied; every other pool setting of
        // the shadow keeps the BasicDataSource defaults.
        BasicDataSource shade = new BasicDataSource();
        shade.setDriverClassName(original.getDriverClassName());
        shade.setUsername(original.getUsername());
        shade.setPassword(original.getPassword());
        shade.setMaxTotal(original.getMaxTotal());
        // jdbc:mysql://host:port/db?params -> jdbc:mysql://host:port/db_perf?params
        shade.setUrl(original.getUrl().replaceFirst("^([^?]*/[^/?]+)", "$1" + SHADE_SUFFIX));
        return shade;
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // Boolean.TRUE.equals treats an unset (null) flag as false, so unmarked threads use the
        // original.
        return Boolean.TRUE.equals(PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.get());
    }

    public BasicDataSource getOriginalDataSource() {
        // Returns null when the wrapped source is not a BasicDataSource.
        return originalDataSource instanceof BasicDataSource ? (BasicDataSource) originalDataSource : null;
    }

    public BasicDataSource getShadeDataSource() {
        return shadeDataSource;
    }
}
