package kd.fi.ai.mservice.builder.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.ai.builder.IBuildVchContext;

/**
 * The build contexts of the runs of this process, by transaction id, for their tasks to find.
 */
public class CacheHelper {

    private static final Map<String, IBuildVchContext> CONTEXTS = new ConcurrentHashMap<>();

    public static IBuildVchContext getContext(String transId) {
        return CONTEXTS.get(transId);
    }

    public static void putContext(String transId, IBuildVchContext context) {
        CONTEXTS.put(transId, context);
    }

    public static void removeContext(String transId) {
        CONTEXTS.remove(transId);
    }
}
