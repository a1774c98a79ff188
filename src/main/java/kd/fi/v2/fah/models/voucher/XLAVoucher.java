/*
 * Holds one XLA header read from a Row. A caller collects its entries through the live list that
 * getEntryRows returns. The static nz helpers turn null ids into 0L and null amounts into
 * BigDecimal.ZERO, and every Row constructor in this package uses them. Book, period, voucher
 * type, local currency, merge key and dates feed FahVoucherGroupKey, and the attachment count with
 * the bill and event ids matches the arguments of RebuildFieldHandle.rebuildAttment.
 */
package kd.fi.v2.fah.models.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;

/**
 * 一条XLA（t_fah_ae_headers）及其分录，合并为总账凭证的来源
 */
public class XLAVoucher {

    private Long id;
    private Long bookId;
    private Long bookTypeId;
    private Long orgId;
    private Long periodId;
    private Long vchTypeId;
    private Long localCurrencyId;
    private String description;
    private Date bizDate;
    private Date bookedDate;
    private Long creatorId;
    private Date createTime;
    private String sourceBillType;
    private Long sourceBillId;
    private String sourceBillNo;
    private Long srcEventId;
    /**
     * Read from fmergegrpkey and used as the merge-key element of FahVoucherGroupKey; a null here
     * matches other nulls.
     */
    private String billMergeField;
    private int attachment;
    private BigDecimal creditlocamount;
    private BigDecimal debitlocamount;
    /**
     * Final and empty at first; the constructor adds nothing, so entries appear only when a caller
     * adds them.
     */
    private final List<XLAVoucherEntry> entryRows = new ArrayList<>();

    public XLAVoucher(Row row) {
        this.id = nz(row.getLong("fid"));
        this.bookId = nz(row.getLong("fbookid"));
        this.bookTypeId = nz(row.getLong("fbooktypeid"));
        this.orgId = nz(row.getLong("forgid"));
        this.periodId = nz(row.getLong("fperiodid"));
        this.vchTypeId = nz(row.getLong("ftypeid"));
        this.localCurrencyId = nz(row.getLong("floc_currencyid"));
        this.description = row.getString("fdescription");
        this.bizDate = row.getDate("fbizdate");
        this.bookedDate = row.getDate("fbookeddate");
        this.creatorId = nz(row.getLong("fcreatorid"));
        this.createTime = row.getDate("fcreatetime");
        this.sourceBillType = row.getString("fsrc_billtype");
        this.sourceBillId = nz(row.getLong("fsrc_billid"));
        this.sourceBillNo = row.getString("fsrc_billno");
        // A missing event id becomes 0L, not null.
        this.srcEventId = nz(row.getLong("fsrceventid"));
        this.billMergeField = row.getString("fmergegrpkey");
        // A missing attachment count reads as 0.
        this.attachment = null == row.getInteger("fattachments") ? 0 : row.getInteger("fattachments");
        this.creditlocamount = nz(row.getBigDecimal("floc_creditamt"));
        this.debitlocamount = nz(row.getBigDecimal("floc_debitamt"));
    }

    /**
     * Package-private, so the voucher classes of this package can share it. A missing id then
     * compares as 0L inside the group keys.
     */
    static Long nz(Long value) {
        return null == value ? 0L : value;
    }

    /**
     * A missing amount becomes BigDecimal.ZERO, so sums need no null checks.
     */
    static BigDecimal nz(BigDecimal value) {
        return null == value ? BigDecimal.ZERO : value;
    }

    public Long getId() {
        return id;
    }

    public Long getBookId() {
        return bookId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getVchTypeId() {
        return vchTypeId;
    }

    public Long getLocalCurrencyId() {
        return localCurrencyId;
    }

    public String getDescription() {
        return description;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public Long getSrcEventId() {
        return srcEventId;
    }

    public String getBillMergeField() {
        return billMergeField;
    }

    public int getAttachment() {
        return attachment;
    }

    public BigDecimal getCreditlocamount() {
        return creditlocamount;
    }

    public BigDecimal getDebitlocamount() {
        return debitlocamount;
    }

    public List<XLAVoucherEntry> getEntryRows() {
        return entryRows;
    }
}
