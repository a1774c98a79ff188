// Stand-in for the platform class: the formula functions a formula may call.
package kd.bos.entity.function;

public class FunctionManage {

    private final FunctionTypes types;

    private FunctionManage(FunctionTypes types) {
        this.types = types;
    }

    public static FunctionManage get(FunctionTypes types) {
        return new FunctionManage(types);
    }

    public boolean contains(String funcName) {
        return types.getNames().contains(funcName);
    }
}
