/*
 * Groups the bills of one entity type and event class in a build run, together with the ids of the
 * templates to use for their vouchers. It is a mutable bean whose getters hand out the live
 * collections.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Bills of one type in a build run, with the templates to build their vouchers with.
 */
public class SelectedSourceBill {

    private String entityNumber;
    private long eventClassId;
    /**
     * Typed Object so ids of any type fit; as a HashSet it keeps a repeated id only once.
     */
    private Set<Object> billIds = new HashSet<>();
    /**
     * An ArrayDeque rejects null elements, so a null template id cannot be added here.
     */
    private Deque<Long> templateIds = new ArrayDeque<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getEventClassId() {
        return eventClassId;
    }

    public void setEventClassId(long eventClassId) {
        this.eventClassId = eventClassId;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public Deque<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(Deque<Long> templateIds) {
        this.templateIds = templateIds;
    }
}
