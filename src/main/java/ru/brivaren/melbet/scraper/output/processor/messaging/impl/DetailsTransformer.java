/*
 * Keeps the last odds seen for each event key in a state store and turns each new parsed event
 * into the odds that changed since then. The store name is looked up by task type in the Kafka
 * properties. Keys use the event key serde, and values are odds wrappers serialized as JSON.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.state.KeyValueStore;
import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.OddsWrapper;
import ru.brivaren.melbet.scraper.output.processor.util.MapComparator;
import ru.brivaren.melbet.scraper.output.processor.util.SingleKeyValStoreTransformer;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.serde.EventKeySerde;

@AllArgsConstructor
public class DetailsTransformer implements SingleKeyValStoreTransformer<
		EventKey, OddsWrapper,
		EventKey, ParsedEventDetails,
		EventKey, OddsWrapper> {
	private final TaskType taskType;
	private final ScraperKafkaProperties scraperKafkaProperties;

	@Override
	public String storeName() {
		return scraperKafkaProperties.getStores().get(taskType);
	}

	@Override
	public Serde<EventKey> storeKeySerde() {
		return new EventKeySerde();
	}

	@Override
	public Serde<OddsWrapper> storeValueSerde() {
		return new JsonSerde<>(OddsWrapper.class);
	}

	@Override
	public KeyValue<EventKey, OddsWrapper> transform(
			EventKey key,
			ParsedEventDetails value,
			KeyValueStore<EventKey, OddsWrapper> stateStore
	) {
		Map<Outcome, Double> oldValues = Optional.ofNullable(stateStore.get(key))
				.map(OddsWrapper::getOdds)
				.orElse(null);
		Map<Outcome, Double> odds = value.getOdds();
		OddsWrapper oddsWrapper = new OddsWrapper(odds);
		// The new odds replace the stored ones before the difference is built, so the next record
		// for this key is compared with these odds even if nothing changed.
		stateStore.put(key, oddsWrapper);
		if(oldValues == null) {
			// The first record for a key has nothing to compare against, so all its odds are
			// emitted unchanged.
			return KeyValue.pair(key, oddsWrapper);
		}
		return KeyValue.pair(key, new OddsWrapper(MapComparator.diff(oldValues, odds)));
	}
}
