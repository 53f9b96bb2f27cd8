package ru.brivaren.melbet.scraper.output.processor.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class MapComparator {
    private MapComparator() {
    }

    /**
     * Returns the entries of newMap that oldMap lacks or holds with another value.
     */
    public static <K, V> Map<K, V> diff(Map<K, V> oldMap, Map<K, V> newMap) {
        Map<K, V> result = new HashMap<>();
        newMap.forEach((k, v) -> {
            if (!oldMap.containsKey(k) || !Objects.equals(oldMap.get(k), v)) {
                result.put(k, v);
            }
        });
        return result;
    }
}
