/*
 * Builds a RocketMQ producer and push consumer from RocketMqProperties, each only when its client
 * class is present, no bean of the same name exists and its enable property is exactly true. The
 * producer is configured and started directly in its bean method, and Spring shuts it down on
 * close. The consumer goes through a factory bean: Spring injects the listener named
 * bootRocketMqMessageListener, then afterPropertiesSet builds, subscribes, registers and starts
 * the consumer, getObject hands it out, and destroy shuts it down. Both configurators read the
 * properties through the shared base class.
 */
package cn.com.talrevex.boot.ext.autoconfigure.rocketmq;

import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({RocketMqProperties.class})
public class RocketMqAutoConfiguration {
    // Properties arrive by field injection, so they can be used in bean methods but not in
    // constructors.
    protected static abstract class RocketMqClientConfiguration {
        @Autowired
        protected RocketMqProperties rocketMqProperties;
    }

    // A missing enable property counts as false, so each client stays off unless it is switched
    // on.
    @Configuration
    @ConditionalOnClass(DefaultMQProducer.class)
    @ConditionalOnMissingBean(name = "rocketMqProducer")
    @ConditionalOnProperty(name = "talrevex.rocketmq.producer.enable", havingValue = "true", matchIfMissing = false)
    protected static class RocketMqProducerConfigurator extends RocketMqClientConfiguration {
        @Bean(name = "rocketMqProducer", destroyMethod = "shutdown")
        public DefaultMQProducer rocketMqProducer() throws MQClientException {
            DefaultMQProducer p = new DefaultMQProducer();
            p.setProducerGroup(rocketMqProperties.getProducer().getGroup());
            p.setNamesrvAddr(rocketMqProperties.getNameSrvAddr());
            p.setSendMsgTimeout(rocketMqProperties.getProducer().getSendMsgTimeoutMillis());
            // Started before returning so injected users can send at once; a start failure throws
            // MQClientException and fails bean creation.
            p.start();
            return p;
        }
    }

    @Configuration
    @ConditionalOnClass(DefaultMQPushConsumer.class)
    @ConditionalOnMissingBean(name = "rocketMqConsumer")
    @ConditionalOnProperty(name = "talrevex.rocketmq.consumer.enable", havingValue = "true", matchIfMissing = false)
    protected static class RocketMqConsumerConfigurator extends RocketMqClientConfiguration {
        /**
         * Because this returns a FactoryBean, beans that inject rocketMqConsumer receive the
         * DefaultMQPushConsumer from getObject, not the factory.
         */
        @Bean(name = "rocketMqConsumer")
        public FactoryBean<DefaultMQPushConsumer> rocketMqConsumer() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            return new RocketMqConsumerFactoryBean(rocketMqProperties);
        }
    }

    private static class RocketMqConsumerFactoryBean implements FactoryBean<DefaultMQPushConsumer>, InitializingBean, DisposableBean {
        /**
         * Injected by name before afterPropertiesSet runs, so the listener is in place when the
         * consumer is built.
         */
        @Resource(name = "bootRocketMqMessageListener", type = MessageListener.class)
        private MessageListener rocketMqMessageListener;
        private DefaultMQPushConsumer rocketMqConsumer;
        private RocketMqProperties rocketMqProperties;

        public RocketMqConsumerFactoryBean(RocketMqProperties rocketMqProperties) {
            this.rocketMqProperties = rocketMqProperties;
        }

        @Override
        public void afterPropertiesSet() throws Exception {
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(rocketMqProperties.getConsumer().getGroup());
            consumer.setNamesrvAddr(rocketMqProperties.getNameSrvAddr());
            consumer.setMaxReconsumeTimes(rocketMqProperties.getConsumer().getMaxReconsumeTimes());
            // The thread count applies only when positive: 8 gives min 8 and max 64, while 100
            // gives min and max 100; zero or less keeps the client's defaults.
            if (rocketMqProperties.getConsumer().getConsumeThreadNums() > 0) {
                consumer.setConsumeThreadMin(rocketMqProperties.getConsumer().getConsumeThreadNums());
                consumer.setConsumeThreadMax(Math.max(rocketMqProperties.getConsumer().getConsumeThreadNums(), 64));
            }

            // Each consume call receives a single message.
            consumer.setConsumeMessageBatchMaxSize(1);
            //注册订阅主题
            String topics = rocketMqProperties.getConsumer().getTopics();
            // The comma split does no trimming: "a,b" subscribes a and b, each to all tags; a null
            // topics value throws here and fails bean creation.
            String[] topicArr = topics.split(",");
            for (String topic : topicArr) {
                consumer.subscribe(topic, "*");
            }
            //注册监听器

            if (rocketMqMessageListener instanceof MessageListenerConcurrently) {
                consumer.registerMessageListener((MessageListenerConcurrently) rocketMqMessageListener);
            } else if (rocketMqMessageListener instanceof MessageListenerOrderly) {
                consumer.registerMessageListener((MessageListenerOrderly) rocketMqMessageListener);
            }


            consumer.start();
            // Stored only after a successful start, so getObject hands out a running consumer.
            rocketMqConsumer = consumer;
        }


        @Override
        public DefaultMQPushConsumer getObject() throws Exception {
            return rocketMqConsumer;
        }

        @Override
        public Class<?> getObjectType() {
            return DefaultMQPushConsumer.class;
        }

        @Override
        public boolean isSingleton() {
            // Spring caches the one consumer, so every injection point shares it.
            return true;
        }

        @Override
        public void destroy() throws Exception {
            rocketMqConsumer.shutdown();
        }
    }

}
