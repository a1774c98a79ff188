/*
 * Reads one field from a query row by looking up its read position in the alias map, then indexing
 * the data array there.
 */
package kd.fi.v2.fah.models.xla;

import java.io.Serializable;

import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 从读取数组中取一个字段的值
 */
public class AutoSetValueHandle implements Serializable {

    private final String fieldNum;

    public AutoSetValueHandle(String fieldNum) {
        this.fieldNum = fieldNum;
    }

    public Object getValue(Object[] data, BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos) {
        FieldAliasInfo info = fieldAliasInfos.get(fieldNum);
        // A field number missing from the alias map gives null instead of indexing the row.
        return null == info ? null : data[info.getReadPos()];
    }
}
