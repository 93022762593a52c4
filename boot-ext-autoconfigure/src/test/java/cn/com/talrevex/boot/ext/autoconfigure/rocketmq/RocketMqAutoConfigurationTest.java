/*
 * Starts an in-process RocketMQ name server on port 19876, then starts the app with producer and
 * consumer enabled by properties. It checks that the auto-configured rocketMqProducer and
 * rocketMqConsumer beans carry the given group, timeout, name server address and topics. It also
 * checks that both beans are running. Listener supplies the message listener that the consumer
 * must use, which is checked by identity.
 */
package cn.com.talrevex.boot.ext.autoconfigure.rocketmq;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.talrevex.boot.ext.autoconfigure.BootExtTestApp;

import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class RocketMqAutoConfigurationTest {

    @Configuration
    static class Listener {
        /**
         * Its bean name is what the test later looks up to compare with the consumer's listener.
         */
        @Bean
        public MessageListenerConcurrently bootRocketMqMessageListener() {
            return new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    // Acknowledges every message; the test sends none.
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            };
        }
    }

    @Test
    public void enabledProducerAndConsumerAreStartedFromTheSettings() throws Exception {
        NettyServerConfig serverConfig = new NettyServerConfig();
        // A fixed port, so the name-srv-addr property below can name it.
        serverConfig.setListenPort(19876);
        NamesrvController nameServer = new NamesrvController(new NamesrvConfig(), serverConfig);
        // initialize must come before start.
        nameServer.initialize();
        nameServer.start();
        ConfigurableApplicationContext context = BootExtTestApp.run(Listener.class,
                "talrevex.rocketmq.name-srv-addr=127.0.0.1:19876",
                "talrevex.rocketmq.producer.enable=true", "talrevex.rocketmq.producer.group=stock-producer",
                "talrevex.rocketmq.producer.send-msg-timeout-millis=1234",
                "talrevex.rocketmq.consumer.enable=true", "talrevex.rocketmq.consumer.group=stock-consumer",
                "talrevex.rocketmq.consumer.topics=stock-a,stock-b");
        try {
            DefaultMQProducer producer = context.getBean("rocketMqProducer", DefaultMQProducer.class);
            assertThat(producer.getProducerGroup()).isEqualTo("stock-producer");
            assertThat(producer.getSendMsgTimeout()).isEqualTo(1234);
            assertThat(producer.getNamesrvAddr()).isEqualTo("127.0.0.1:19876");
            // RUNNING shows that the producer was started, not merely built.
            assertThat(producer.getDefaultMQProducerImpl().getServiceState()).isEqualTo(ServiceState.RUNNING);

            // Its subscription map is keyed by topic, so the comma list yields keys stock-a and
            // stock-b.
            DefaultMQPushConsumer consumer = context.getBean("rocketMqConsumer", DefaultMQPushConsumer.class);
            assertThat(consumer.getConsumerGroup()).isEqualTo("stock-consumer");
            assertThat(consumer.getDefaultMQPushConsumerImpl().getSubscriptionInner()).containsKeys("stock-a", "stock-b");
            assertThat(consumer.getMessageListener()).isSameAs(context.getBean("bootRocketMqMessageListener"));
            assertThat(consumer.getDefaultMQPushConsumerImpl().getServiceState()).isEqualTo(ServiceState.RUNNING);
        } finally {
            // The context closes first, so the clients shut down while the name server is still
            // up.
            context.close();
            nameServer.shutdown();
        }
    }
}
