package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One way of getting a value from a source row: a constant, a source field or a formula.
 */
public interface IGetValueMode<T> {

    /**
     * The value on a source row; fldProperties gives, for each variable, its property in the row.
     */
    T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, DynamicObject extRow);

    /**
     * The source fields the value is computed from.
     */
    List<IVariableMode> getVars();
}
