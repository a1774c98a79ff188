/*
 * Ignores the row and returns the value it was built with; it reads no source field variables.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The same value on every row.
 */
public class ConstMode<T> implements IGetValueMode<T> {

    private final Object value;

    /**
     * The value must be a T.
     */
    public ConstMode(Object value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, DynamicObject extRow) {
        // An unchecked cast, so a value that is not a T fails only where the caller uses it.
        return (T) value;
    }

    @Override
    public List<IVariableMode> getVars() {
        return Collections.emptyList();
    }
}
