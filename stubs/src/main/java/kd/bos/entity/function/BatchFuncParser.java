// Stand-in for the platform class: kd.bos.entity.function.BatchFuncParser
package kd.bos.entity.function;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.exception.KDBizException;

/**
 * Runs the calls of formula functions in one batch. The functions' bodies belong to the platform,
 * which this stand-in does not hold: a call fails, naming its function.
 */
public class BatchFuncParser {

    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params, CRExpressionContext context, FunctionManage funcLib) {
        for (BatchFuncRunParam param : params) {
            throw new KDBizException("The function " + param.getFuncName() + " is not available.");
        }
        return new HashMap<>();
    }
}
