/*
 * Turns scraper output for event detail pages into several Kafka Streams branches. Each record is
 * parsed with the domain matched from its URL, then rekeyed by parsed status, sport id and the
 * original record key. That parsed stream feeds four branches: a finished-event branch that
 * deletes monitoring tasks, an event state topic, a score topic for live events only, and a
 * per-outcome odds topic that receives only changed odds. The methods only wire processors, and
 * nothing runs until the topology starts.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.serializer.JsonSerde;

import redis.clients.jedis.exceptions.JedisConnectionException;

import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;
import ru.brivaren.melbet.support.kafka.serde.EventKeySerde;
import ru.brivaren.melbet.support.kafka.serde.OddsKeySerde;

@AllArgsConstructor
public class DetailsHandler implements BiConsumer<KStream<String, ScraperOutputDto>, TaskType> {
	private static final Logger log = LoggerFactory.getLogger(DetailsHandler.class);
	/**
	 * Only these two statuses reach the odds branch; finished and any other status are left out.
	 */
	private static final Set<String> STATUSES_WITH_ODDS_SUPPORT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("live", "preMatch")));
	private final ParsingProperties parsingProperties;
	private final ScraperKafkaProperties scraperKafkaProperties;
	private final StreamsBuilder streamsBuilder;
	private final ParsingService parsingService;
	private final ObjectMapper objectMapper;
	private final MonitoringTaskService monitoringTaskService;

	@Override
	public void accept(KStream<String, ScraperOutputDto> kStream, TaskType taskType) {
		// Parsing runs once per record here, and its output is forwarded to each of the four
		// branches wired below.
		KStream<EventKey, ParsedEventDetails> eventKafkaStream = mapToParsedKafkaStream(kStream);
		processFinished(eventKafkaStream);
		sendToEventState(eventKafkaStream);
		sendToEventScore(eventKafkaStream);
		sendToOutcomeOdds(eventKafkaStream, taskType);
	}

	private KStream<EventKey, ParsedEventDetails> mapToParsedKafkaStream(KStream<String, ScraperOutputDto> kStream) {
		return kStream.map(
				(k,v) -> {
					// A URL that matches no configured domain throws here, inside the stream
					// processor.
					Domain domain = parsingProperties.getDomainByUrl(v.getUrl());
					ParsedEventDetails event = parsingService.parseDetails(
							ParsingTarget.builder()
									.domain(domain)
									.sportId(v.getSportId())
									.url(v.getUrl())
									.redirectedUrl(v.getRedirectedUrl())
									.html(v.getContent())
									.build()
					);
					EventKey eventKey = EventKey.builder()
							.status(event.getStatus())
							.sportId(v.getSportId())
							.eventId(k)
							.build();
					return new KeyValue<>(eventKey, event);
				}
		);
	}

	private void sendToEventState(KStream<EventKey, ParsedEventDetails> kStream) {
		KStream<EventKey, EventState> eventStateKafkaStream = kStream.mapValues(v -> EventState.builder()
				.home(v.getHomeTeam())
				.away(v.getAwayTeam())
				.build()
		);
		eventStateKafkaStream.to(
				scraperKafkaProperties.getBindings().getEventStateTopic(),
				Produced.with(new EventKeySerde(), new JsonSerde<>(EventState.class, objectMapper))
		);
	}

	private void sendToEventScore(KStream<EventKey, ParsedEventDetails> kStream) {
		KStream<EventKey, EventScore> eventScoreKafkaStream = kStream
				.filter((eventKey, parsedEventDetails) -> "live".equals(eventKey.getStatus()))
				.mapValues(v -> EventScore.builder()
						.duration(v.getMatchTime())
						.score(v.getScore())
						.build()
		);
		eventScoreKafkaStream.to(
				scraperKafkaProperties.getBindings().getEventScoreTopic(),
				Produced.with(new EventKeySerde(), new JsonSerde<>(EventScore.class, objectMapper))
		);
	}

	private void sendToOutcomeOdds(KStream<EventKey, ParsedEventDetails> kStream, TaskType taskType) {
		KStream<EventKey, ParsedEventDetails> filteredKafkaStream = kStream.filter(
				(eventKey, parsedEventDetails) -> STATUSES_WITH_ODDS_SUPPORT.contains(eventKey.getStatus())
		);
		// The transformer compares each event's odds with the last odds stored for the same key
		// and returns only the difference. Events whose difference is empty are dropped. Each
		// remaining outcome becomes its own record, keyed by status, sport id, event id and
		// outcome.
		KStream<OddsKey, Double> changedOdds = new DetailsTransformer(taskType, scraperKafkaProperties)
				.transformStream(streamsBuilder, filteredKafkaStream)
				.filter((k, v) -> !v.getOdds().isEmpty())
				.flatMap((key, value) ->
						value.getOdds().entrySet().stream().map(e -> {
									OddsKey oddsKey = OddsKey.builder()
											.status(key.getStatus())
											.sportId(key.getSportId())
											.eventId(key.getEventId())
											.outcome(e.getKey())
											.build();
									return KeyValue.pair(oddsKey, e.getValue());
								}
						).collect(Collectors.toList())
				);

		changedOdds.to(
				scraperKafkaProperties.getBindings().getOutcomeOddsTopic(),
				Produced.with(new OddsKeySerde(), new Serdes.DoubleSerde())
		);
	}

	private void processFinished(KStream<EventKey, ParsedEventDetails> kStream) {
		// Only status "finished" triggers deletion. A Redis connection failure is logged and
		// swallowed so the stream keeps running, while any other exception from the delete
		// propagates.
		kStream.filter((eventKey, parsedEventDetails) -> "finished".equals(eventKey.getStatus()))
				.foreach((eventKey, parsedEventDetails) -> {
					try {
						monitoringTaskService.deleteTask(eventKey.getEventId());
					} catch (JedisConnectionException e) {
						log.warn("Cannot connect to Redis: {}", e.getMessage());
					}
				});
	}
}
