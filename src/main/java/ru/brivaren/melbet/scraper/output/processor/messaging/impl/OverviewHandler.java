/*
 * Builds the Kafka Streams topology for scraped overview pages. Each page's HTML is parsed into a
 * map of events keyed by event id. OverviewTransformer compares that map with stored state, and
 * events that have vanished from the page are sent to the event state topic. The handler only
 * wires the stream together, so parsing and task updates run later as records flow. Only a
 * PRE_OVERVIEW handler emits anything; for other task types the transformer's output is filtered
 * away.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.serde.EventKeySerde;

@Slf4j
@RequiredArgsConstructor
public class OverviewHandler implements BiConsumer<KStream<String, ScraperOutputDto>, TaskType> {

    private final ObjectMapper objectMapper;
    private final ParsingProperties parsingProperties;
    private final ParsingService parsingService;
    private final StaticTaskService staticTaskService;
    private final MonitoringTaskService monitoringTaskService;
    private final ScraperKafkaProperties scraperKafkaProperties;
    /**
     * Handed to transformStream together with the parsed stream.
     */
    private final StreamsBuilder streamsBuilder;

    @Override
    public void accept(KStream<String, ScraperOutputDto> stream, TaskType taskType) {
        JsonSerde<SportEventMap> sportEventMapSerde = new JsonSerde<>(SportEventMap.class, objectMapper);
        sportEventMapSerde.configure(
                Collections.singletonMap(JsonDeserializer.TRUSTED_PACKAGES, "ru.brivaren.melbet.scraper.output.processor.domain.pageobjects"), false);
        // mapValues leaves each record's incoming key unchanged; only the value turns into a
        // SportEventMap.
        KStream<String, SportEventMap> overviewKafkaStream = stream.mapValues(output -> {
            // The domain is looked up from the page URL and selects which overview parser reads
            // the HTML.
            Domain domain = parsingProperties.getDomainByUrl(output.getUrl());
            SportEventMap sportEventMap = parsingService.parseOverview(ParsingTarget.builder()
                    .domain(domain)
                    .sportId(output.getSportId())
                    .url(output.getUrl())
                    .redirectedUrl(output.getRedirectedUrl())
                    .html(output.getContent())
                    .build());
            // Parsed events take the page's sport id, which is later copied into generated tasks
            // and into the outgoing EventKey.
            sportEventMap.values().forEach(parsedEvent -> parsedEvent.setSportId(output.getSportId()));
            return sportEventMap;
        });

        // Records from the transformer carry an outdated event's id as key and its last stored
        // ParsedEvent as value. The filter condition does not depend on the record, so a handler
        // either passes every record or none.
        KStream<EventKey, EventState> outdatedOverviewEvents = new OverviewTransformer(taskType, objectMapper, scraperKafkaProperties,
                staticTaskService, monitoringTaskService, parsingProperties)
                .transformStream(streamsBuilder, overviewKafkaStream)
                .filter((key, value) -> TaskType.PRE_OVERVIEW.equals(taskType))
                .map((key, value) -> {
                    // The key marks the event as finishedPreMatch for its sport, using the stored
                    // event's sport id. The state value is built with no fields set.
                    EventKey eventKey = EventKey.builder()
                            .status("finishedPreMatch")
                            .sportId(value.getSportId())
                            .eventId(key)
                            .build();
                    EventState eventState = EventState.builder().build();
                    return KeyValue.pair(eventKey, eventState);
                });

        //send to event state
        sendToEventState(outdatedOverviewEvents);
    }

    private void sendToEventState(KStream<EventKey, EventState> kStream) {
        // Keys use EventKeySerde and values are written as JSON with the shared ObjectMapper. The
        // topic name comes from the bindings configuration.
        kStream.to(scraperKafkaProperties.getBindings().getEventStateTopic(),
                Produced.with(new EventKeySerde(), new JsonSerde<>(EventState.class, objectMapper)));
    }
}
