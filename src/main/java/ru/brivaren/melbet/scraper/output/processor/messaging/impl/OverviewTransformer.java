/*
 * Keeps the last map of overview events for each key in a Kafka state store and compares every
 * newly parsed map against it to create and retire scraping tasks. New or changed events become
 * tasks of the task type's generated type. Events no longer on the page are rejected for static
 * scrapers or deleted for dynamic ones. The store changes only for events whose service call did
 * not fail with a Redis connection error, so failures are retried on the next message for that
 * key. The returned pairs are exactly the retired events, each with its last stored copy.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.state.KeyValueStore;
import org.springframework.kafka.support.serializer.JsonSerde;

import redis.clients.jedis.exceptions.JedisConnectionException;

import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;
import ru.brivaren.melbet.scraper.common.domain.ScraperType;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.util.FlatKeyValStoreTransformer;

@Slf4j
@RequiredArgsConstructor
public class OverviewTransformer implements FlatKeyValStoreTransformer<String, SportEventMap, String, SportEventMap, String, ParsedEvent> {

    /**
     * Chooses the store name, the scraper type (static or dynamic) and the type of generated
     * tasks.
     */
    private final TaskType taskType;
    private final ObjectMapper objectMapper;
    private final ScraperKafkaProperties scraperKafkaProperties;
    private final StaticTaskService staticTaskService;
    private final MonitoringTaskService monitoringTaskService;
    private final ParsingProperties parsingProperties;

    @Override
    public String storeName() {
        // The store name is looked up per task type in the configured stores map.
        return scraperKafkaProperties.getStores().get(taskType);
    }

    @Override
    public Serde<String> storeKeySerde() {
        return Serdes.String();
    }

    @Override
    public Serde<SportEventMap> storeValueSerde() {
        // The stored event map is kept as JSON using the shared ObjectMapper.
        return new JsonSerde<>(SportEventMap.class, objectMapper);
    }

    /**
     * FlatKeyValStoreTransformer implementation
     * Compares sportEventMap from kafka and eventMap from local store
     * Saves event:
     * - if is not present in event map
     * - if it was changed via comparing with replicated event from map
     * Removes event:
     * - if it is not in actual sportmap
     * - replaces event on the map
     *
     * @param sportId       key of the stored event map
     * @param sportEventMap actual parsed sportEventMap
     * @param stateStore    key-value store for saving current state
     * @return iterable for outdated sport events
     */
    @Override
    public Iterable<KeyValue<String, ParsedEvent>> transform(String sportId, SportEventMap sportEventMap,
                                                             KeyValueStore<String, SportEventMap> stateStore) {
        // A missing entry counts as an empty map, so the first message for a sport saves every
        // event as a task and returns nothing outdated.
        SportEventMap storedSportEventMap = Optional.ofNullable(stateStore.get(sportId)).orElse(new SportEventMap());

        //process out dated events
        Set<KeyValue<String, ParsedEvent>> outDatedSportEvents = storedSportEventMap.keySet().stream()
                .filter(k -> !sportEventMap.containsKey(k))
                // After a Redis failure the event stays stored and is not returned, so its reject
                // or delete is retried on the sport's next message.
                .filter(k -> processOutDatedSportEvent(k, taskType.getScraperType()))
                .map(k -> KeyValue.pair(k, storedSportEventMap.get(k)))
                .collect(Collectors.toSet());
        // Entries are removed only after the set is collected, so the key stream is never changed
        // while it runs. Example: stored {a, b} and parsed {b changed, c}. Here a is retired and
        // returned, while b and c are saved as tasks, leaving {b changed, c}.
        outDatedSportEvents.forEach(kv -> storedSportEventMap.remove(kv.key));

        //process fresh events
        sportEventMap.entrySet().stream()
                .filter((e) -> !e.getValue().equals(storedSportEventMap.get(e.getKey())))
                .forEach((e) -> {
                    // An event equal to its stored copy is skipped. A new or changed event enters
                    // the map only if saving its task succeeded, so after a failure it still
                    // differs from the stored copy next time and is saved again.
                    if (saveSportEventTask(e.getValue(), taskType))
                        storedSportEventMap.put(e.getKey(), e.getValue());
                });
        // One write stores both the removals and the additions for this sport.
        stateStore.put(sportId, storedSportEventMap);

        return outDatedSportEvents;
    }

    /**
     * A STATIC scraper rejects the task and a DYNAMIC one deletes it. Any other scraper type makes
     * no call yet still returns true, so that event leaves the store.
     */
    private boolean processOutDatedSportEvent(String taskId, ScraperType scraperType) {
        try {
            if (ScraperType.STATIC.equals(scraperType)) {
                staticTaskService.rejectSingleTask(taskId);
            } else if (ScraperType.DYNAMIC.equals(scraperType)) {
                monitoringTaskService.deleteTask(taskId);
            }
            return true;
        } catch (JedisConnectionException e) {
            log.warn("Cannot connect to Redis: {}", e.getMessage());
            return false;
        }
    }

    private boolean saveSportEventTask(ParsedEvent sportEvent, TaskType taskType) {
        // The task gets the generated task type, and its locator is taken from the event URL's
        // domain for that type.
        TaskType newTaskType = taskType.getGeneratedType();
        Domain domain = parsingProperties.getDomainByUrl(sportEvent.getUrl());
        ScraperType scraperType = taskType.getScraperType();
        Task task = new Task();
        task.setId(sportEvent.getId());
        task.setUrl(sportEvent.getUrl());
        task.setSportId(sportEvent.getSportId());
        task.setLocator(domain.getLocatorByTaskType(newTaskType));
        task.setTaskType(newTaskType);
        // Only dynamic tasks are marked active; static tasks leave the flag unset.
        if (ScraperType.DYNAMIC.equals(scraperType)) {
            task.setIsActive(true);
        }
        try {
            // Any scraper type other than STATIC goes to the monitoring service here.
            if (ScraperType.STATIC.equals(scraperType)) {
                staticTaskService.delegateSingleTask(task);
            } else {
                monitoringTaskService.saveTask(task);
            }
            return true;
        } catch (JedisConnectionException e) {
            log.warn("Cannot connect to Redis: {}", e.getMessage());
            return false;
        }
    }
}
