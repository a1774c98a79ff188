// Stand-in for the platform class: kd.bos.ext.fi.ai.dap.cache.DistributeCache.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The text entries of one cache module, kept in this process.
 */
public class DistributeCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
