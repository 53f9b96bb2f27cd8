/*
 * Stand-in for the maker's Kafka support library, which no registry serves: EventKey as JSON, without
 * type headers, so that equal keys give equal bytes.
 */
package ru.brivaren.melbet.support.kafka.serde;

import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.support.kafka.domain.EventKey;

public class EventKeySerde extends JsonSerde<EventKey> {
    public EventKeySerde() {
        super(EventKey.class);
        noTypeInfo();
    }
}
