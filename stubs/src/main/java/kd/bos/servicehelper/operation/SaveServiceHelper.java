// Stand-in for the platform class: saves DynamicObjects, or beans of an OrmUtils type, through the ORM (upsert by primary key).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    /** The objects saved, their new ids set. */
    public static Object[] save(DynamicObject[] objs) {
        return ORM.create().save(objs);
    }

    /** Saves DynamicObjects, and beans as the entity of the type; the beans' ids are set after the save. */
    public static Object[] save(IDataEntityType type, Object[] objs) {
        EntityType entityType = EntityMetadataCache.getDataEntityType(type.getName());
        DynamicObject[] dyns = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            dyns[i] = objs[i] instanceof DynamicObject ? (DynamicObject) objs[i] : OrmUtils.toDynamicObject(objs[i], entityType);
        }
        ORM.create().save(dyns);
        for (int i = 0; i < objs.length; i++) {
            if (!(objs[i] instanceof DynamicObject)) {
                OrmUtils.copyIds(dyns[i], objs[i]);
            }
        }
        return objs;
    }
}
