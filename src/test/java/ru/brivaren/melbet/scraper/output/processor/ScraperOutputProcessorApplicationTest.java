/*
 * Runs the application in its own JVM on a free port, with a fresh Kafka Streams application id so
 * that no state is shared with earlier runs. The test then polls the live overview endpoint until
 * it answers and checks the cleanup policy of each topic. Finally it sends a page that no
 * configured domain matches and expects the process to stop with exit code 1. The child's output
 * goes to target/application-test.log so it can be read after a failure.
 */
package ru.brivaren.melbet.scraper.output.processor;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the application as its own process against an embedded broker, then sends it a page that
 * no configured domain matches.
 */
@EmbeddedKafka
class ScraperOutputProcessorApplicationTest {
    /**
     * The order of these names is matched against the expected cleanup policies below: the input
     * topic first, then the three topics the topology writes.
     */
    private static final List<String> TOPICS = List.of("scraper-output", "event-state", "event-score", "outcome-odds");

    @Test
    void startsServesTheLiveOverviewAndEndsWithExitCodeOneOnAFatalError(EmbeddedKafkaBroker broker) throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port. The socket is closed again so that the
        // child process can bind to that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The child uses the same java binary and classpath as the test. Its command-line
        // arguments override the configured server port, bootstrap servers and application id.
        Process application = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ScraperOutputProcessorApplication.class.getName(),
                "--server.port=" + port,
                "--scraper.kafka.props.bootstrapServers=" + broker.getBrokersAsString(),
                "--scraper.kafka.props.applicationId=application-test-" + UUID.randomUUID())
                .redirectErrorStream(true)
                .redirectOutput(new File("target/application-test.log"))
                .start();
        try {
            HttpRequest overview = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/events/live/overview")).build();
            HttpResponse<String> response = null;
            // Makes up to 300 tries 100 ms apart, about 30 seconds in all, stopping at the first
            // 200. A refused connection before the server listens arrives as an IOException and
            // counts as no response yet.
            for (int i = 0; i < 300 && (response == null || response.statusCode() != 200); i++) {
                Thread.sleep(100);
                try {
                    response = HttpClient.newHttpClient().send(overview, HttpResponse.BodyHandlers.ofString());
                } catch (java.io.IOException notListeningYet) {
                    response = null;
                }
            }
            // The store answers once the streams are running.
            assertThat(response).isNotNull().extracting(HttpResponse::body).isEqualTo("{}");
            // The admin client asks the broker for each topic's configuration. The input topic
            // keeps the delete policy, and the other three are compacted, so only the latest value
            // per key is retained.
            try (AdminClient adminClient = AdminClient.create(Map.of(
                    AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString()))) {
                Map<ConfigResource, Config> configs = adminClient.describeConfigs(TOPICS.stream()
                        .map(topic -> new ConfigResource(ConfigResource.Type.TOPIC, topic))
                        .collect(Collectors.toList())).all().get();
                assertThat(TOPICS).extracting(topic -> configs.get(new ConfigResource(ConfigResource.Type.TOPIC, topic))
                                .get(TopicConfig.CLEANUP_POLICY_CONFIG).value())
                        .containsExactly("delete", "compact", "compact", "compact");
            }

            // Closing the producer at the end of the try block waits for the send to complete, so
            // the record is on the broker before the test starts waiting for the child.
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker),
                    new StringSerializer(), new StringSerializer())) {
                // A PRE_CATEGORIES page from a URL outside every configured domain. The topology
                // test shows that such a page fails the stream, which should bring the whole
                // process down.
                producer.send(new ProducerRecord<>("scraper-output", "sports",
                        "{\"taskType\":\"PRE_CATEGORIES\",\"url\":\"https://unknown.org/sports\",\"content\":\"<p>\"}"));
            }
            // waitFor returns false once 60 seconds have passed, so a child that keeps running
            // fails the test here instead of blocking it.
            assertThat(application.waitFor(60, TimeUnit.SECONDS)).isTrue();
            assertThat(application.exitValue()).isEqualTo(1);
        } finally {
            // Kills the child in every case, including after a failed assertion, so it never
            // outlives the test and keeps holding the port.
            application.destroyForcibly();
        }
    }
}
