/*
 * Holds the settings bound from keys under talrevex.rocketmq: a name server address shared by both
 * sides, plus nested Producer and Consumer settings. Relaxed binding maps keys such as
 * name-srv-addr or send-msg-timeout-millis onto these camel-case properties. Both nested objects
 * are created up front, so they are non-null unless a setter is handed null.
 */
package cn.com.talrevex.boot.ext.autoconfigure.rocketmq;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "talrevex.rocketmq")
public class RocketMqProperties {

    private String nameSrvAddr;

    private Producer producer = new Producer();

    private Consumer consumer = new Consumer();

    public String getNameSrvAddr() {
        return nameSrvAddr;
    }

    public void setNameSrvAddr(String nameSrvAddr) {
        this.nameSrvAddr = nameSrvAddr;
    }

    public Producer getProducer() {
        return producer;
    }

    public void setProducer(Producer producer) {
        this.producer = producer;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    public static class Producer {
        private String group;
        /**
         * Defaults to 3000 ms when the key is not set.
         */
        private int sendMsgTimeoutMillis = 3000;

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public int getSendMsgTimeoutMillis() {
            return sendMsgTimeoutMillis;
        }

        public void setSendMsgTimeoutMillis(int sendMsgTimeoutMillis) {
            this.sendMsgTimeoutMillis = sendMsgTimeoutMillis;
        }
    }

    public static class Consumer {
        private String group;
        /**
         * Stays -1 unless configured.
         */
        private int maxReconsumeTimes = -1;
        /**
         * Stays 0 when the key is not set.
         */
        private int consumeThreadNums;
        /**
         * One string that may list several topics; "stock-a,stock-b" yields two subscriptions in
         * the test.
         */
        private String topics;

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public int getMaxReconsumeTimes() {
            return maxReconsumeTimes;
        }

        public void setMaxReconsumeTimes(int maxReconsumeTimes) {
            this.maxReconsumeTimes = maxReconsumeTimes;
        }

        public int getConsumeThreadNums() {
            return consumeThreadNums;
        }

        public void setConsumeThreadNums(int consumeThreadNums) {
            this.consumeThreadNums = consumeThreadNums;
        }

        public String getTopics() {
            return topics;
        }

        public void setTopics(String topics) {
            this.topics = topics;
        }
    }
}
