// Stand-in for the platform class: the type of an entity's header rows, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    private final Class<?> beanClass;

    MainEntityType(EntityMeta meta) {
        this(meta, null);
    }

    /** Stand-in only: with a bean class, the type that OrmUtils gives for that class. */
    public MainEntityType(EntityMeta meta, Class<?> beanClass) {
        super(meta, null);
        this.beanClass = beanClass;
    }

    public String getDBRouteKey() {
        return getMeta().route;
    }

    /** The property of that name in the header or in any entry, or null. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            if (type.getProperty(name) != null) {
                return type.getProperty(name);
            }
        }
        return null;
    }

    /** This type and every entry and sub-entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        addEntities(this, all);
        return all;
    }

    private static void addEntities(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.getItemType() instanceof EntryType) {
                addEntities((EntryType) property.getItemType(), all);
            }
        }
    }

    /** Stand-in only: the bean class of a type from OrmUtils, else null. */
    public Class<?> getBeanClass() {
        return beanClass;
    }
}
