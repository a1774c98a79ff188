/*
 * Serializable holder for one account book's identifiers: the book itself, its organization, base
 * currency, book type, account table, period type, current period and rate table. Every field is a
 * boxed Long that stays null until its setter runs. The getters hand back exactly what was stored,
 * so any consumer must handle null for a field that was never filled.
 */
package kd.fi.v2.fah.models.xla;

import java.io.Serializable;

/**
 * 账簿
 */
public class XLAAccountBook implements Serializable {

    private Long id;
    private Long orgId;
    private Long currencyId;
    private Long bookTypeId;
    private Long accountTableId;
    private Long periodTypeId;
    private Long currPeriodId;
    private Long rateTableId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public Long getRateTableId() {
        return rateTableId;
    }

    public void setRateTableId(Long rateTableId) {
        this.rateTableId = rateTableId;
    }
}
