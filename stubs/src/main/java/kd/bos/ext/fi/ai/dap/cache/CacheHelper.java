// Stand-in for the platform class: kd.bos.ext.fi.ai.dap.cache.CacheHelper.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>();

    public static DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, k -> new DistributeCache());
    }
}
