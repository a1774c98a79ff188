// Stand-in for the platform class: the type of the rows of an entry inside an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    SubEntryType(EntityMeta meta, EntityType parent) {
        super(meta, parent);
    }
}
