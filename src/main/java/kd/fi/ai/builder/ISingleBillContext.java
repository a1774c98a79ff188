package kd.fi.ai.builder;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The state of one source bill while its voucher is built.
 */
public interface ISingleBillContext {

    void setTaskContext(ISingleTaskContext taskContext);

    void setSrcBillId(Object srcBillId);

    Object getSrcBillId();

    String getSrcBillNo();

    void setSrcBillNo(String srcBillNo);

    /**
     * The row of the bill the voucher header's values are read from, and its properties by
     * variable.
     */
    DynamicObject getHeadRow();

    Map<String, DynamicProperty> getHeadFldProperties();

    void setHeadRow(DynamicObject headRow, Map<String, DynamicProperty> headFldProperties);

    Date getBookedDate();

    void setBookedDate(Date bookedDate);

    Date getBizDate();

    void setBizDate(Date bizDate);
}
