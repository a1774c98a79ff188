/*
 * Value holder for one bill entry that needs no event. It is filled in steps: the bill identity,
 * the dispatch id with its version, the message and the request id. FahNoEvtBillsDao reads it back
 * when writing the row. Fields left unset stay null, or 0 for requestId and version.
 */
package kd.fi.v2.fah.dto;

/**
 * 分流后无需生成事件的单据分录
 */
public class FahTaskNoEvtBillInfo {

    private long requestId;
    private String billType;
    private Long billId;
    private String billNo;
    private String entityName;
    private Long entryId;
    private Long dispatchId;
    private int version;
    private String msg;

    /**
     * Sets the five identity fields together; any argument passed as null is stored as null.
     */
    public void setBillInfo(String billType, Long billId, String billNo, String entityName, Long entryId) {
        this.billType = billType;
        this.billId = billId;
        this.billNo = billNo;
        this.entityName = entityName;
        this.entryId = entryId;
    }

    /**
     * Dispatch id and version are always set as a pair.
     */
    public void setDispatchIdAndVersion(Long dispatchId, int version) {
        this.dispatchId = dispatchId;
        this.version = version;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public String getBillType() {
        return billType;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getDispatchId() {
        return dispatchId;
    }

    public int getVersion() {
        return version;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
