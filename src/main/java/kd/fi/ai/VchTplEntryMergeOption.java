package kd.fi.ai;

/**
 * Which fields keep the entries of merged GL vouchers apart; entries equal in account, dimensions,
 * currency, direction and cash flow items are always merged.
 */
public class VchTplEntryMergeOption {

    private boolean description;
    private boolean businessNum;
    private boolean expireDate;

    public boolean isDescription() {
        return description;
    }

    public void setDescription(boolean description) {
        this.description = description;
    }

    public boolean isBusinessNum() {
        return businessNum;
    }

    public void setBusinessNum(boolean businessNum) {
        this.businessNum = businessNum;
    }

    public boolean isExpireDate() {
        return expireDate;
    }

    public void setExpireDate(boolean expireDate) {
        this.expireDate = expireDate;
    }
}
