// Stand-in for a Kafka server: starts a real single-node Kafka broker (with ZooKeeper) in-process
// on localhost:9092 through spring-kafka-test's EmbeddedKafkaBroker, and runs until stopped.
import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaBroker {
    public static void main(String[] args) throws Exception {
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1).kafkaPorts(9092);
        broker.afterPropertiesSet();
        System.out.println("Kafka broker running at " + broker.getBrokersAsString() + ", Ctrl+C stops it");
        Thread.currentThread().join();
    }
}
