package kd.fi.ai.function;

import kd.bos.entity.function.FunctionTypes;

/**
 * The formula functions of voucher templates.
 */
public class DapFunctionTypes {

    public static FunctionTypes get() {
        return new FunctionTypes();
    }
}
