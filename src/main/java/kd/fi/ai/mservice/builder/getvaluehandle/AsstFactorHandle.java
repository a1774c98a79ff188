package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.fi.ai.builder.ISingleTaskContext;

/**
 * The value of a dimension mapping factor, read from a source bill field.
 */
public class AsstFactorHandle<T> extends SourceFieldGetHandle<T> {

    public AsstFactorHandle(ISingleTaskContext taskContext, String propName, T defValue) {
        super(taskContext, propName, defValue);
    }
}
