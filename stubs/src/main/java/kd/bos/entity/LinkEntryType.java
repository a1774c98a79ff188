// Stand-in for the platform class: the type of a link entry's rows (an entry whose metadata kind is "link").
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    LinkEntryType(EntityMeta meta, EntityType parent) {
        super(meta, parent);
    }
}
