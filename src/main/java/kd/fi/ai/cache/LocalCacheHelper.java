/*
 * A process-wide map from CacheKey to value, shared by all threads; nothing here removes entries.
 */
package kd.fi.ai.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache local to this process.
 */
public class LocalCacheHelper {

    private static final Map<CacheKey, Object> VALUES = new ConcurrentHashMap<>();

    public static <T> T get(CacheKey key, Class<T> type) {
        // A missing key gives null; a value of another type throws ClassCastException.
        return type.cast(VALUES.get(key));
    }

    public static void put(CacheKey key, Object value) {
        VALUES.put(key, value);
    }
}
