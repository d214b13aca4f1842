/*
 * Starts a Spring Boot application whose one extra bean is a DynamicConsumerMethod that logs the
 * topic name, key and value of each record in every batch it receives.
 */
package demo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import cn.solvitor.config.dynamic.kafka.DynamicConsumerMethod;

@SpringBootApplication
public class ExampleApplication {
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public DynamicConsumerMethod printingConsumerMethod() {
        // The lambda gets a batch of records and the topic they came from, and it logs each record
        // on its own line.
        return (records, topicName) -> records.forEach(
                record -> log.info("topic={} key={} value={}", topicName, record.key(), record.value()));
    }
}
