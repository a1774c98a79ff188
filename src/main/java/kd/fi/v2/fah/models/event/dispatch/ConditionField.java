/*
 * Immutable pair of a dispatch condition field and the alias it is selected under, so each query
 * row can be read back by alias.
 */
package kd.fi.v2.fah.models.event.dispatch;

import java.io.Serializable;

/**
 * 分流条件字段及其查询别名
 */
public class ConditionField implements Serializable {

    private final String field;
    private final String alias;

    public ConditionField(String field, String alias) {
        this.field = field;
        this.alias = alias;
    }

    public String getField() {
        return field;
    }

    public String getAlias() {
        return alias;
    }
}
