/*
 * Starts the full app on a random port with a catch-all controller. It checks that the AccessLog
 * file gets a line for a normal request but none for a request under an excluded prefix. The file
 * is polled because the line may be written after the response arrives.
 */
package cn.com.talrevex.boot.ext.autoconfigure.accesslog;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.talrevex.boot.ext.autoconfigure.BootExtTestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * test resources: /logback/access-logback.xml (AccessLog -> target/access-test.log), accesslog_filter.properties
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = {BootExtTestApp.class, AccessLogAutoConfigurationTest.Web.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {BootExtTestApp.DATABASE, "spring.datasource.username=root"})
public class AccessLogAutoConfigurationTest {

    @RestController
    static class Web {
        @RequestMapping("/**")
        public String any() {
            return "ok";
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    public void eachRequestLeavesOneAccessLogLineButExcludedPrefixes() throws Exception {
        // nanoTime makes the path unique, so lines left in the same file by earlier runs cannot
        // satisfy the check.
        String path = "/hello-" + System.nanoTime();
        rest.getForObject(path, String.class);
        rest.getForObject("/skipped" + path, String.class);

        String log = "";
        // At most 20 polls of 100 ms, about 2 s, stopping as soon as the path shows up.
        for (int i = 0; i < 20 && !log.contains(path); i++) {
            Thread.sleep(100);
            log = new String(Files.readAllBytes(new File("target/access-test.log").toPath()), StandardCharsets.UTF_8);
        }
        // "GET path 200" follows the filter's order of method, URI and status; the negative check
        // expects "/skipped" to be among the excluded prefixes.
        assertThat(log).contains("GET " + path + " 200").doesNotContain("/skipped" + path);
    }
}
