/*
 * Carries one rule's generation input: the task parameters, the rule id, the source system, and
 * the bills and entries to process. Bill type and dispatch id are not stored here but read through
 * FahEvtTaskParam, so replacing the task parameter changes both.
 */
package kd.fi.v2.fah.event;

import java.util.Set;

/**
 * 一条事件生成规则要处理的单据及分录
 */
public class EventGenerateParam {

    private FahEvtTaskParam fahEvtTaskParam;
    private Long ruleId;
    private Integer srcSysType;
    private Long srcSysId;
    private Set<Long> billIds;
    private String sourceEntry;
    private Set<Long> billEntryIds;

    public FahEvtTaskParam getFahEvtTaskParam() {
        return fahEvtTaskParam;
    }

    public void setFahEvtTaskParam(FahEvtTaskParam fahEvtTaskParam) {
        this.fahEvtTaskParam = fahEvtTaskParam;
    }

    public String getBillType() {
        // Returns null when no task parameter has been set, instead of throwing.
        return null == fahEvtTaskParam ? null : fahEvtTaskParam.getBillType();
    }

    public Long getDispatchId() {
        // Same null handling as getBillType; callers unboxing the result must allow for null.
        return null == fahEvtTaskParam ? null : fahEvtTaskParam.getDispatchId();
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Integer getSrcSysType() {
        return srcSysType;
    }

    public void setSrcSysType(Integer srcSysType) {
        this.srcSysType = srcSysType;
    }

    public Long getSrcSysId() {
        return srcSysId;
    }

    public void setSrcSysId(Long srcSysId) {
        this.srcSysId = srcSysId;
    }

    public Set<Long> getBillIds() {
        // Returns the stored set itself, so changes made by the caller are visible through this
        // object.
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public Set<Long> getBillEntryIds() {
        return billEntryIds;
    }

    public void setBillEntryIds(Set<Long> billEntryIds) {
        this.billEntryIds = billEntryIds;
    }
}
