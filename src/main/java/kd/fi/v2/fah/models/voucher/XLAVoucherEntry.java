/*
 * Holds one XLA entry line read from a Row, as the source of a merged ledger voucher entry.
 * FahVoucherEntryGroupKey turns its account, dimension, currency, unit, cash-flow ids, direction
 * and needMerge flag into a grouping key. The amounts, quantity and price are carried alongside.
 * Organization and period are the only fields with setters, so a caller can overwrite them after
 * construction.
 */
package kd.fi.v2.fah.models.voucher;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;

/**
 * XLA的一条分录（t_fah_ae_lines）；组织与期间取自其XLA头
 */
public class XLAVoucherEntry {

    private Long id;
    private Long entryId;
    private Long accountId;
    private Long assgrpId;
    private String businessnum;
    private String description;
    private Date expireDate;
    private BigDecimal localDebit;
    private BigDecimal localCredit;
    private BigDecimal oriDebit;
    private BigDecimal oriCredit;
    private BigDecimal qty;
    private BigDecimal price;
    private BigDecimal localExchangeRate;
    private BigDecimal maincfamount;
    private BigDecimal supcfamount;
    private Long maincfassgrp;
    private Long maincfitemID;
    private Long supcfitemID;
    private Long oriCurrencyId;
    private String srcBillno;
    private Long unitId;
    private Long lineTypeId;
    private int seq;
    /**
     * Set once from fentrydc; a null or non-numeric column makes the constructor throw
     * NumberFormatException.
     */
    private final int dcDirectory;
    /**
     * Final. When false, the entry group key falls back to the entry id, so the line stays on its
     * own.
     */
    private final boolean needMerge;
    private Long orgId;
    private Long periodId;

    public XLAVoucherEntry(Row row) {
        this.id = XLAVoucher.nz(row.getLong("fid"));
        this.entryId = XLAVoucher.nz(row.getLong("fentryid"));
        this.accountId = XLAVoucher.nz(row.getLong("faccountid"));
        this.assgrpId = XLAVoucher.nz(row.getLong("fassgrpid"));
        this.businessnum = row.getString("fbusinessnum");
        this.description = row.getString("fdescription");
        this.expireDate = row.getDate("fexpire_date");
        this.localDebit = XLAVoucher.nz(row.getBigDecimal("flocal_debit"));
        this.localCredit = XLAVoucher.nz(row.getBigDecimal("flocal_credit"));
        this.oriDebit = XLAVoucher.nz(row.getBigDecimal("fori_debit"));
        this.oriCredit = XLAVoucher.nz(row.getBigDecimal("fori_credit"));
        this.qty = XLAVoucher.nz(row.getBigDecimal("fquantity"));
        this.price = XLAVoucher.nz(row.getBigDecimal("fprice"));
        this.localExchangeRate = XLAVoucher.nz(row.getBigDecimal("flocal_exchangerate"));
        this.maincfamount = XLAVoucher.nz(row.getBigDecimal("fmaincf_amount"));
        this.supcfamount = XLAVoucher.nz(row.getBigDecimal("fsupcf_amount"));
        this.maincfassgrp = XLAVoucher.nz(row.getLong("fmaincf_assgrpid"));
        this.maincfitemID = XLAVoucher.nz(row.getLong("fmaincf_itemid"));
        this.supcfitemID = XLAVoucher.nz(row.getLong("fsupcf_itemid"));
        this.oriCurrencyId = XLAVoucher.nz(row.getLong("fcurrencyid"));
        this.srcBillno = row.getString("fsrc_billno");
        this.unitId = XLAVoucher.nz(row.getLong("fmeasureunitid"));
        this.lineTypeId = XLAVoucher.nz(row.getLong("flinetypeid"));
        // A missing seq reads as 0.
        this.seq = null == row.getInteger("fseq") ? 0 : row.getInteger("fseq");
        this.dcDirectory = Integer.parseInt(row.getString("fentrydc"));
        // Only the exact string "0" turns merging off; a null, "1" or any other value leaves
        // needMerge true.
        this.needMerge = !"0".equals(row.getString("fneedmerge"));
        // Organization and period first come from this row's own columns, with 0L when missing;
        // the setters let a caller replace them.
        this.orgId = XLAVoucher.nz(row.getLong("forgid"));
        this.periodId = XLAVoucher.nz(row.getLong("fperiodid"));
    }

    public Long getId() {
        return id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public String getBusinessnum() {
        return businessnum;
    }

    public String getDescription() {
        return description;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public BigDecimal getLocalDebit() {
        return localDebit;
    }

    public BigDecimal getLocalCredit() {
        return localCredit;
    }

    public BigDecimal getOriDebit() {
        return oriDebit;
    }

    public BigDecimal getOriCredit() {
        return oriCredit;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getLocalExchangeRate() {
        return localExchangeRate;
    }

    public BigDecimal getMaincfamount() {
        return maincfamount;
    }

    public BigDecimal getSupcfamount() {
        return supcfamount;
    }

    public Long getMaincfassgrp() {
        return maincfassgrp;
    }

    public Long getMaincfitemID() {
        return maincfitemID;
    }

    public Long getSupcfitemID() {
        return supcfitemID;
    }

    public Long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public String getSrcBillno() {
        return srcBillno;
    }

    public Long getUnitId() {
        return unitId;
    }

    public Long getLineTypeId() {
        return lineTypeId;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * 1 借方，-1 贷方
     */
    public int getDcDirectory() {
        return dcDirectory;
    }

    /**
     * FahVoucherEntryGroupKey reads this flag; false gives a one-element key of the entry id.
     */
    public boolean isNeedMerge() {
        return needMerge;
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
}
