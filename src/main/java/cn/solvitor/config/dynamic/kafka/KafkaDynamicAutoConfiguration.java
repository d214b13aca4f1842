/*
 * Watches a Kafka cluster for topics whose names start with a configured prefix and starts one
 * consumer thread per matching topic. Each thread hands every non-empty batch of records to the
 * injected DynamicConsumerMethod and then commits offsets synchronously. The AdminClient bean
 * method creates the admin client and schedules a topic scan every 10 seconds. The scan and the
 * consumer threads share consumerRunnableMap, keyed by topic, so a topic gets a new thread only
 * while it has no entry. A thread removes its own entry when its loop ends, and destroy stops the
 * scans, interrupts the threads and closes the admin client.
 */
package cn.solvitor.config.dynamic.kafka;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
@EnableConfigurationProperties(KafkaProperties.class)
public class KafkaDynamicAutoConfiguration implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(KafkaDynamicAutoConfiguration.class);

    @Resource
    private DynamicConsumerMethod consumerMethod;
    @Resource
    private KafkaProperties kafkaProperties;
    /**
     * Holds topics that have a running or starting consumer thread; the scan thread adds entries
     * and consumer threads remove their own, hence a concurrent map.
     */
    private Map<String, KafkaSingleConsumerRunnable> consumerRunnableMap = new ConcurrentHashMap<>();
    private AdminClient adminClient;
    /**
     * A single thread means two scans never run at once, so the containsKey-then-put check in the
     * scan cannot race another scan.
     */
    private ScheduledExecutorService renewConsumerTask = Executors.newSingleThreadScheduledExecutor();
    /**
     * Resolves to null through SpEL when the property is absent, which transportClient rejects.
     */
    @Value("${spring.kafka.consumer.prefix:#{null}}")
    private String consumerPrefix;

    /**
     * One thread per topic; setConsumerConfigs and setTopicName must be called before start
     * because run reads both.
     */
    class KafkaSingleConsumerRunnable extends Thread {

        private Map<String, Object> consumerConfigs;
        private String topicName;

        @Override
        public void run() {
            log.warn("KafkaSingleConsumerRunnable.register{} ", topicName);
            // The scan copies spring.kafka.properties over the explicit settings, so this puts the
            // configured group id back on top whenever it is non-empty.
            if (!StringUtils.isEmpty(kafkaProperties.getConsumer().getGroupId())) {
                consumerConfigs.put("group.id", kafkaProperties.getConsumer().getGroupId());
            }
            KafkaConsumer<String, String> consumer = null;
            try {
                consumer = new KafkaConsumer<String, String>(consumerConfigs);
                consumer.subscribe(Collections.singletonList(topicName));
                // The loop has no normal exit; it ends only through an exception, such as the
                // interrupt from destroy surfacing in poll or sleep.
                while (true) {
                    ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(5000));
                    if (!records.isEmpty()) {
                        consumerMethod.processMessage(records, topicName);
                        // Runs only after processMessage returns; an exception from it skips the
                        // commit and ends this thread.
                        consumer.commitSync();
                    } else {
                        // An empty poll has already waited up to 5 s, so an idle topic is polled
                        // roughly once every 10 s.
                        Thread.sleep(5000);
                    }
                }
            } catch (Exception e) {
                log.error("KafkaSingleConsumerRunnable.error.{}", topicName, e);
            } finally {
                if (consumer != null) {
                    // Clears an interrupt from destroy, which would stop the consumer leaving its
                    // group on close.
                    Thread.interrupted();
                    consumer.close();
                }
                // Dropping the entry lets a later scan start a fresh thread for the topic, so a
                // failed consumer is restarted within about 10 s while scans are running.
                consumerRunnableMap.remove(topicName);
            }
        }

        public KafkaSingleConsumerRunnable() {
        }

        public Map<String, Object> getConsumerConfigs() {
            return this.consumerConfigs;
        }

        public String getTopicName() {
            return this.topicName;
        }

        public void setConsumerConfigs(final Map<String, Object> consumerConfigs) {
            this.consumerConfigs = consumerConfigs;
        }

        public void setTopicName(final String topicName) {
            this.topicName = topicName;
        }

        /**
         * Equality compares the config map and topic name, not thread identity, so two distinct
         * threads for the same topic and settings are equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof KafkaSingleConsumerRunnable)) return false;
            final KafkaSingleConsumerRunnable other = (KafkaSingleConsumerRunnable) o;
            if (!other.canEqual(this)) return false;
            final Object this$consumerConfigs = this.getConsumerConfigs();
            final Object other$consumerConfigs = other.getConsumerConfigs();
            if (this$consumerConfigs == null ? other$consumerConfigs != null : !this$consumerConfigs.equals(other$consumerConfigs))
                return false;
            final Object this$topicName = this.getTopicName();
            final Object other$topicName = other.getTopicName();
            if (this$topicName == null ? other$topicName != null : !this$topicName.equals(other$topicName)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof KafkaSingleConsumerRunnable;
        }

        @Override
        public int hashCode() {
            // Combines both fields with multiplier 59, using 43 for a null field.
            final int PRIME = 59;
            int result = 1;
            final Object $consumerConfigs = this.getConsumerConfigs();
            result = result * PRIME + ($consumerConfigs == null ? 43 : $consumerConfigs.hashCode());
            final Object $topicName = this.getTopicName();
            result = result * PRIME + ($topicName == null ? 43 : $topicName.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "KafkaDynamicAutoConfiguration.KafkaSingleConsumerRunnable(consumerConfigs=" + this.getConsumerConfigs() + ", topicName=" + this.getTopicName() + ")";
        }
    }

    @Bean
    @ConditionalOnMissingBean(AdminClient.class)
    public AdminClient transportClient() throws Exception {
        // Checked before any client is created; the exception fails bean creation, and the scan's
        // startsWith would otherwise get a null prefix.
        if (null == consumerPrefix) {
            throw new InterruptedException("spring.kafka.consumer.prefix can not be null if use kafka-batch-starter");
        }
        Properties properties = new Properties();
        properties.put("bootstrap.servers", kafkaProperties.getBootstrapServers());
        properties.put("key.deserializer", kafkaProperties.getConsumer().getKeyDeserializer());
        properties.put("value.deserializer", kafkaProperties.getConsumer().getValueDeserializer());
        adminClient = AdminClient.create(properties);
        Runnable renew = new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until the broker returns the topic names; any failure is caught below
                    // so this run ends quietly and the schedule is not cancelled.
                    for (String topic : adminClient.listTopics().names().get()) {
                        // With prefix "order_", "order_eu" gets a consumer but "orders" does not.
                        if (topic.startsWith(consumerPrefix) && !consumerRunnableMap.containsKey(topic)) {
                            KafkaSingleConsumerRunnable consumerRunnable = new KafkaSingleConsumerRunnable();
                            Map<String, Object> props = new HashMap<>();
                            props.put("bootstrap.servers", kafkaProperties.getBootstrapServers());
                            props.put("group.id", kafkaProperties.getConsumer().getGroupId());
                            props.put("auto.offset.reset", kafkaProperties.getConsumer().getAutoOffsetReset());
                            props.put("enable.auto.commit", kafkaProperties.getConsumer().getEnableAutoCommit());
                            props.put("key.deserializer", kafkaProperties.getConsumer().getKeyDeserializer());
                            props.put("value.deserializer", kafkaProperties.getConsumer().getValueDeserializer());
                            // Settings left unset fall back to the consumer's own defaults.
                            props.values().removeIf(Objects::isNull);
                            // Copied after the null removal, so entries from
                            // spring.kafka.properties override the explicit settings above.
                            props.putAll(kafkaProperties.getProperties());
                            consumerRunnable.setConsumerConfigs(props);
                            consumerRunnable.setTopicName(topic);
                            // Registered before start so the next scan sees the topic even if the
                            // thread has not begun running.
                            consumerRunnableMap.put(topic, consumerRunnable);
                            consumerRunnable.start();
                        }
                    }
                } catch (Exception e) {
                    log.error("KafkaDynamicAutoConfiguration.transportClient.error", e);
                }
            }
        };
        // First scan after 5 s, then one every 10 s; on the single thread a slow scan delays the
        // next instead of overlapping it.
        renewConsumerTask.scheduleAtFixedRate(renew, 5, 10, TimeUnit.SECONDS);
        return adminClient;
    }

    @Override
    public void destroy() throws Exception {
        // Stops the topic scans, ends the consumer threads and closes the admin client used for
        // the scans when the context shuts down.
        renewConsumerTask.shutdownNow();
        // The interrupt makes a waiting poll or sleep throw, ending each loop; destroy does not
        // wait for the threads to finish closing.
        consumerRunnableMap.values().forEach(Thread::interrupt);
        // Null when transportClient was never called, for example because another AdminClient bean
        // already existed.
        if (adminClient != null) {
            adminClient.close();
        }
        log.warn("kafka.AdminClient.close。。。。");
    }
}
