// Stand-in for the platform class: kd.bos.ext.fi.ai.dap.cache.DapLocalCache
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of this process.
 */
public class DapLocalCache {

    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T get(LocalCacheKey key, Class<T> type) {
        return (T) CACHE.get(key);
    }

    public static void put(LocalCacheKey key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
