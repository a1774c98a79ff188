// Stand-in for the platform class: the type of base data (metadata kind "basedata").
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    BasedataEntityType(EntityMeta meta) {
        super(meta);
    }

    /** 0 when the base data has no masterid field. */
    public int getMasteridType() {
        return getMeta().fields.containsKey("masterid") ? 1 : 0;
    }
}
