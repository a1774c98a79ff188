// Stand-in for the platform class: kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam
package kd.bos.ext.fi.ai.presetcf;

/**
 * An entry whose preset cash flow item is looked up: its account, assist group, direction and the
 * item type ("1" main, "3" supplementary).
 */
public class PresetCashFlowItemParam {

    private String acctLongnumber;
    private long assgrp;
    private String dc;
    private String itemType;
    private long acctId;

    public void setAcctLongnumber(String acctLongnumber) {
        this.acctLongnumber = acctLongnumber;
    }

    public long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(long assgrp) {
        this.assgrp = assgrp;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public long getAcctId() {
        return acctId;
    }

    public void setAcctId(long acctId) {
        this.acctId = acctId;
    }
}
