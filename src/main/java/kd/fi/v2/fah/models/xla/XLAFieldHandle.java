/*
 * Supplies one column value for an XLA header or line. The value is either a source field, read
 * from the query row at its alias position, or a constant parsed once at construction. execute
 * writes that value into the insert buffer at this handle's column index.
 */
package kd.fi.v2.fah.models.xla;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.storage.impl.SupplementaryField;

/**
 * 核算规则的字段取值：把来源单据字段的值或规则上的常量写入XLA头或分录的一列。
 * 常量按文本配置：整数为 Long，带小数点的数为 BigDecimal，其余为文本。
 */
public class XLAFieldHandle implements Serializable {

    /**
     * Column position in the insert buffer that execute writes to.
     */
    private final int index;
    private final String field;
    private final Object value;

    public XLAFieldHandle(int index, String field, String value) {
        this.index = index;
        this.field = field;
        // Examples: "12" becomes Long 12, "-0.5" and ".5" become BigDecimal, "1." and "abc" stay
        // text, and null stays null. A digit string beyond the Long range makes Long.valueOf
        // throw.
        this.value = null == value ? null : value.matches("-?\\d+") ? (Object) Long.valueOf(value)
                : value.matches("-?\\d*\\.\\d+") ? new BigDecimal(value) : value;
    }

    public XLAFieldHandle getGetValueHandle() {
        return this;
    }

    /**
     * 字段值与常量逐行取得，不需要批量预取
     */
    public boolean isBatchGetValue() {
        return false;
    }

    public void batchExecute(Collection<Object[]> values, BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos) {
    }

    /**
     * 字段值与常量不随账簿的组织、日期、科目表变化
     */
    public void preSupData(SupplementaryField supplementaryField) {
    }

    public Object getValue(Object[] data, BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos) {
        // When a field is set, the constant is ignored. The field must be in the alias map,
        // because its read position is used directly.
        return null == field ? value : data[fieldAliasInfos.get(field).getReadPos()];
    }

    public void execute(Object[] data, BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos, ISqlParamBuffer buffer) {
        buffer.set(index, getValue(data, fieldAliasInfos));
    }

    public String getField() {
        return field;
    }
}
