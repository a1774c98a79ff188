package kd.fi.ai.function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One call of a formula function with its argument values, which may be calls themselves. Equal
 * calls are computed once.
 */
public class Function {

    /**
     * The functions that are computed in batches, by name.
     */
    private static final Map<String, IBatchFunctionHandler> BATCH_HANDLERS = new HashMap<>();

    private final String name;
    private final List<Object> params;
    private Function calObject;

    public Function(String name, List<Object> params) {
        this.name = name;
        this.params = params;
    }

    /**
     * The handler of a batch function, or null when the function is not computed in batches.
     */
    public static IBatchFunctionHandler getBatchFunctionHandler(String name) {
        return BATCH_HANDLERS.get(name);
    }

    public String getName() {
        return name;
    }

    public List<Object> getParams() {
        return params;
    }

    public boolean isHasInnerFunction() {
        return params.stream().anyMatch(p -> p instanceof Function);
    }

    public boolean isInnerFunctionBatch() {
        return params.stream().anyMatch(p -> p instanceof Function && getBatchFunctionHandler(((Function) p).getName()) != null);
    }

    public Function deepClone() {
        List<Object> copy = new ArrayList<>(params.size());
        for (Object p : params) {
            copy.add(p instanceof Function ? ((Function) p).deepClone() : p);
        }
        return new Function(name, copy);
    }

    public Function getCalObject() {
        return calObject;
    }

    public void setCalObject(Function calObject) {
        this.calObject = calObject;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Function && name.equals(((Function) o).name) && params.equals(((Function) o).params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, params);
    }
}
