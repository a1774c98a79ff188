package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * The value of one source bill field, as it is on the row.
 */
public class AutoMode<T> implements IGetValueMode<T> {

    private final SourceBillFieldMode field;

    public AutoMode(ISingleTaskContext taskContext, String propName) {
        this.field = new SourceBillFieldMode(taskContext, propName);
    }

    /**
     * Null when the row has no such field.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, DynamicObject extRow) {
        return (T) FormulaMode.getVarValue(fldProperties, field.getVar(), row, extRow);
    }

    @Override
    public List<IVariableMode> getVars() {
        return Collections.singletonList(field);
    }
}
