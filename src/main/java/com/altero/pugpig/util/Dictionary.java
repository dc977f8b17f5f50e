package com.altero.pugpig.util;

import java.util.HashMap;

/**
 * A string-keyed map, as the settings, notifications and server answers use it.
 */
public class Dictionary {
    private final HashMap<String, Object> map = new HashMap<>();

    public Object objectForKey(String key) {
        return map.get(key);
    }

    /** The value, or null when it is missing or not a String. */
    public String stringForKey(String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** The value as an int, or 0 when it is missing or not a number. */
    public int integerForKey(String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void setObject(Object value, String key) {
        map.put(key, value);
    }

    public int count() {
        return map.size();
    }
}
