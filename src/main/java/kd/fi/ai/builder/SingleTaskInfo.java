/*
 * A mutable holder for one build task's identity and inputs, filled through setters and read
 * through getters with no logic of its own. The list and map fields start empty rather than null,
 * so a task whose collections were never set can be iterated at once. The getters hand out the
 * live collections, so a caller that adds to them changes the task itself. The setters replace a
 * collection outright and keep whatever is passed, null included.
 */
package kd.fi.ai.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One task of a build run: the bills of one type that one template builds for one book.
 */
public class SingleTaskInfo {

    private String taskId;
    private Long bookId;
    private String entityNumber;
    private String templateId;
    /**
     * Typed as Object so that bill keys of any type fit; the other id lists hold Long only.
     */
    private List<Object> srcBillIds = new ArrayList<>();
    private List<Long> histBizVoucherIds = new ArrayList<>();
    private String groupEntryName;
    private List<Long> entryIds = new ArrayList<>();
    /**
     * Keys are untyped and values are Integer counts as stored; nothing here checks or fills them.
     */
    private Map<Object, Integer> attachs = new HashMap<>();
    /**
     * For an event class: a map of event pk to entry pks, or a collection of events.
     */
    private Object eventInfo;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public List<Object> getSrcBillIds() {
        return srcBillIds;
    }

    public void setSrcBillIds(List<Object> srcBillIds) {
        this.srcBillIds = srcBillIds;
    }

    public List<Long> getHistBizVoucherIds() {
        return histBizVoucherIds;
    }

    public void setHistBizVoucherIds(List<Long> histBizVoucherIds) {
        this.histBizVoucherIds = histBizVoucherIds;
    }

    public String getGroupEntryName() {
        return groupEntryName;
    }

    public void setGroupEntryName(String groupEntryName) {
        this.groupEntryName = groupEntryName;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }

    public Map<Object, Integer> getAttachs() {
        return attachs;
    }

    public void setAttachs(Map<Object, Integer> attachs) {
        this.attachs = attachs;
    }

    public Object getEventInfo() {
        return eventInfo;
    }

    /**
     * No type check is made, so readers must handle both shapes described on the field and a null
     * when it is unset.
     */
    public void setEventInfo(Object eventInfo) {
        this.eventInfo = eventInfo;
    }
}
