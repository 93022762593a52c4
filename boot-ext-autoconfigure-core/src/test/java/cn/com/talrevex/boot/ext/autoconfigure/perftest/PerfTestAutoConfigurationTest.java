/*
 * Runs a web app with auto-configuration over a local MySQL database. It checks that requests
 * marked with the _talrevexPerf parameter or cookie are served from the database with the _perf
 * suffix, while unmarked requests or those with value 0 use the original. The controller reports
 * the current database name, either directly or from a task on the ExecutorService bean. The
 * second test therefore also shows that the mark travels into a pool thread once the executor is
 * TTL-wrapped. MockMvc drives every request in-process.
 */
package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = PerfTestAutoConfigurationTest.App.class)
@AutoConfigureMockMvc
public class PerfTestAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    @RestController
    static class App {
        @Autowired
        private JdbcTemplate jdbc;
        @Autowired
        private ExecutorService pool;

        @Bean
        public DataSource dataSource() {
            BasicDataSource ds = new BasicDataSource();
            ds.setDriverClassName("com.mysql.jdbc.Driver");
            // createDatabaseIfNotExist is carried into the derived shadow URL, so perf_test_perf
            // is created on first use as well.
            ds.setUrl("jdbc:mysql://127.0.0.1:3306/perf_test?createDatabaseIfNotExist=true&useSSL=false");
            ds.setUsername("root");
            return ds;
        }

        @Bean
        public ExecutorService pool() {
            // There is a single worker, so both pooled calls run on the same thread; a mark that
            // stuck to the thread instead of the task would make the later unmarked call read
            // perf_test_perf.
            return Executors.newSingleThreadExecutor();
        }

        @RequestMapping("/db")
        public String db() {
            // select database() returns the connection's current database, so the body shows which
            // target the router picked.
            return jdbc.queryForObject("select database()", String.class);
        }

        @RequestMapping("/pooled-db")
        public String pooledDb() throws Exception {
            // get() blocks until the task has run on the pool thread and returns its result.
            return pool.submit(new Callable<String>() {
                @Override
                public String call() {
                    return db();
                }
            }).get();
        }
    }

    @Autowired
    private MockMvc mvc;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private ExecutorService pool;

    @Test
    public void markedRequestsUseTheShadeDatabaseOthersTheOriginal() throws Exception {
        // The BasicDataSource from App has been wrapped by the router.
        assertThat(dataSource).isInstanceOf(PerfTestRoutingDataSource.class);
        assertThat(body(get("/db"))).isEqualTo("perf_test");
        // Both "1" and "true" mark a request, whether as a parameter or a cookie, while "0" below
        // leaves it unmarked.
        assertThat(body(get("/db").param("_talrevexPerf", "1"))).isEqualTo("perf_test_perf");
        assertThat(body(get("/db").cookie(new Cookie("_talrevexPerf", "true")))).isEqualTo("perf_test_perf");
        assertThat(body(get("/db").param("_talrevexPerf", "0"))).isEqualTo("perf_test");
    }

    @Test
    public void theMarkFollowsTheRequestIntoTtlWrappedExecutorBeans() throws Exception {
        assertThat(TtlExecutors.isTtlWrapper(pool)).isTrue();
        assertThat(body(get("/pooled-db").param("_talrevexPerf", "1"))).isEqualTo("perf_test_perf");
        // Runs right after a marked request on the same worker, so this proves the mark does not
        // linger on the thread.
        assertThat(body(get("/pooled-db"))).isEqualTo("perf_test");
    }

    private String body(RequestBuilder request) throws Exception {
        // Returns the response body, which here is the database name.
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }
}
