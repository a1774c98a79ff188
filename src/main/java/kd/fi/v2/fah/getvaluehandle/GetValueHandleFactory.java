/*
 * Builds a value reader from a dynamic extract setting that tries the configured fields in order.
 */
package kd.fi.v2.fah.getvaluehandle;

import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;

public class GetValueHandleFactory {

    /**
     * 依次取设置中的字段，返回第一个非空值
     */
    public static IGetValueHandle getGetValueHandle(DynamicExtractFieldValueSetData valueSetData) {
        return (row, fieldAliasInfos) -> {
            for (DynamicExtractFieldValueSet valueSet : valueSetData.getFieldValueSetList()) {
                // Each setting's text value is a field key. An unknown key or a null value moves
                // on to the next setting. For settings [a, b] where a is null in the row and b is
                // 5, the result is 5; if both are null or unknown, the result is null.
                FieldAliasInfo info = fieldAliasInfos.get(valueSet.getTextValue());
                Object value = null == info ? null : row.get(info.getAlias());
                if (null != value) {
                    return value;
                }
            }
            return null;
        };
    }
}
