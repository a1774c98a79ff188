// Stand-in for the platform class: kd.bos.ext.fi.ai.dap.cache.DapLocalCache.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in this process by key.
 */
public class DapLocalCache {

    private static final Map<LocalCacheKey, Object> VALUES = new ConcurrentHashMap<>();

    public static <T> T get(LocalCacheKey key, Class<T> type) {
        return type.cast(VALUES.get(key));
    }

    public static void put(LocalCacheKey key, Object value) {
        VALUES.put(key, value);
    }
}
