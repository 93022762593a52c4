/*
 * Starts a non-web Spring Boot context from this auto-configured class plus the config class
 * passed in. The context points at a local MySQL test database and uses a BasicDataSource pool.
 * Properties passed by callers are added after the fixed ones, as in the pool-size test.
 */
package cn.com.talrevex.boot.ext.autoconfigure;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * A program that picks up the boot-ext autoconfigurations through spring.factories, on a test database.
 */
@Configuration
@EnableAutoConfiguration
public class BootExtTestApp {

    public static final String DATABASE = "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/bootext_test?createDatabaseIfNotExist=true&useSSL=false";

    public static ConfigurableApplicationContext run(Class<?> config, String... properties) {
        return new SpringApplicationBuilder(BootExtTestApp.class, config).web(false)
                .properties(DATABASE, "spring.datasource.username=root", "spring.datasource.type=org.apache.commons.dbcp2.BasicDataSource")
                .properties(properties).run();
    }
}
