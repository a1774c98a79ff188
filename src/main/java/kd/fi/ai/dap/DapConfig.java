package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.List;

/**
 * The voucher building settings of one source bill type (ai_dapconfig).
 */
public class DapConfig {

    private String billentity;
    private long eventClassID;
    private boolean entrysum;
    private boolean delaybuildevent;
    private boolean savebizvoucherentry;
    private List<String> bizOrgFields = new ArrayList<>();

    public String getBillentity() {
        return billentity;
    }

    public void setBillentity(String billentity) {
        this.billentity = billentity;
    }

    public long getEventClassID() {
        return eventClassID;
    }

    public void setEventClassID(long eventClassID) {
        this.eventClassID = eventClassID;
    }

    /** Entries are summed by their group fields before vouchers are built. */
    public boolean isEntrysum() {
        return entrysum;
    }

    public void setEntrysum(boolean entrysum) {
        this.entrysum = entrysum;
    }

    public boolean isDelaybuildevent() {
        return delaybuildevent;
    }

    public void setDelaybuildevent(boolean delaybuildevent) {
        this.delaybuildevent = delaybuildevent;
    }

    public boolean isSavebizvoucherentry() {
        return savebizvoucherentry;
    }

    public void setSavebizvoucherentry(boolean savebizvoucherentry) {
        this.savebizvoucherentry = savebizvoucherentry;
    }

    /** The bill's business org fields, given comma separated in ai_dapconfig. */
    public List<String> getBizOrgFields() {
        return bizOrgFields;
    }

    public void setBizOrgFields(List<String> bizOrgFields) {
        this.bizOrgFields = bizOrgFields;
    }
}
