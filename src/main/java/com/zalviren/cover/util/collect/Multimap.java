package com.zalviren.cover.util.collect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to the set of values put under it.
 */
public final class Multimap<K, V> {
    private final Map<K, Set<V>> map = new HashMap<>();

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new HashSet<>()).add(value);
    }

    public Map<K, Set<V>> asMap() {
        return map;
    }
}
