/*
 * Parameters of one event job: dispatch id, version and bill type. They are set once in the
 * constructor and only read afterwards, since the class has no setters.
 */
package kd.fi.v2.fah.event;

/**
 * 事件生成作业参数：分流方案、版本、单据类型
 */
public class FahEvtTaskParam {

    private Long dispatchId;
    private int version;
    private String billType;

    public FahEvtTaskParam(Long dispatchId, int version, String billType) {
        this.dispatchId = dispatchId;
        this.version = version;
        this.billType = billType;
    }

    public Long getDispatchId() {
        return dispatchId;
    }

    public int getVersion() {
        return version;
    }

    public String getBillType() {
        return billType;
    }
}
