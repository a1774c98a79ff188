// Stand-in for the platform class: deletes rows with their entries through the ORM.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the rows that pass the filters; the number of header rows deleted. */
    public static int delete(String entity, QFilter[] filters) {
        return ORM.create().delete(EntityMetadataCache.getDataEntityType(entity), ORM.create().queryPrimaryKeys(entity, filters, null, -1));
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return ORM.create().delete(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }
}
