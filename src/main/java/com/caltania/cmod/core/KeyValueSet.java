/*
 * Parses comma-separated key=value text into an ordered map that get reads with a fallback; null
 * text gives an empty set.
 */
package com.caltania.cmod.core;

import java.util.LinkedHashMap;

/** Options written as "key=value,key=value". */
public class KeyValueSet {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    public KeyValueSet(String text) {
        if (text == null) return;
        for (String item : text.split(",")) {
            int index = item.indexOf('=');
            // Splits at the first '=' and trims both sides, so " a = b=c" gives a → "b=c". Items
            // with no key are dropped, and a repeated key keeps its last value.
            if (index > 0) values.put(item.substring(0, index).trim(), item.substring(index + 1).trim());
        }
    }

    public String get(String key, String fallback) {
        String value = values.get(key);
        return value != null ? value : fallback;
    }
}
