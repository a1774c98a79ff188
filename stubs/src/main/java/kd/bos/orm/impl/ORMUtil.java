// Stand-in for the platform class: data set rows as plain DynamicObjects.
package kd.bos.orm.impl;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ORMUtil {

    /** One object per row, of a type named typeName with one property per column, named like the column. */
    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> rows, RowMeta rowMeta, String typeName) {
        DynamicObjectType type = new DynamicObjectType(typeName);
        String[] names = rowMeta.getFieldNames();
        for (String name : names) {
            type.addProperty(new DynamicProperty(name, null, null, null));
        }
        DynamicObjectCollection objs = new DynamicObjectCollection(type);
        while (rows.hasNext()) {
            Row row = rows.next();
            DynamicObject obj = objs.addNew();
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
        }
        return objs;
    }
}
