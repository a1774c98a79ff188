/*
 * Describes one account book's share of a voucher build run: the book, its business org, the
 * period, which kinds of voucher to build, and the source bills grouped as SelectedSourceBill
 * objects. It is a mutable bean with no logic of its own.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.List;

import kd.fi.ai.builder.BuildVoucherType;

/**
 * A book of a build run, with the period and the bills to build vouchers for.
 */
public class SelectedAcctBook {

    private long bookId;
    /**
     * Boxed, unlike bookId and periodId, so it stays null when no business org is set.
     */
    private Long bizOrgId;
    private long periodId;
    /**
     * Starts as BizAndGLVoucher when no setter is called.
     */
    private BuildVoucherType buildVoucherType = BuildVoucherType.BizAndGLVoucher;
    /**
     * Starts empty rather than null; the getter returns this live list, and the setter replaces it
     * without copying.
     */
    private List<SelectedSourceBill> selectedSourceBills = new ArrayList<>();

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public Long getBizOrgId() {
        return bizOrgId;
    }

    public void setBizOrgId(Long bizOrgId) {
        this.bizOrgId = bizOrgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public BuildVoucherType getBuildVoucherType() {
        return buildVoucherType;
    }

    public void setBuildVoucherType(BuildVoucherType buildVoucherType) {
        this.buildVoucherType = buildVoucherType;
    }

    public List<SelectedSourceBill> getSelectedSourceBills() {
        return selectedSourceBills;
    }

    public void setSelectedSourceBills(List<SelectedSourceBill> selectedSourceBills) {
        this.selectedSourceBills = selectedSourceBills;
    }
}
