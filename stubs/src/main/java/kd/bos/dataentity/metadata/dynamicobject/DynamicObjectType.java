// Stand-in for the platform class: the type of a DynamicObject, with its properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final IDataEntityType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private ISimpleProperty primaryKey;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    protected DynamicObjectType(String name, IDataEntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    /** The property of that name, or null. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    /** The primary key; null for a type of plain rows, whose key, if any, is "id". */
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Stand-in only: adds a property, the primary key when it is a simple one given first. */
    public void addProperty(DynamicProperty property) {
        property.parent = this;
        if (properties.isEmpty() && property instanceof ISimpleProperty) {
            primaryKey = (ISimpleProperty) property;
        }
        properties.put(property.getName(), property);
    }
}
