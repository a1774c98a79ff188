package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * A value handle compiled from a template setting. Compile chooses how the value is got; the
 * subclasses call it from their constructors once their settings are set.
 */
public abstract class AbstractGetValueHandle<T> implements IGetValueHandle {

    protected ISingleTaskContext taskContext;
    protected String description;

    public AbstractGetValueHandle(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public abstract void Compile();

    /**
     * The source fields the value is computed from, to be selected from the source bill.
     */
    public abstract List<IVariableMode> getVars();

    @Override
    public abstract T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);

    @Override
    public String getDescription() {
        return description;
    }
}
