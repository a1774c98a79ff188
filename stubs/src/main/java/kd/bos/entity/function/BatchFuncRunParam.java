// Stand-in for the platform class: one call of a formula function, run in a batch with the others.
package kd.bos.entity.function;

import java.util.Arrays;

public class BatchFuncRunParam {

    private final String funcName;
    private final Object[] params;

    public BatchFuncRunParam(String funcName, Object[] params) {
        this.funcName = funcName;
        this.params = params;
    }

    public String getFuncName() {
        return funcName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BatchFuncRunParam && funcName.equals(((BatchFuncRunParam) o).funcName)
                && Arrays.equals(params, ((BatchFuncRunParam) o).params);
    }

    @Override
    public int hashCode() {
        return funcName.hashCode() * 31 + Arrays.hashCode(params);
    }
}
