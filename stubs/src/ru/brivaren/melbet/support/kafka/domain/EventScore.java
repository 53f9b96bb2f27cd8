/*
 * Stand-in for the maker's Kafka support library, which no registry serves: the live score of one event.
 */
package ru.brivaren.melbet.support.kafka.domain;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EventScore {
    String duration;
    String score;
}
