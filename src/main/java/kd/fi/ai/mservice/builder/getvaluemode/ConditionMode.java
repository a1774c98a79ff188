package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * A condition on a source row: a formula that holds when its value is true.
 */
public class ConditionMode extends FormulaMode<Boolean> {

    public ConditionMode(ISingleTaskContext taskContext, String formula) {
        super(taskContext, formula);
    }

    @Override
    public Boolean GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, DynamicObject extRow) {
        Object value = super.GetValue(fldProperties, row, extRow);
        return Boolean.TRUE.equals(value);
    }
}
