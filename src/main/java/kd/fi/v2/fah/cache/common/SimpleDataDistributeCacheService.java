/*
 * Holds one eagerly created, process-wide instance returned by getInstance; the class has no other
 * state.
 */
package kd.fi.v2.fah.cache.common;

/**
 * 进程内共享的数据缓存
 */
public class SimpleDataDistributeCacheService {

    private static final SimpleDataDistributeCacheService INSTANCE = new SimpleDataDistributeCacheService();

    public static SimpleDataDistributeCacheService getInstance() {
        return INSTANCE;
    }
}
