/*
 * Checks that Redis connections are plain objects before Cat is initialized and become AOP proxies
 * afterwards. Once proxied, each command is recorded as a child of the current Cat transaction.
 * The test opens one connection before Cat.initialize and one after, runs set and get inside an
 * outer transaction, and collects the type and name of each child.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cat;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.talrevex.boot.ext.autoconfigure.BootExtTestApp;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;

public class CatSpringDataRedisPluginTest {

    @Test
    public void jedisCommandsRunInCatTransactionsOnlyWhenCatIsEnabled() {
        ConfigurableApplicationContext context = BootExtTestApp.run(Object.class);
        try {
            RedisConnectionFactory factory = context.getBean(RedisConnectionFactory.class);
            // Taken before Cat.initialize, so no proxy is expected.
            RedisConnection plain = factory.getConnection();
            assertThat(AopUtils.isAopProxy(plain)).isFalse();
            plain.close();

            // Cat's server is not here: its client only fails to send
            Cat.initialize("127.0.0.1");
            // The outer transaction is left open so the commands' own transactions attach to it as
            // children.
            Transaction outer = Cat.newTransaction("test", "outer");
            RedisConnection connection = factory.getConnection();
            connection.set("cat-test".getBytes(), "v".getBytes());
            assertThat(connection.get("cat-test".getBytes())).isEqualTo("v".getBytes());
            connection.close();

            List<String> names = new ArrayList<String>();
            // Children are read before complete() so they are still attached to the transaction.
            for (Message child : outer.getChildren()) {
                names.add(child.getType() + " " + child.getName());
            }
            // Finished only after its children have been read.
            outer.complete();
            assertThat(AopUtils.isAopProxy(connection)).isTrue();
            assertThat(names).contains("Cache.dataRedis set", "Cache.dataRedis get:get");
        } finally {
            context.close();
        }
    }
}
