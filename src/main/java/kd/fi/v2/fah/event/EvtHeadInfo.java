/*
 * Mutable tally for one event head while it is being built. It holds the bill id and event head
 * id, counts all lines and lines with errors, and a flag that tells whether line status has been
 * written to the database. Both counters start at 0 and can only be increased by one per call.
 */
package kd.fi.v2.fah.event;

/**
 * 构建中的事件头：来源实体id、事件id和事件行统计
 */
public class EvtHeadInfo {

    private Long billId;
    private Long evtHeadId;
    private int totalEvtLineCnt;
    private int errEvtLineCnt;
    private boolean evtLineStatusFlushDBFlag;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEvtHeadId() {
        return evtHeadId;
    }

    public void setEvtHeadId(Long evtHeadId) {
        this.evtHeadId = evtHeadId;
    }

    public void addTotalEvtLineCnt() {
        totalEvtLineCnt++;
    }

    public void addErrEvtLineCnt() {
        errEvtLineCnt++;
    }

    public int getErrEvtLineCnt() {
        return errEvtLineCnt;
    }

    public boolean isEvtLineStatusFlushDBFlag() {
        return evtLineStatusFlushDBFlag;
    }

    public void setEvtLineStatusFlushDBFlag(boolean evtLineStatusFlushDBFlag) {
        this.evtLineStatusFlushDBFlag = evtLineStatusFlushDBFlag;
    }
}
