/*
 * Value zone of a dispatch scheme: one bill entity, the ready-made select and order-by strings for
 * it, the alias of the entry id, the condition fields, and per-org rule data looked up by
 * condition values. The strings are fixed at construction; the field list and lookup map are
 * filled through their getters.
 */
package kd.fi.v2.fah.models.event.dispatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 分流方案的值域：一个单据实体上的条件字段，及按组织、条件值查找的规则数据
 */
public class ValueZone implements Serializable {

    private final String entityName;
    private final String selector;
    private final String orderBy;
    private final String billEntryIdAlias;
    /**
     * Condition fields with the aliases they are selected under; the getter returns the live list.
     */
    private final List<ConditionField> orgConditionFieldList = new ArrayList<>();
    /**
     * Org id -> (list of condition values -> rule data); callers fill and read it through
     * getLookupRuleMap.
     */
    private final Map<Long, BaseMutableArrayMapStorage<List<Object>, EventDispatchRuleData>> lookupRuleMap = new HashMap<>();

    public ValueZone(String entityName, String selector, String orderBy, String billEntryIdAlias) {
        this.entityName = entityName;
        this.selector = selector;
        this.orderBy = orderBy;
        this.billEntryIdAlias = billEntryIdAlias;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * 查询字段：单据主键 fid、单据编号、组织 forgid、分录主键及条件字段
     */
    public String getSelector() {
        return selector;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /**
     * Alias under which the entry pk appears in the rows selected with getSelector.
     */
    public String getBillEntryIdAlias() {
        return billEntryIdAlias;
    }

    public List<ConditionField> getOrgConditionFieldList() {
        return orgConditionFieldList;
    }

    public Map<Long, BaseMutableArrayMapStorage<List<Object>, EventDispatchRuleData>> getLookupRuleMap() {
        return lookupRuleMap;
    }
}
