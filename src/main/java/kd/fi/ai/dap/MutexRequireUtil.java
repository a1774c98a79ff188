package kd.fi.ai.dap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locks on bills of this process, so that two runs do not build vouchers for the same bill at once.
 */
public class MutexRequireUtil {

    private static final Map<String, Set<Long>> LOCKED = new ConcurrentHashMap<>();

    /**
     * Locks the given bills of a type and returns those it locked; a bill locked already is left
     * out.
     */
    public static Set<Long> requireMutexBatch(String billType, Set<Long> billIds) {
        Set<Long> locked = LOCKED.computeIfAbsent(billType, k -> new HashSet<>());
        Set<Long> got = new HashSet<>(billIds.size());
        synchronized (locked) {
            for (Long id : billIds) {
                if (locked.add(id)) {
                    got.add(id);
                }
            }
        }
        return got;
    }

    public static void batchRelease(String billType, Set<Long> billIds) {
        Set<Long> locked = LOCKED.get(billType);
        if (locked != null) {
            synchronized (locked) {
                locked.removeAll(billIds);
            }
        }
    }
}
