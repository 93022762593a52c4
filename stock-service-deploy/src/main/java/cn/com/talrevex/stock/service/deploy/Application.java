/*
 * Starts the stock service as a Spring Boot application that scans the stock service packages. It
 * turns on annotation-driven transactions and loads its job definitions from elastic-job.xml. It
 * adds two beans: a transaction manager over the context's DataSource, and a Redis client built
 * from the configured host and port.
 */
package cn.com.talrevex.stock.service.deploy;

import cn.com.talrevex.wolf.redis.RedisClient;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ImportResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import redis.clients.jedis.JedisPool;

/**
 * 库存服务启动类
 */
@SpringBootApplication(scanBasePackages = "cn.com.talrevex.stock.service")
@EnableTransactionManagement
@ImportResource("classpath:elastic-job.xml")
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * The explicit bean name lets transactional code pick this manager by qualifier.
     */
    @Bean(name = "stockTransactionManager")
    public DataSourceTransactionManager stockTransactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public RedisClient redisClient(@Value("${spring.redis.host}") String host, @Value("${spring.redis.port}") int port) {
        // JedisPool(host, port) uses the default Jedis pool settings, and RedisClient borrows and
        // returns one connection per command.
        return new RedisClient(new JedisPool(host, port));
    }
}
