// Stand-in for the platform class: an entity or entry type, made from its metadata file (EntityMeta).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Properties: the primary key (a LongProp or VarcharProp), one per field (alias: its column; a
 * multi-base-data field's rows have the key pkid and the reference fbasedataid), and one per entry
 * (its item type the entry's type).
 */
public class EntityType extends DynamicObjectType {

    private final EntityMeta meta;

    EntityType(EntityMeta meta, EntityType parent) {
        super(meta.name, parent);
        this.meta = meta;
        addProperty("string".equals(meta.pk.type) ? new VarcharProp(meta.pk.name, meta.pk.column)
                : new LongProp(meta.pk.name, meta.pk.column));
        for (EntityMeta.Field field : meta.fields.values()) {
            DynamicObjectType rows = null;
            if (field.mulTable != null) {
                rows = new DynamicObjectType(field.mulTable);
                rows.addProperty(new LongProp("pkid", "fpkid"));
                rows.addProperty(new DynamicProperty("fbasedataid", "fbasedataid", field.ref, null));
            }
            addProperty(new DynamicProperty(field.name, field.mulTable != null ? field.mulTable : field.column, field.ref, rows));
        }
        for (EntityMeta entry : meta.entries.values()) {
            EntryType entryType = this instanceof EntryType ? new SubEntryType(entry, this)
                    : "link".equals(entry.kind) ? new LinkEntryType(entry, this) : new EntryType(entry, this);
            addProperty(new DynamicProperty(entry.name, entry.table, null, entryType));
        }
    }

    /** The table. */
    public String getAlias() {
        return meta.table;
    }

    public String getExtendName() {
        return getName();
    }

    /** Stand-in only: the entity's metadata file. */
    public EntityMeta getMeta() {
        return meta;
    }
}
