/*
 * Builds the Kafka Streams application: its client configuration, a topology that reads scraper
 * output from the input topic and routes each record by task type to a handler, and lifecycle
 * hooks that end the whole application when the streams stop. The detail and overview handlers
 * receive the shared StreamsBuilder, so what they add joins the same topology before buildTopology
 * calls build. The configurer links the factory bean to the application context, so an uncaught
 * stream error closes the streams and that in turn triggers the exit. Inactive under the test
 * profile.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.processor.WallclockTimestampExtractor;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafkaStreams;
import org.springframework.kafka.config.KafkaStreamsConfiguration;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;
import org.springframework.kafka.support.KafkaStreamBrancher;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.util.StringUtils;

import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.CategoriesHandler;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.DetailsHandler;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.OverviewHandler;
import ru.brivaren.melbet.scraper.output.processor.service.KafkaStoreProvider;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;
import ru.brivaren.melbet.scraper.output.processor.service.impl.KafkaStoreProviderImpl;

import static ru.brivaren.melbet.scraper.common.domain.TaskType.LIVE_DETAIL;
import static ru.brivaren.melbet.scraper.common.domain.TaskType.LIVE_OVERVIEW;
import static ru.brivaren.melbet.scraper.common.domain.TaskType.PRE_CATEGORIES;
import static ru.brivaren.melbet.scraper.common.domain.TaskType.PRE_DETAIL;
import static ru.brivaren.melbet.scraper.common.domain.TaskType.PRE_OVERVIEW;

@Slf4j
@Configuration
@RequiredArgsConstructor
@Profile("!test")
@EnableKafkaStreams
public class TopologyConfiguration {
    private final ObjectMapper objectMapper;
    private final ScraperKafkaProperties scraperKafkaProperties;
    private final StaticTaskService staticTaskService;
    private final ParsingService parsingService;
    private final ParsingProperties parsingProperties;
    private final MonitoringTaskService monitoringTaskService;


    @Bean(name = "defaultKafkaStreamsConfig")
    KafkaStreamsConfiguration getStreamsConfig() {
        Map<String, Object> props = new HashMap<>();
        final ScraperKafkaProperties.Props configProps = scraperKafkaProperties.getProps();
        props.put(StreamsConfig.CLIENT_ID_CONFIG, configProps.getClientId());
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, configProps.getApplicationId());
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, configProps.getBootstrapServers());
        // Internal changelog and repartition topics get replication factor 1, whatever
        // replicationFactor is set for the declared topics.
        props.put(StreamsConfig.REPLICATION_FACTOR_CONFIG, 1);
        // Records are timed by processing wall-clock time, not by the timestamps they carry.
        props.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, WallclockTimestampExtractor.class);
        props.put(StreamsConfig.RETRIES_CONFIG, configProps.getRetries());
        props.put(StreamsConfig.RETRY_BACKOFF_MS_CONFIG, configProps.getRetryBackoffMs());
        return new KafkaStreamsConfiguration(props);
    }

    @Bean
    StreamsBuilderFactoryBeanConfigurer uncaughtExceptionConfigurer(
        @Qualifier("defaultKafkaStreamsBuilder") StreamsBuilderFactoryBean factoryBean, ApplicationContext ctx) {
        return new StreamsBuilderFactoryBeanConfigurer(factoryBean, ctx);
    }

    @RequiredArgsConstructor
    static class StreamsBuilderFactoryBeanConfigurer implements InitializingBean {
        private final StreamsBuilderFactoryBean factoryBean;
        private final ApplicationContext ctx;

        @Override
        public void afterPropertiesSet() {
            // An uncaught error in a stream thread is logged and the streams are closed, waiting
            // up to 10 seconds. The close drives the state to NOT_RUNNING, which the listener
            // below turns into the exit.
            factoryBean.setUncaughtExceptionHandler((t, e) -> {
                log.error("Uncaught exception in thread {}", t.getName(), e);
                factoryBean.getKafkaStreams().close(Duration.ofSeconds(10));
                log.info("Kafka streams closed.");
            });
            // Shut the application down once the streams have stopped running
            factoryBean.setStateListener((newState, oldState) -> {
                // Any path into NOT_RUNNING ends the application with exit code 1. The exit runs on
                // a non-daemon thread, so the JVM does not end with 0 once the context is closed.
                if (newState == KafkaStreams.State.NOT_RUNNING) {
                    log.info("Now exiting the application.");
                    // SpringApplication.exit closes the context, which also stops the streams
                    // factory bean, and System.exit then ends the JVM with the code it returns.
                    Thread exit = new Thread(() -> System.exit(SpringApplication.exit(ctx, () -> 1)));
                    exit.setDaemon(false);
                    exit.start();
                }
            });
        }
    }

    @Bean
    public Topology buildTopology(@Autowired StreamsBuilder streamsBuilder) {

        // Keys are read as strings, and values are deserialized from JSON into ScraperOutputDto
        // with the shared ObjectMapper.
        final KStream<String, ScraperOutputDto> dtoStream = streamsBuilder.stream(scraperKafkaProperties.getBindings().getInputTopic(),
                Consumed.with(Serdes.String(), new JsonSerde<>(ScraperOutputDto.class, objectMapper)));

        // Predicates are tried in order and each record goes only to the first branch that
        // matches. Records with any other task type match none and are dropped, since no default
        // branch is set. Pre and live overview records share one handler type that is told apart
        // by the task type passed with the stream, and detail records work the same way.
        new KafkaStreamBrancher<String, ScraperOutputDto>()
                .branch((key, output) -> output.getTaskType() == PRE_OVERVIEW,
                    ks -> overviewHandler(streamsBuilder).accept(ks, PRE_OVERVIEW))
                .branch((key, output) -> output.getTaskType() == PRE_DETAIL,
                    ks -> detailsHandler(streamsBuilder).accept(ks, PRE_DETAIL))
                .branch((key, output) -> output.getTaskType() == LIVE_OVERVIEW,
                    ks -> overviewHandler(streamsBuilder).accept(ks, LIVE_OVERVIEW))
                .branch((key, output) -> output.getTaskType() == LIVE_DETAIL,
                    ks -> detailsHandler(streamsBuilder).accept(ks, LIVE_DETAIL))
                .branch((key, output) -> output.getTaskType() == PRE_CATEGORIES,
                    categoriesHandler())
                .onTopOf(dtoStream.filter((key, value) -> StringUtils.hasText(value.getContent())));

        return streamsBuilder.build();
    }

    /**
     * The detail and overview handlers take the same StreamsBuilder that buildTopology builds
     * from, so any streams or stores they add join that topology; the categories handler takes no
     * builder.
     */
    @Bean
    public DetailsHandler detailsHandler(StreamsBuilder streamsBuilder) {
        return new DetailsHandler(parsingProperties, scraperKafkaProperties, streamsBuilder, parsingService, objectMapper, monitoringTaskService);
    }

    @Bean
    public OverviewHandler overviewHandler(StreamsBuilder streamsBuilder) {
        return new OverviewHandler(objectMapper, parsingProperties, parsingService, staticTaskService, monitoringTaskService, scraperKafkaProperties, streamsBuilder);
    }

    @Bean
    public CategoriesHandler categoriesHandler() {
        return new CategoriesHandler(parsingProperties, parsingService, staticTaskService);
    }

    /**
     * Receives the factory bean rather than a KafkaStreams instance, which exists only once the
     * factory bean has started; the properties carry the stores map keyed by task type.
     */
    @Bean
    public KafkaStoreProvider kafkaStoreProvider(@Autowired StreamsBuilderFactoryBean streamsBuilderFactoryBean) {
        return new KafkaStoreProviderImpl(streamsBuilderFactoryBean, scraperKafkaProperties);
    }

}
