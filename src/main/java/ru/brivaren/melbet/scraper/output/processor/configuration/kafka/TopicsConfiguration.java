/*
 * Declares the Kafka topics this processor uses and the admin client that creates them. At
 * startup, init registers one NewTopic singleton per binding, named after its topic. KafkaAdmin
 * picks these up from the context and creates any topic missing on the broker. The input topic
 * keeps the default cleanup policy while the three state topics are compacted, and none of this is
 * active under the test profile.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.kafka;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.config.TopicConfig;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.core.KafkaAdmin;

import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;

@Configuration
@Profile("!test")
@RequiredArgsConstructor
public class TopicsConfiguration {
    private final ConfigurableBeanFactory configurableBeanFactory;
    private final ScraperKafkaProperties scraperKafkaProperties;

    @PostConstruct
    public void init(){
        // This runs while the context is still creating beans, so the NewTopic beans exist before
        // KafkaAdmin collects them once all singletons are instantiated. Two bindings with the
        // same topic name fail here, because registerSingleton rejects a bean name that is already
        // bound.
        ScraperKafkaProperties.Bindings bindings = scraperKafkaProperties.getBindings();
        registerNewTopicBean(bindings.getInputTopic());
        registerNewCompactedTopicBean(bindings.getEventStateTopic());
        registerNewCompactedTopicBean(bindings.getEventScoreTopic());
        registerNewCompactedTopicBean(bindings.getOutcomeOddsTopic());
    }

    @Bean
    public KafkaAdmin admin() {
        Map<String, Object> configs = new HashMap<>();
        configs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, scraperKafkaProperties.getProps().getBootstrapServers());
        return new KafkaAdmin(configs);
    }

    private void registerNewTopicBean(String topicName) {
        configurableBeanFactory.registerSingleton(topicName, new NewTopic(topicName, scraperKafkaProperties.getNumPartitions(), scraperKafkaProperties.getReplicationFactor()));
    }

    private void registerNewCompactedTopicBean(String topicName) {
        Map<String, String> props = new HashMap<>();
        // Compaction keeps at least the latest record per key, so these topics hold current state
        // rather than a full log.
        props.put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT);
        configurableBeanFactory.registerSingleton(topicName, new NewTopic(topicName, scraperKafkaProperties.getNumPartitions(), scraperKafkaProperties.getReplicationFactor()).configs(props));
    }
}
