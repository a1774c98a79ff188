/*
 * A value key for LocalCacheHelper made of a module and an ordered array of parts. Two keys match
 * only when the module constant is the same and the parts are equal element by element. For
 * example, getCacheKey(accSys, "x", 1L, 2L) equals a second identical call but not one with the
 * ids swapped.
 */
package kd.fi.ai.cache;

import java.util.Arrays;
import java.util.Objects;

/**
 * A key of the local cache: an area, a name and up to two ids.
 */
public class CacheKey {

    private final CacheModule module;
    private final Object[] parts;

    private CacheKey(CacheModule module, Object... parts) {
        this.module = module;
        this.parts = parts;
    }

    public static CacheKey getCacheKey(CacheModule module, String key) {
        return new CacheKey(module, key);
    }

    public static CacheKey getCacheKey(CacheModule module, String key, Long id1, Long id2) {
        return new CacheKey(module, key, id1, id2);
    }

    @Override
    public boolean equals(Object o) {
        // The one-part and three-part forms differ in length and so never match; null ids compare
        // equal to null.
        return o instanceof CacheKey && module == ((CacheKey) o).module && Arrays.equals(parts, ((CacheKey) o).parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(module, Arrays.hashCode(parts));
    }

    @Override
    public String toString() {
        return module + ":" + Arrays.toString(parts);
    }
}
