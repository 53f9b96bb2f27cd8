package ru.brivaren.melbet.scraper.output.processor.util;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Transformer;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.streams.state.Stores;

/**
 * Transforms each record of a stream into any number of records, with a persistent key-value store
 * at hand.
 *
 * @param <SK> store key
 * @param <SV> store value
 * @param <K>  input key
 * @param <V>  input value
 * @param <KR> output key
 * @param <VR> output value
 */
public interface FlatKeyValStoreTransformer<SK, SV, K, V, KR, VR> {
    String storeName();

    Serde<SK> storeKeySerde();

    Serde<SV> storeValueSerde();

    Iterable<KeyValue<KR, VR>> transform(K key, V value, KeyValueStore<SK, SV> store);

    default KStream<KR, VR> transformStream(StreamsBuilder streamsBuilder, KStream<K, V> stream) {
        streamsBuilder.addStateStore(Stores.keyValueStoreBuilder(
                Stores.persistentKeyValueStore(storeName()), storeKeySerde(), storeValueSerde()));
        return stream.flatTransform(() -> new Transformer<K, V, Iterable<KeyValue<KR, VR>>>() {
            private KeyValueStore<SK, SV> store;

            @Override
            public void init(ProcessorContext context) {
                store = context.getStateStore(storeName());
            }

            @Override
            public Iterable<KeyValue<KR, VR>> transform(K key, V value) {
                return FlatKeyValStoreTransformer.this.transform(key, value, store);
            }

            @Override
            public void close() {
            }
        }, storeName());
    }
}
