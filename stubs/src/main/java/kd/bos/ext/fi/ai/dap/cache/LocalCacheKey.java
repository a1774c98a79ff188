// Stand-in for the platform class: kd.bos.ext.fi.ai.dap.cache.LocalCacheKey
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Objects;

/**
 * A key of the local cache: its group and its name.
 */
public class LocalCacheKey {

    private final CacheKeyPrefix prefix;
    private final String key;

    private LocalCacheKey(CacheKeyPrefix prefix, String key) {
        this.prefix = prefix;
        this.key = key;
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, String key) {
        return new LocalCacheKey(prefix, key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalCacheKey && ((LocalCacheKey) o).prefix == prefix && Objects.equals(((LocalCacheKey) o).key, key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, key);
    }
}
