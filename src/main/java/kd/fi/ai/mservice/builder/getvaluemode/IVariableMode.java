package kd.fi.ai.mservice.builder.getvaluemode;

/**
 * A variable a value is computed from.
 */
public interface IVariableMode {

    /**
     * The variable's name, as written in the template.
     */
    String getVar();
}
