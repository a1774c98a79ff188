// Stand-in for the platform class: the type of an entry's rows.
package kd.bos.entity;

public class EntryType extends EntityType {

    EntryType(EntityMeta meta, EntityType parent) {
        super(meta, parent);
    }
}
