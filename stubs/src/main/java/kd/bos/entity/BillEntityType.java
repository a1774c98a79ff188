// Stand-in for the platform class: the type of a bill (metadata kind "bill").
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BillEntityType extends MainEntityType {

    BillEntityType(EntityMeta meta) {
        super(meta);
    }

    /** The fields of the header and of every entry, by name; a header field wins over an entry field. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (DynamicProperty property : type.getProperties().values()) {
                if (!(property.getItemType() instanceof EntryType)) {
                    fields.putIfAbsent(property.getName(), property);
                }
            }
        }
        return fields;
    }
}
