package kd.fi.ai.mservice.builder.getvaluemode;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * A field of the source bill that a value is read from. The variable is the field as the template
 * names it; the full property name is the field of the task's bill type to select, with the entry
 * in front for an entry field ("entryentity.amount").
 */
public class SourceBillFieldMode implements IVariableMode {

    private final String var;
    private final String fullPropName;
    private final IDataEntityProperty sourceField;

    /**
     * A template written for another bill type names that type's fields; they are taken through the
     * task's field map (getCommonAndSourceFieldcol).
     */
    public SourceBillFieldMode(ISingleTaskContext taskContext, String var) {
        this.var = var;
        String field = taskContext.getCommonAndSourceFieldcol().getOrDefault(var, var);
        MainEntityType entityType = taskContext.getSrcEntityType();
        String[] parts = field.split("\\.");
        IDataEntityProperty property = null;
        if (entityType != null) {
            boolean entryPath = parts.length > 1 && !parts[0].equals(entityType.getName()) && entityType.getAllEntities().containsKey(parts[0]);
            property = entityType.findProperty(entryPath ? parts[1] : parts[0]);
            if (!entryPath && property != null && property.getParent() != null && !entityType.getName().equals(property.getParent().getName())) {
                field = property.getParent().getName() + "." + field;
            }
        }
        this.fullPropName = field;
        this.sourceField = property;
    }

    @Override
    public String getVar() {
        return var;
    }

    public String getFullPropName() {
        return fullPropName;
    }

    /**
     * The property of the bill type; its parent is the bill or the entry that holds it. Null when
     * the bill type has no such field.
     */
    public IDataEntityProperty getSourceField() {
        return sourceField;
    }
}
