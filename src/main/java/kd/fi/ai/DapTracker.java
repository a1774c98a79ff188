/*
 * Records which voucher a source bill produced, along with the org, period, book type, template
 * and time of creation, as plain fields set before the row is saved. Nothing here checks or
 * derives them.
 */
package kd.fi.ai;

import java.util.Date;

/**
 * The link of a source bill to the voucher built from it, saved as an ai_daptracker row.
 */
public class DapTracker {

    /**
     * Billtype and sourcebillid together name the source bill and voucherid the voucher built from
     * it; every id is boxed and stays null until set.
     */
    private String billtype;
    private Long sourcebillid;
    private Long voucherid;
    private Long orgid;
    private Long periodid;
    private Long booktypeid;
    /**
     * A mutable java.util.Date that the getter and setter pass as the same instance, so changing
     * it elsewhere alters this tracker.
     */
    private Date createdate;
    /**
     * Held as a String, the same type as a template's id.
     */
    private String vchtemplateid;
    private String oper;
    private String reoper;

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public Long getSourcebillid() {
        return sourcebillid;
    }

    public void setSourcebillid(Long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    public Long getVoucherid() {
        return voucherid;
    }

    public void setVoucherid(Long voucherid) {
        this.voucherid = voucherid;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Long getBooktypeid() {
        return booktypeid;
    }

    public void setBooktypeid(Long booktypeid) {
        this.booktypeid = booktypeid;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public String getVchtemplateid() {
        return vchtemplateid;
    }

    public void setVchtemplateid(String vchtemplateid) {
        this.vchtemplateid = vchtemplateid;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getReoper() {
        return reoper;
    }

    public void setReoper(String reoper) {
        this.reoper = reoper;
    }
}
