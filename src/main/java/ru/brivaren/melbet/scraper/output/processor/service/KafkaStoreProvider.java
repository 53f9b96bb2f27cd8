/*
 * Gives read-only access to the Kafka Streams state store that holds the live overview event maps.
 */
package ru.brivaren.melbet.scraper.output.processor.service;

import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;

import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;

public interface KafkaStoreProvider {
    ReadOnlyKeyValueStore<String, SportEventMap> getLiveSportEventStore();
}
