/*
 * Stand-in for the maker's Kafka support library, which no registry serves: the key of the odds
 * of one outcome of one event.
 */
package ru.brivaren.melbet.support.kafka.domain;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import ru.brivaren.melbet.outcomedef.Outcome;

@Value
@Builder
@Jacksonized
public class OddsKey {
    String status;
    String sportId;
    String eventId;
    Outcome outcome;
}
