/*
 * Value setting holding, in order, the fields to read a value from; the list is built empty and
 * filled through ofField or the returned list.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 取值设置：依次取值的字段
 */
public class DynamicExtractFieldValueSetData implements Serializable {

    private final List<DynamicExtractFieldValueSet> fieldValueSetList = new ArrayList<>();

    /**
     * 只取一个字段的取值设置；字段为空时返回 null
     */
    public static DynamicExtractFieldValueSetData ofField(String field) {
        // Both null and "" give null, so callers get either null or a setting with exactly one
        // field; ofField("amount") gives a one-item list.
        if (null == field || field.isEmpty()) {
            return null;
        }
        DynamicExtractFieldValueSetData data = new DynamicExtractFieldValueSetData();
        data.fieldValueSetList.add(new DynamicExtractFieldValueSet(field));
        return data;
    }

    public List<DynamicExtractFieldValueSet> getFieldValueSetList() {
        return fieldValueSetList;
    }
}
