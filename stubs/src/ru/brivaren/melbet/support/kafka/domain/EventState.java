/*
 * Stand-in for the maker's Kafka support library, which no registry serves: the teams of one event.
 */
package ru.brivaren.melbet.support.kafka.domain;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EventState {
    String home;
    String away;
}
