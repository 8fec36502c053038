/*
 * Builds maps from flat argument lists.
 */
package de.brilaro.core.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map helpers.
 */
public final class Maps {

    private Maps() {
    }

    /**
     * A map of alternating keys and values, in the given order.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> mapOf(Object... keysAndValues) {
        // An odd count would leave a key without a value.
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs");
        }
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // The casts are unchecked, so wrong types fail later, where the values are used. A
            // repeated key keeps its first position but takes the last value.
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
