/*
 * Dispatch scheme of a source bill type: the bill pk and bill number fields, a default org and the
 * value zones that hold the conditions. The scalar fields are fixed at construction; value zones
 * are added through the returned list.
 */
package kd.fi.v2.fah.models.event.dispatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分流方案：来源单据的主键、编号字段，默认组织，值域
 */
public class EventDispatchScheme implements Serializable {

    private final Long id;
    private final String srcBillType;
    private final String billPkField;
    private final String billNoField;
    private final Long defaultOrg;
    /**
     * Starts empty and is filled through getDefinedValueZones; the getter returns the live list.
     */
    private final List<ValueZone> definedValueZones = new ArrayList<>();

    public EventDispatchScheme(Long id, String srcBillType, String billPkField, String billNoField, Long defaultOrg) {
        this.id = id;
        this.srcBillType = srcBillType;
        this.billPkField = billPkField;
        this.billNoField = billNoField;
        this.defaultOrg = defaultOrg;
    }

    public Long getId() {
        return id;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public String getBillPkField() {
        return billPkField;
    }

    public String getBillNoField() {
        return billNoField;
    }

    public Long getDefaultOrg() {
        return defaultOrg;
    }

    public List<ValueZone> getDefinedValueZones() {
        return definedValueZones;
    }
}
