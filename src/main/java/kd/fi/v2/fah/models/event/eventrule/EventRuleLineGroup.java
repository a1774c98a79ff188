/*
 * Rule lines whose amount fields sit on the same entity, read with one query, together with the
 * select field set keyed by configured field code and the fixed order-by for that query. Lines and
 * fields are added through the returned live collections.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 金额字段在同一实体上的规则行，一次查询取数；字段集以配置的字段编码为键
 */
public class EventRuleLineGroup implements Serializable {

    private final List<EventRuleLineCfg> eventRuleLineCfgs = new ArrayList<>();
    private final BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos = new BaseMutableArrayMapStorage<>();
    /**
     * Fixed at construction, so all lines in the group are read in one ordering.
     */
    private final String orderBy;

    public EventRuleLineGroup(String orderBy) {
        this.orderBy = orderBy;
    }

    public List<EventRuleLineCfg> getEventRuleLineCfgs() {
        return eventRuleLineCfgs;
    }

    public BaseMutableArrayMapStorage<String, FieldAliasInfo> getFieldAliasInfos() {
        return fieldAliasInfos;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
