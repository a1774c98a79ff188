/*
 * Carries one business voucher row: the source bill it came from (id, number, type), the template,
 * book type, org and period it was built under, its creation time, and two voucher ids. All are
 * plain fields with no logic.
 */
package kd.fi.ai;

import java.util.Date;

/**
 * A business voucher kept in the middle table ai_midlebizvoucher for a later GL voucher.
 */
public class MidleBizVoucher {

    /**
     * Matches DapTracker's billtype, sourcebillid and vchtemplateid fields in name and type,
     * though the two classes share no code.
     */
    private Long sourcebillid;
    private String billtype;
    private String vchtemplateid;
    private Long bookTypeId;
    /**
     * A mutable java.util.Date handed in and out as the same instance, so edits made elsewhere
     * reach this row.
     */
    private Date createTime;
    private Long orgId;
    private Long periodId;
    private String opr;
    private String reoper;
    /**
     * Kept as text beside the numeric sourcebillid.
     */
    private String sourcebillno;
    /**
     * Voucherid and bizvoucherid are held apart, both boxed and null until set; nothing here ties
     * one to the other.
     */
    private Long voucherid;
    private Long bizvoucherid;

    public Long getSourcebillid() {
        return sourcebillid;
    }

    public void setSourcebillid(Long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public String getVchtemplateid() {
        return vchtemplateid;
    }

    public void setVchtemplateid(String vchtemplateid) {
        this.vchtemplateid = vchtemplateid;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getOpr() {
        return opr;
    }

    public void setOpr(String opr) {
        this.opr = opr;
    }

    public String getReoper() {
        return reoper;
    }

    public void setReoper(String reoper) {
        this.reoper = reoper;
    }

    public String getSourcebillno() {
        return sourcebillno;
    }

    public void setSourcebillno(String sourcebillno) {
        this.sourcebillno = sourcebillno;
    }

    public Long getVoucherid() {
        return voucherid;
    }

    public void setVoucherid(Long voucherid) {
        this.voucherid = voucherid;
    }

    public Long getBizvoucherid() {
        return bizvoucherid;
    }

    public void setBizvoucherid(Long bizvoucherid) {
        this.bizvoucherid = bizvoucherid;
    }
}
