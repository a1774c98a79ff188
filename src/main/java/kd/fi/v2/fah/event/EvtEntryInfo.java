/*
 * Record of one saved event head: event id, bill id, source entry and source entry id, all fixed
 * in the constructor.
 */
package kd.fi.v2.fah.event;

/**
 * 已保存的事件头：事件id、单据id、来源实体及其id
 */
public class EvtEntryInfo {

    private final Long evtPkId;
    private final Long billId;
    private final String sourceEntry;
    private final Long sourceEntryId;

    /**
     * Values are stored exactly as passed; none is checked for null.
     */
    public EvtEntryInfo(Long evtPkId, Long billId, String sourceEntry, Long sourceEntryId) {
        this.evtPkId = evtPkId;
        this.billId = billId;
        this.sourceEntry = sourceEntry;
        this.sourceEntryId = sourceEntryId;
    }

    public Long getEvtPkId() {
        return evtPkId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }
}
