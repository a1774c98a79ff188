/*
 * Keeps the id, number, head row with its property map, booked date and business date of the
 * source bill being processed, plus the task context. Each value is stored exactly as passed and
 * read back unchanged, and all of them start as null.
 */
package kd.fi.ai.mservice.builder.context;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * The state of one source bill while its voucher is built.
 */
public class SingleBillContext implements ISingleBillContext {

    private ISingleTaskContext taskContext;
    private Object srcBillId;
    private String srcBillNo;
    private DynamicObject headRow;
    private Map<String, DynamicProperty> headFldProperties;
    /**
     * Dates are stored by reference, so a caller that later mutates the Date it passed also
     * changes what the getter returns.
     */
    private Date bookedDate;
    private Date bizDate;

    @Override
    public void setTaskContext(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    @Override
    public void setSrcBillId(Object srcBillId) {
        this.srcBillId = srcBillId;
    }

    @Override
    public Object getSrcBillId() {
        return srcBillId;
    }

    @Override
    public String getSrcBillNo() {
        return srcBillNo;
    }

    @Override
    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    @Override
    public DynamicObject getHeadRow() {
        return headRow;
    }

    @Override
    public Map<String, DynamicProperty> getHeadFldProperties() {
        return headFldProperties;
    }

    /**
     * The row and its property map are replaced only together, through this one setter, so they
     * always change as a pair.
     */
    @Override
    public void setHeadRow(DynamicObject headRow, Map<String, DynamicProperty> headFldProperties) {
        this.headRow = headRow;
        this.headFldProperties = headFldProperties;
    }

    @Override
    public Date getBookedDate() {
        return bookedDate;
    }

    @Override
    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    @Override
    public Date getBizDate() {
        return bizDate;
    }

    @Override
    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}
