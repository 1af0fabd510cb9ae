package com.fentatra.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Maps each value held by two or more keys to those keys, in the map's iteration order. Empty
     * when all values are distinct.
     */
    public static <K, V> Map<V, List<K>> findDuplicateValues(Map<K, V> map) {
        Map<V, List<K>> keysByValue = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            keysByValue.computeIfAbsent(entry.getValue(), v -> new ArrayList<>()).add(entry.getKey());
        }
        keysByValue.values().removeIf(keys -> keys.size() < 2);
        return keysByValue;
    }

    /**
     * Nested maps (as parsed from YAML) become dotted keys: {common: {license_key: x}} gives
     * "common.license_key" = "x". Other values are kept as their toString(); null becomes "".
     */
    public static Map<String, String> flattenMap(Map<String, Object> map) {
        Map<String, String> flat = new LinkedHashMap<>();
        flattenInto(flat, "", map);
        return flat;
    }

    private static void flattenInto(Map<String, String> flat, String prefix, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                flattenInto(flat, key + ".", (Map<?, ?>) value);
            } else {
                flat.put(key, value == null ? "" : value.toString());
            }
        }
    }
}
