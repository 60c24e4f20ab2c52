/*
 * Builds a key-to-constant map from getValue once at construction, so findByValue is one hash
 * lookup; null or unknown keys give null.
 */
package io.smooch.core.utils;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class EnumLookup<T extends Enum<T> & KeyedEnum> {

    private final Map<String, T> valuesByKey;

    public EnumLookup(T[] values) {
        valuesByKey = new HashMap<>(values.length);

        for (T value : values) {
            // On a duplicate key, the later constant in the array overwrites the earlier one.
            valuesByKey.put(value.getValue(), value);
        }
    }

    @Nullable
    public T findByValue(String value) {
        if (value == null) {
            return null;
        }

        return valuesByKey.get(value);
    }
}
