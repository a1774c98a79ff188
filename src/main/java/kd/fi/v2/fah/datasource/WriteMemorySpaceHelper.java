/*
 * Copies one query row into an Object array, putting each field's value at that field's read
 * position.
 */
package kd.fi.v2.fah.datasource;

import kd.bos.algo.Row;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 把查询行按字段的读取位置写入数组
 */
public class WriteMemorySpaceHelper {

    public static Object[] writeDataToSpace(Row row, BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos) {
        // The array length equals the field count, so every readPos must lie from 0 to size - 1;
        // two fields with the same readPos leave only the later value.
        Object[] space = new Object[fieldAliasInfos.size()];
        for (FieldAliasInfo info : fieldAliasInfos) {
            space[info.getReadPos()] = row.get(info.getAlias());
        }
        return space;
    }
}
