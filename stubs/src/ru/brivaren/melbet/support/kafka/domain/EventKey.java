/*
 * Stand-in for the maker's Kafka support library, which no registry serves: the key of the state,
 * score and odds of one event.
 */
package ru.brivaren.melbet.support.kafka.domain;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class EventKey {
    String status;
    String sportId;
    String eventId;
}
