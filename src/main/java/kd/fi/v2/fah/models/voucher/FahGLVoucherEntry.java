/*
 * Carries one merged ledger voucher entry line. It is filled either from an interface-table row
 * through the Row constructor or through setters. It is then written as one parameter row of a
 * batch insert by appendVoucherData, or onto an entry object that
 * FahGLVoucher.toGLVoucherDynamicObject has already added to its entries collection. The id field
 * holds the fid column, the same column name the header reads as its own id, while entryId names
 * the line itself.
 */
package kd.fi.v2.fah.models.voucher;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;

/**
 * 合并后的总账凭证分录：写入凭证接口表（t_fah_vch_lines）或总账凭证分录表
 */
public class FahGLVoucherEntry {

    private Long entryId;
    private Long id;
    private int seq;
    private Long accountId;
    private Long oriCurrencyId;
    private Long unitId;
    private Long assgrpId;
    private BigDecimal oriDebit;
    private BigDecimal oriCredit;
    private BigDecimal localDebit;
    private BigDecimal localCredit;
    private BigDecimal qty;
    private BigDecimal price;
    private BigDecimal localExchangeRate;
    /**
     * Direction held as an int; both writers turn it into its string form.
     */
    private int dcDirectory;
    private String description;
    private Long maincfitemID;
    private Long maincfassgrp;
    private BigDecimal maincfamount;
    private Long supcfitemID;
    private BigDecimal supcfamount;
    private Date expireDate;
    private String businessNum;
    private Long forgid;
    private Long fperiodid;
    private String sourceBillNo;
    private Long lineTypeId;
    private Long grpKeyHash;
    private boolean merge;

    public FahGLVoucherEntry() {
    }

    /**
     * 从凭证接口表读出的分录
     */
    public FahGLVoucherEntry(Row row) {
        // nz maps missing id and amount columns to 0L and BigDecimal.ZERO; text and date columns
        // stay null.
        this.entryId = XLAVoucher.nz(row.getLong("fentryid"));
        this.id = XLAVoucher.nz(row.getLong("fid"));
        // A missing seq reads as 0.
        this.seq = null == row.getInteger("fseq") ? 0 : row.getInteger("fseq");
        this.accountId = XLAVoucher.nz(row.getLong("faccountid"));
        this.oriCurrencyId = XLAVoucher.nz(row.getLong("fcurrencyid"));
        this.unitId = XLAVoucher.nz(row.getLong("fmeasureunitid"));
        this.assgrpId = XLAVoucher.nz(row.getLong("fassgrpid"));
        this.oriDebit = XLAVoucher.nz(row.getBigDecimal("foriginaldebit"));
        this.oriCredit = XLAVoucher.nz(row.getBigDecimal("foriginalcredit"));
        this.localDebit = XLAVoucher.nz(row.getBigDecimal("flocaldebit"));
        this.localCredit = XLAVoucher.nz(row.getBigDecimal("flocalcredit"));
        this.qty = XLAVoucher.nz(row.getBigDecimal("fquantity"));
        this.price = XLAVoucher.nz(row.getBigDecimal("fprice"));
        this.localExchangeRate = XLAVoucher.nz(row.getBigDecimal("flocalexchangerate"));
        // fentrydc must be a numeric string. A null or non-numeric value throws
        // NumberFormatException, and no entry is built.
        this.dcDirectory = Integer.parseInt(row.getString("fentrydc"));
        this.description = row.getString("fdescription");
        this.maincfitemID = XLAVoucher.nz(row.getLong("fmaincfitemid"));
        this.maincfassgrp = XLAVoucher.nz(row.getLong("fmaincfassgrpid"));
        this.maincfamount = XLAVoucher.nz(row.getBigDecimal("fmaincfamount"));
        this.supcfitemID = XLAVoucher.nz(row.getLong("fsuppcfitemid"));
        this.supcfamount = XLAVoucher.nz(row.getBigDecimal("fsuppcfamount"));
        this.expireDate = row.getDate("fexpiredate");
        this.businessNum = row.getString("fbusinessnum");
        this.forgid = XLAVoucher.nz(row.getLong("forgid"));
        this.fperiodid = XLAVoucher.nz(row.getLong("fperiodid"));
    }

    /**
     * 按 CreateSqlBuilder 的列序写入一行
     */
    public void appendVoucherData(BaseInsertSqlBuilder builder) {
        ISqlParamBuffer buffer = builder.getSqlParamBuffer();
        // Parameter positions: entryId at 0, the direction at 14 as a string such as "1" or "-1",
        // a constant true at 23, then organization and period at 24 and 25, 26 values in all. The
        // order must follow the builder's column list.
        Object[] values = {entryId, id, seq, accountId, oriCurrencyId, unitId, assgrpId, oriDebit, oriCredit, localDebit, localCredit, qty, price, localExchangeRate, String.valueOf(dcDirectory), description, maincfitemID, maincfassgrp, maincfamount, supcfitemID, supcfamount, expireDate, businessNum, true, forgid, fperiodid};
        for (int i = 0; i < values.length; i++) {
            buffer.set(i, values[i]);
        }
        // Closes this parameter row, so the next entry fills a new one.
        buffer.moveToNextParamRow();
    }

    /**
     * Package-private. FahGLVoucher.toGLVoucherDynamicObject calls it once per element of its
     * entryRows and passes the row it has just added to the voucher's entries.
     */
    void toGLVoucherEntry(DynamicObject entry) {
        entry.set("entryid", entryId);
        entry.set("seq", seq);
        entry.set("account_id", accountId);
        entry.set("currency_id", oriCurrencyId);
        entry.set("measureunit_id", unitId);
        entry.set("assgrp_id", assgrpId);
        entry.set("originaldebit", oriDebit);
        entry.set("originalcredit", oriCredit);
        entry.set("localdebit", localDebit);
        entry.set("localcredit", localCredit);
        entry.set("quantity", qty);
        entry.set("price", price);
        entry.set("localexchangerate", localExchangeRate);
        entry.set("description", description);
        entry.set("maincfitem_id", maincfitemID);
        entry.set("maincfassgrp_id", maincfassgrp);
        entry.set("maincfamount", maincfamount);
        entry.set("suppcfitem_id", supcfitemID);
        entry.set("suppcfamount", supcfamount);
        entry.set("expiredate", expireDate);
        entry.set("businessnum", businessNum);
        // isdap is set to true for every entry built this way.
        entry.set("isdap", true);
        entry.set("org_id", forgid);
        entry.set("period_id", fperiodid);
        // The direction is stored as its string form, as on the insert path.
        entry.set("entrydc", String.valueOf(dcDirectory));
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setOriCurrencyId(Long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public BigDecimal getOriDebit() {
        return oriDebit;
    }

    public void setOriDebit(BigDecimal oriDebit) {
        this.oriDebit = oriDebit;
    }

    public BigDecimal getOriCredit() {
        return oriCredit;
    }

    public void setOriCredit(BigDecimal oriCredit) {
        this.oriCredit = oriCredit;
    }

    public BigDecimal getLocalDebit() {
        return localDebit;
    }

    public void setLocalDebit(BigDecimal localDebit) {
        this.localDebit = localDebit;
    }

    public BigDecimal getLocalCredit() {
        return localCredit;
    }

    public void setLocalCredit(BigDecimal localCredit) {
        this.localCredit = localCredit;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setLocalExchangeRate(BigDecimal localExchangeRate) {
        this.localExchangeRate = localExchangeRate;
    }

    public int getDcDirectory() {
        return dcDirectory;
    }

    public void setDcDirectory(int dcDirectory) {
        this.dcDirectory = dcDirectory;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getMaincfitemID() {
        return maincfitemID;
    }

    public void setMaincfitemID(Long maincfitemID) {
        this.maincfitemID = maincfitemID;
    }

    public Long getMaincfassgrp() {
        return maincfassgrp;
    }

    public void setMaincfassgrp(Long maincfassgrp) {
        this.maincfassgrp = maincfassgrp;
    }

    public BigDecimal getMaincfamount() {
        return maincfamount;
    }

    public void setMaincfamount(BigDecimal maincfamount) {
        this.maincfamount = maincfamount;
    }

    public Long getSupcfitemID() {
        return supcfitemID;
    }

    public void setSupcfitemID(Long supcfitemID) {
        this.supcfitemID = supcfitemID;
    }

    public void setSupcfamount(BigDecimal supcfamount) {
        this.supcfamount = supcfamount;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setBusinessNum(String businessNum) {
        this.businessNum = businessNum;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public void setFperiodid(Long fperiodid) {
        this.fperiodid = fperiodid;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public void setLineTypeId(Long lineTypeId) {
        this.lineTypeId = lineTypeId;
    }

    public void setGrpKeyHash(Long grpKeyHash) {
        this.grpKeyHash = grpKeyHash;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }
}
