import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * A local Kafka broker for running the service: Kafka's own broker, with its ZooKeeper, through
 * spring-kafka-test's EmbeddedKafkaBroker, listening on localhost:9092 until the process is stopped.
 */
public class LocalBroker {
    public static void main(String[] args) throws InterruptedException {
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1).kafkaPorts(9092);
        broker.afterPropertiesSet();
        System.out.println("Kafka broker listening on " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
