/*
 * Mutable event generation rule: source page and entry, event class and type, bill number and org
 * fields, whether it is accounted, the fields read for the event header, and the rule lines both
 * in full and split into groups. Scalars are set through setters; the three collections are final
 * and filled through their getters.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 事件生成规则：来源单据及实体、业务大类/小类、事件头取数字段、规则行及其分组
 */
public class EventRuleModelCfg implements Serializable {

    private Long id;
    private Boolean enable;
    private Long eventClassId;
    private Long eventTypeId;
    private String sourcePage;
    private String sourceEntry;
    private String billNoField;
    private String orgField;
    /**
     * Primitive, so it defaults to false until setAccount is called.
     */
    private boolean account;
    private final BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos = new BaseMutableArrayMapStorage<>();
    /**
     * All lines of the rule, kept separate from eventRuleLineGroups, which holds lines grouped for
     * shared queries.
     */
    private final List<EventRuleLineCfg> eventRuleLineCfgs = new ArrayList<>();
    private final List<EventRuleLineGroup> eventRuleLineGroups = new ArrayList<>();

    /**
     * Returns the id typed as Object; null when never set.
     */
    public Object getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Long getEventClassId() {
        return eventClassId;
    }

    public void setEventClassId(Long eventClassId) {
        this.eventClassId = eventClassId;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public void setEventTypeId(Long eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public String getSourcePage() {
        return sourcePage;
    }

    public void setSourcePage(String sourcePage) {
        this.sourcePage = sourcePage;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public String getBillNoField() {
        return billNoField;
    }

    public void setBillNoField(String billNoField) {
        this.billNoField = billNoField;
    }

    public String getOrgField() {
        return orgField;
    }

    public void setOrgField(String orgField) {
        this.orgField = orgField;
    }

    /**
     * 事件是否需要核算（生成子分类账）
     */
    public boolean isAccount() {
        return account;
    }

    public void setAccount(boolean account) {
        this.account = account;
    }

    /**
     * 事件头从来源单据读取的字段
     */
    public BaseMutableArrayMapStorage<String, FieldAliasInfo> getFieldAliasInfos() {
        return fieldAliasInfos;
    }

    public List<EventRuleLineCfg> getEventRuleLineCfgs() {
        return eventRuleLineCfgs;
    }

    public List<EventRuleLineGroup> getEventRuleLineGroups() {
        return eventRuleLineGroups;
    }
}
