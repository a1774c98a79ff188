// Stand-in for the platform class: kd.bos.ext.fi.ai.dap.cache.LocalCacheKey.
package kd.bos.ext.fi.ai.dap.cache;

/**
 * A key of the local cache: a prefix and a name.
 */
public class LocalCacheKey {

    private final String key;

    private LocalCacheKey(String key) {
        this.key = key;
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, String name) {
        return new LocalCacheKey(prefix.name() + ":" + name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalCacheKey && key.equals(((LocalCacheKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
