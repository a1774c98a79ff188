/*
 * Dispatch schemes of one source bill type: its pk field, the field the bill org is read from, and
 * which scheme applies to each org.
 */
package kd.fi.v2.fah.models.event.dispatch;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 一种单据的分流方案集：主键、用途组织字段，组织到分流方案的对应
 */
public class EventDispatchSchemeCollection implements Serializable {

    private final String srcBillType;
    private final String primaryKey;
    private final String billOrgValueSource;
    /**
     * Org id -> dispatch scheme id; a HashMap, so each org has at most one scheme and putting an
     * org again replaces it.
     */
    private final Map<Long, Long> orgToDispatchScheme = new HashMap<>();

    public EventDispatchSchemeCollection(String srcBillType, String primaryKey, String billOrgValueSource) {
        this.srcBillType = srcBillType;
        this.primaryKey = primaryKey;
        this.billOrgValueSource = billOrgValueSource;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getBillOrgValueSource() {
        return billOrgValueSource;
    }

    public Map<Long, Long> getOrgToDispatchScheme() {
        return orgToDispatchScheme;
    }
}
