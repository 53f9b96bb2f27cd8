/*
 * Looks up the live overview store on the running Kafka Streams instance each time it is asked,
 * using the store name configured for the LIVE_OVERVIEW task type.
 */
package ru.brivaren.melbet.scraper.output.processor.service.impl;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.streams.StoreQueryParameters;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;

import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.service.KafkaStoreProvider;

@RequiredArgsConstructor
public class KafkaStoreProviderImpl implements KafkaStoreProvider {
    private final StreamsBuilderFactoryBean streamsBuilderFactoryBean;
    private final ScraperKafkaProperties scraperKafkaProperties;

    @Override
    public ReadOnlyKeyValueStore<String, SportEventMap> getLiveSportEventStore() {
        // The lookup happens on every call rather than once, because the streams instance only
        // exists after the factory bean has started. While the streams are still starting or are
        // rebalancing, Kafka Streams' store() throws InvalidStateStoreException, so early callers
        // can see that failure.
        return streamsBuilderFactoryBean.getKafkaStreams().store(StoreQueryParameters.fromNameAndType(
                scraperKafkaProperties.getStores().get(TaskType.LIVE_OVERVIEW), QueryableStoreTypes.keyValueStore()));
    }
}
