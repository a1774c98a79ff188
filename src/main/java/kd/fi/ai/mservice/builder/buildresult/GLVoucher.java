/*
 * Models a general ledger voucher built from business vouchers and converts it to and from a
 * gl_voucher DynamicObject. toDynamicObjectVoucher copies the bean and each GLVoucherEntry into a
 * new object. fromDynamicObject reads a saved object back and stamps each row with the voucher id.
 * getBillno, getSourcebilltype and getEntries read and write number, sourceBill and entryRows
 * under gl_voucher names, so each pair shares one field. The group key is kept out of fastjson
 * output.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * A GL voucher built from business vouchers, saved as gl_voucher. Vouchers with equal group keys are
 * merged into one.
 */
public class GLVoucher implements IVoucher<GLVoucherEntry> {

    /**
     * Unlike BizVoucher, there is no default, so it is null until set or read back in
     * fromDynamicObject.
     */
    private Long id;
    private String tmpGuid;
    private String number;
    /**
     * Starts as the status code "A" unless a setter changes it.
     */
    private String billStatus = "A";
    private Long bookId;
    private Long bookTypeId;
    private long orgId;
    private Long periodId;
    private Long voucherTypeId;
    private Date bookedDate;
    private Date bizDate;
    private Long creatorId;
    private int attachments;
    private Long localCurId;
    private String sourceBill;
    private Long sourceBillId;
    private String sourceBillNo;
    /**
     * A Long here, while BizVoucher keeps its template id as text.
     */
    private Long templateId;
    private boolean issubmit;
    /**
     * Starts as Single when no union type is set.
     */
    private GLVoucherUnionType unionType = GLVoucherUnionType.Single;
    /**
     * Null until set; because its getter is hidden from fastjson, it does not survive a JSON round
     * trip.
     */
    private GLVoucherGroupKey groupKey;
    private String description;
    private BigDecimal debitlocamount = BigDecimal.ZERO;
    private BigDecimal creditlocamount = BigDecimal.ZERO;
    /**
     * The amounts already saved, for a voucher merged across tasks.
     */
    private BigDecimal debitlocamount_saved = BigDecimal.ZERO;
    /**
     * The credit counterpart of debitlocamount_saved, also starting at zero.
     */
    private BigDecimal creditlocamount_saved = BigDecimal.ZERO;
    /**
     * Starts empty; getEntryRows and getEntries both return this same live list.
     */
    private List<GLVoucherEntry> entryRows = new ArrayList<>();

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

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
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

    public Long getVoucherTypeId() {
        return voucherTypeId;
    }

    public void setVoucherTypeId(Long voucherTypeId) {
        this.voucherTypeId = voucherTypeId;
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

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public int getAttachments() {
        return attachments;
    }

    public void setAttachments(int attachments) {
        this.attachments = attachments;
    }

    public Long getLocalCurId() {
        return localCurId;
    }

    public void setLocalCurId(Long localCurId) {
        this.localCurId = localCurId;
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

    @Override
    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    @Override
    public boolean getIssubmit() {
        return issubmit;
    }

    public void setIssubmit(boolean issubmit) {
        this.issubmit = issubmit;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    /**
     * Excluded from fastjson serialization, so a voucher written to JSON and read back has a null
     * groupKey.
     */
    @JSONField(serialize = false)
    public GLVoucherGroupKey getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(GLVoucherGroupKey groupKey) {
        this.groupKey = groupKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public BigDecimal getDebitlocamount_saved() {
        return debitlocamount_saved;
    }

    public void setDebitlocamount_saved(BigDecimal debitlocamount_saved) {
        this.debitlocamount_saved = debitlocamount_saved;
    }

    public BigDecimal getCreditlocamount_saved() {
        return creditlocamount_saved;
    }

    public void setCreditlocamount_saved(BigDecimal creditlocamount_saved) {
        this.creditlocamount_saved = creditlocamount_saved;
    }

    @Override
    public List<GLVoucherEntry> getEntryRows() {
        return entryRows;
    }

    public void setEntryRows(List<GLVoucherEntry> entryRows) {
        this.entryRows = entryRows;
    }

    /**
     * The number under its gl_voucher field name.
     */
    public String getBillno() {
        return number;
    }

    /**
     * Writes the same field as setNumber, so whichever of the two is called last wins.
     */
    public void setBillno(String billno) {
        this.number = billno;
    }

    /**
     * The source bill type under its gl_voucher field name.
     */
    public String getSourcebilltype() {
        return sourceBill;
    }

    /**
     * Writes sourceBill, the same field setSourceBill writes.
     */
    public void setSourcebilltype(String sourcebilltype) {
        this.sourceBill = sourcebilltype;
    }

    /**
     * The entry rows under the name of the gl_voucher entry.
     */
    public List<GLVoucherEntry> getEntries() {
        return entryRows;
    }

    /**
     * Replaces the list behind getEntryRows as well; the given list is used as is, not copied.
     */
    public void setEntries(List<GLVoucherEntry> entries) {
        this.entryRows = entries;
    }

    /**
     * A gl_voucher object of this voucher and its entries.
     */
    @Override
    public DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext) {
        // Starts from an empty gl_voucher object that the copy calls below fill.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        VoucherDynamicHelper.copy(this, dyn);
        // Each addNew appends an empty row that copy fills, so the saved entries follow entryRows
        // order.
        DynamicObjectCollection entries = dyn.getDynamicObjectCollection("entries");
        for (GLVoucherEntry row : entryRows) {
            VoucherDynamicHelper.copy(row, entries.addNew());
        }
        return dyn;
    }

    /**
     * A saved gl_voucher with its entries, as a bean.
     */
    public static GLVoucher fromDynamicObject(DynamicObject dyn) {
        GLVoucher voucher = new GLVoucher();
        // The header must be copied first; the rows below read voucher.getId(), which is null
        // before this call.
        VoucherDynamicHelper.copyBack(dyn, voucher);
        // If the saved object has no entries, this yields a voucher with an empty entry list.
        for (DynamicObject entry : dyn.getDynamicObjectCollection("entries")) {
            GLVoucherEntry row = new GLVoucherEntry();
            VoucherDynamicHelper.copyBack(entry, row);
            // Gives the row the voucher's id, keeping the rule that an entry's id field holds its
            // voucher's id.
            row.setId(voucher.getId());
            // Appends to the list created with the bean, in the order of the saved entries.
            voucher.getEntryRows().add(row);
        }
        return voucher;
    }
}
