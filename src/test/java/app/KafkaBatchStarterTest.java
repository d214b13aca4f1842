/*
 * Tests the starter by booting a small Spring Boot application against an in-process Kafka broker.
 * Each test registers its own DynamicConsumerMethod before the context refreshes, sends records,
 * then polls until the callback or the broker shows the expected state. The tests cover topic
 * matching by prefix, the group used for commits, redelivery after a failure, startup without a
 * prefix, and shutdown. Each test uses its own prefix and group id so that records and offsets
 * from one test do not show up in another.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import cn.solvitor.config.dynamic.kafka.DynamicConsumerMethod;

/**
 * Loads the starter as an application outside its package does, against a real in-process broker.
 */
@EmbeddedKafka
class KafkaBatchStarterTest {

    @SpringBootApplication
    static class App {
    }

    /**
     * A polled condition that may throw, so checks can call broker APIs that throw checked
     * exceptions.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 120 times at 500 ms, about 60 s, then asserts once more, so a condition must
     * stay true once it is reached.
     */
    private static void await(Check check) throws Exception {
        for (int i = 0; i < 120 && !check.ok(); i++) {
            Thread.sleep(500);
        }
        assertTrue(check.ok(), "not reached within 60 s");
    }

    /**
     * Each record uses its value as its key. Closing the producer makes the sends finish before
     * the method returns.
     */
    private static void send(EmbeddedKafkaBroker broker, String topic, String... values) {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker),
                new StringSerializer(), new StringSerializer())) {
            for (String value : values) {
                producer.send(new ProducerRecord<>(topic, value, value));
            }
        }
    }

    /**
     * The extra args are appended after the shared ones, so each test adds its prefix, group and
     * other settings.
     */
    private static ConfigurableApplicationContext start(EmbeddedKafkaBroker broker, DynamicConsumerMethod method,
            String... args) {
        // enable-auto-commit stays unset, at the consumer's default, unless a test sets it.
        String[] common = { "--spring.kafka.bootstrap-servers=" + broker.getBrokersAsString(),
                "--spring.kafka.consumer.auto-offset-reset=earliest" };
        // The initializer registers the callback as the singleton "consumerMethod" before refresh,
        // so beans created during startup can already find it.
        return new SpringApplicationBuilder(App.class)
                .initializers(context -> context.getBeanFactory().registerSingleton("consumerMethod", method))
                .run(Stream.concat(Arrays.stream(common), Arrays.stream(args)).toArray(String[]::new));
    }

    @Test
    void consumesEveryPrefixedTopicUnderItsOwnName(EmbeddedKafkaBroker broker) throws Exception {
        send(broker, "p1-a", "before");
        // This topic does not start with "p1-", so its value must never reach the callback.
        send(broker, "other-p1-a", "unprefixed");
        Map<String, String> topicOfValue = new ConcurrentHashMap<>();
        try (ConfigurableApplicationContext context = start(broker,
                (records, topic) -> records.forEach(r -> topicOfValue.put(r.value(), topic)),
                "--spring.kafka.consumer.prefix=p1-", "--spring.kafka.consumer.group-id=g1")) {
            // This topic is created after startup, which checks that prefixed topics appearing
            // later are also consumed.
            broker.addTopics("p1-b");
            send(broker, "p1-b", "after");
            // The map keys on value, so two entries mean both prefixed records arrived, and an
            // unprefixed third would fail the equality below.
            await(() -> topicOfValue.size() >= 2);
            assertEquals(Map.of("before", "p1-a", "after", "p1-b"), topicOfValue);
        }
    }

    @Test
    void commitsUnderConfiguredGroupWithExtraProperties(EmbeddedKafkaBroker broker) throws Exception {
        send(broker, "p2-a", "a", "b", "c");
        List<Integer> batchSizes = new CopyOnWriteArrayList<>();
        // max.poll.records=1 should give three batches of one record. The group.id under extra
        // properties is "ignored", while commits are checked under g2.
        try (ConfigurableApplicationContext context = start(broker, (records, topic) -> batchSizes.add(records.count()),
                "--spring.kafka.consumer.prefix=p2-", "--spring.kafka.consumer.group-id=g2",
                "--spring.kafka.consumer.enable-auto-commit=false", "--spring.kafka.properties.group.id=ignored",
                "--spring.kafka.properties.max.poll.records=1");
                AdminClient admin = AdminClient.create(KafkaTestUtils.producerProps(broker))) {
            // Offsets 0 to 2 are consumed, so a committed offset of 3 means all three records were
            // committed.
            await(() -> {
                OffsetAndMetadata committed = admin.listConsumerGroupOffsets("g2").partitionsToOffsetAndMetadata()
                        .get().get(new TopicPartition("p2-a", 0));
                return committed != null && committed.offset() == 3;
            });
            assertEquals(Arrays.asList(1, 1, 1), batchSizes);
        }
    }

    @Test
    void redeliversBatchAfterProcessMessageThrows(EmbeddedKafkaBroker broker) throws Exception {
        send(broker, "p3-a", "x");
        List<String> seen = new CopyOnWriteArrayList<>();
        try (ConfigurableApplicationContext context = start(broker, (records, topic) -> {
            records.forEach(r -> seen.add(r.value()));
            // The first batch adds "x", making the size 1, and throws. The test then expects the
            // same record again, so seen becomes ["x", "x"].
            if (seen.size() == 1) {
                throw new IllegalStateException("first batch fails");
            }
        }, "--spring.kafka.consumer.prefix=p3-", "--spring.kafka.consumer.group-id=g3",
                "--spring.kafka.consumer.enable-auto-commit=false")) {
            await(() -> seen.size() >= 2);
            assertEquals(Arrays.asList("x", "x"), seen);
        }
    }

    @Test
    void failsToStartWithoutPrefix(EmbeddedKafkaBroker broker) {
        // Without a prefix, startup must fail. The message is read from the most specific cause
        // because the context wraps the original exception.
        Exception e = assertThrows(Exception.class,
                () -> start(broker, (records, topic) -> { }, "--spring.kafka.consumer.group-id=g4"));
        assertEquals("spring.kafka.consumer.prefix can not be null if use kafka-batch-starter",
                NestedExceptionUtils.getMostSpecificCause(e).getMessage());
    }

    @Test
    void closingContextClosesAdminClientAndConsumers(EmbeddedKafkaBroker broker) throws Exception {
        broker.addTopics("p5-a");
        ConfigurableApplicationContext context = start(broker, (records, topic) -> { },
                "--spring.kafka.consumer.prefix=p5-", "--spring.kafka.consumer.group-id=g5");
        // Keeps the context's own AdminClient so it can be checked after the context closes.
        AdminClient admin = context.getBean(AdminClient.class);
        try (AdminClient groups = AdminClient.create(KafkaTestUtils.producerProps(broker))) {
            // The check is true when group g5 has no members.
            Check empty = () -> groups.describeConsumerGroups(List.of("g5")).all().get().get("g5").members().isEmpty();
            // Waits until the consumer has joined g5, so the later empty check shows that members
            // left on close.
            await(() -> !empty.ok());
            context.close();
            // The closed admin client now fails its calls, so the future throws
            // ExecutionException.
            assertThrows(ExecutionException.class, () -> admin.listTopics().names().get());
            await(empty);
        }
    }
}
