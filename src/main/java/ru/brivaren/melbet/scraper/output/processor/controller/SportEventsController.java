/*
 * Serves GET /events/live/overview, which returns a snapshot of every entry in the live sport
 * event store as a map from key to event map.
 */
package ru.brivaren.melbet.scraper.output.processor.controller;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.streams.state.KeyValueIterator;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.service.KafkaStoreProvider;

@RestController
@RequestMapping(SportEventsController.API_URI)
@RequiredArgsConstructor
public class SportEventsController {
	public static final String API_URI = "/events";
	public static final String LIVE_OVERVIEW_URI = "/live/overview";
	private final KafkaStoreProvider kafkaStoreProvider;

	@GetMapping(LIVE_OVERVIEW_URI)
	public Map<String, SportEventMap> liveOverview() {
		Map<String, SportEventMap> result = new HashMap<>();
		// Try-with-resources closes the Kafka Streams store iterator, which holds resources until
		// closed; entries are copied so the result outlives it.
		try (KeyValueIterator<String, SportEventMap> all = kafkaStoreProvider.getLiveSportEventStore().all()) {
			all.forEachRemaining(kv -> result.put(kv.key, kv.value));
		}

		return result;
	}
}
