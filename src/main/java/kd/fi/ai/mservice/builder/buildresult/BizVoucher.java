/*
 * Models a business voucher built from one source bill and turns it into an ai_bizvoucher
 * DynamicObject for saving. The builder fills header fields and the BizVoucherEntry list through
 * setters. toDynamicObjectVoucher then passes the bean and each row to VoucherDynamicHelper.copy,
 * which fills a new object and its entryrows collection. Amount totals start at zero and the GL
 * voucher id at 0, so an unlinked voucher reads 0 rather than null.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * A business voucher built from one source bill, saved as ai_bizvoucher (its bean properties are the
 * entity's fields).
 */
public class BizVoucher implements IVoucher<BizVoucherEntry> {

    /**
     * The voucher id; 0 until the voucher is saved.
     */
    private Long id = 0L;
    private String tmpGuid;
    private String number;
    private Long bookId;
    private Long bookTypeId;
    /**
     * A primitive, so it reads 0 when unset, while bookId and periodId stay null.
     */
    private long orgId;
    private Long periodId;
    private String sourceBill;
    private Long sourceBillId;
    /**
     * The source bill id as text, for bill types whose id is not a number.
     */
    private String strSourceBillId;
    private String sourceBillNo;
    /**
     * Kept as text here, whereas GLVoucher holds its template id as a Long.
     */
    private String templateId;
    private Long vchTypeId;
    private Long creatorId;
    private Date bookedDate;
    private Date bizDate;
    private Date createTime;
    private int attachments;
    /**
     * Its getter is getIssubmit, as IVoucher declares it, not the usual is-prefixed form.
     */
    private boolean issubmit;
    /**
     * Starts at 0, not null, until a GL voucher id is set.
     */
    private Long glVoucherId = 0L;
    private boolean buildGlVoucher;
    /**
     * Both totals start at zero and hold only what is set; nothing in this class sums them from
     * entryRows.
     */
    private BigDecimal debitlocamount = BigDecimal.ZERO;
    private BigDecimal creditlocamount = BigDecimal.ZERO;
    private String vdescription;
    /**
     * Set when a check of the voucher failed.
     */
    private boolean error;
    /**
     * Starts empty; the getter returns the live list, which toDynamicObjectVoucher walks in order.
     */
    private List<BizVoucherEntry> entryRows = new ArrayList<>();

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getTmpGuid() {
        return tmpGuid;
    }

    public void setTmpGuid(String tmpGuid) {
        this.tmpGuid = tmpGuid;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    @Override
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    @Override
    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    @Override
    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    @Override
    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getStrSourceBillId() {
        return strSourceBillId;
    }

    public void setStrSourceBillId(String strSourceBillId) {
        this.strSourceBillId = strSourceBillId;
    }

    @Override
    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public Long getVchTypeId() {
        return vchTypeId;
    }

    public void setVchTypeId(Long vchTypeId) {
        this.vchTypeId = vchTypeId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getAttachments() {
        return attachments;
    }

    public void setAttachments(int attachments) {
        this.attachments = attachments;
    }

    @Override
    public boolean getIssubmit() {
        return issubmit;
    }

    public void setIssubmit(boolean issubmit) {
        this.issubmit = issubmit;
    }

    public Long getGlVoucherId() {
        return glVoucherId;
    }

    public void setGlVoucherId(Long glVoucherId) {
        this.glVoucherId = glVoucherId;
    }

    public boolean isBuildGlVoucher() {
        return buildGlVoucher;
    }

    public void setBuildGlVoucher(boolean buildGlVoucher) {
        this.buildGlVoucher = buildGlVoucher;
    }

    public BigDecimal getDebitlocamount() {
        return debitlocamount;
    }

    public void setDebitlocamount(BigDecimal debitlocamount) {
        this.debitlocamount = debitlocamount;
    }

    public BigDecimal getCreditlocamount() {
        return creditlocamount;
    }

    public void setCreditlocamount(BigDecimal creditlocamount) {
        this.creditlocamount = creditlocamount;
    }

    public String getVdescription() {
        return vdescription;
    }

    public void setVdescription(String vdescription) {
        this.vdescription = vdescription;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    @Override
    public List<BizVoucherEntry> getEntryRows() {
        return entryRows;
    }

    public void setEntryRows(List<BizVoucherEntry> entryRows) {
        this.entryRows = entryRows;
    }

    /**
     * An ai_bizvoucher object of this voucher and its entries.
     */
    @Override
    public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext) {
        // Starts from an empty ai_bizvoucher object that the copy calls below fill.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("ai_bizvoucher");
        // The header is copied first; the entry collection is then taken from the same object.
        VoucherDynamicHelper.copy(this, dyn);
        // Each addNew appends an empty row that copy fills, so the saved rows keep the order of
        // entryRows.
        DynamicObjectCollection entries = dyn.getDynamicObjectCollection("entryrows");
        for (BizVoucherEntry row : entryRows) {
            VoucherDynamicHelper.copy(row, entries.addNew());
        }
        return dyn;
    }
}
