package kd.fi.ai.function;

import java.util.Map;
import java.util.Set;

/**
 * Computes the calls of one formula function in a batch.
 */
public interface IBatchFunctionHandler {

    Map<Function, Object> execute(Set<Function> functions);
}
