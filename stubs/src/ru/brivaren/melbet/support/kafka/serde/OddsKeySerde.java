/*
 * Stand-in for the maker's Kafka support library, which no registry serves: OddsKey as JSON, without
 * type headers, so that equal keys give equal bytes.
 */
package ru.brivaren.melbet.support.kafka.serde;

import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.support.kafka.domain.OddsKey;

public class OddsKeySerde extends JsonSerde<OddsKey> {
    public OddsKeySerde() {
        super(OddsKey.class);
        noTypeInfo();
    }
}
