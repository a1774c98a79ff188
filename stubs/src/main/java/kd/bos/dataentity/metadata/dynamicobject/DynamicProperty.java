// Stand-in for the platform class: a property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final String refEntity;
    private final DynamicObjectType itemType;
    IDataEntityType parent;

    /**
     * Stand-in only: refEntity is the entity a reference or multi-base-data property points at,
     * itemType the row type of an entry or multi-base-data property; else null.
     */
    public DynamicProperty(String name, String alias, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.alias = alias;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public Object getValueFast(DynamicObject obj) {
        return obj.get(name);
    }

    /** Stand-in only. */
    public String getRefEntity() {
        return refEntity;
    }

    /** Stand-in only. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
