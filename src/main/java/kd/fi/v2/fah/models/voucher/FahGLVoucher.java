/*
 * Carries one merged ledger voucher header and its entry lines from the merge step to storage. It
 * is filled either from a voucher interface-table row through the Row constructor or field by
 * field through setters. appendVoucherData then writes the header as one parameter row of a batch
 * insert. toGLVoucherDynamicObject instead builds a business object of the given entity, with one
 * entry per element of entryRows. Each FahGLVoucherEntry writes its own insert row separately.
 */
package kd.fi.v2.fah.models.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;

/**
 * 合并后的总账凭证：写入凭证接口表（t_fah_vch_headers）或总账凭证表，转为 gl_voucher 对象保存
 */
public class FahGLVoucher {

    private Long id;
    private String number;
    private String billStatus;
    private Long booktypeId;
    private Long bookId;
    private Long orgId;
    private Long periodId;
    private Long vchTypeId;
    private String description;
    private String vdescription;
    private Date bizDate;
    private Date bookedDate;
    private Long creatorId;
    private Date createTime;
    private Long modifierId;
    private Date modifyTime;
    private int attachment;
    private String sourceBill;
    private Long sourceBillId;
    private String sourceSys;
    private String sourceType;
    private BigDecimal debitlocamount;
    private BigDecimal creditlocamount;
    private Long localcur;
    private String mergeKey;
    private String sourcebillno;
    /**
     * Defaults to true for every new voucher; it is neither inserted by appendVoucherData nor
     * copied onto the business object.
     */
    private Boolean zeroPushGL = true;
    private Long grpKeyHashCode;
    /**
     * Starts as an empty list, so toGLVoucherDynamicObject works before any entry is added.
     * setEntryRows replaces the list, and a null list would throw there.
     */
    private List<FahGLVoucherEntry> entryRows = new ArrayList<>();

    public FahGLVoucher() {
    }

    /**
     * 从凭证接口表读出的凭证头
     */
    public FahGLVoucher(Row row) {
        // nz turns missing id and amount columns into 0L and BigDecimal.ZERO, so later key
        // building and arithmetic see no nulls. String and date columns stay null when absent.
        this.id = XLAVoucher.nz(row.getLong("fid"));
        this.number = row.getString("fnumber");
        this.billStatus = row.getString("fbillstatus");
        this.booktypeId = XLAVoucher.nz(row.getLong("fbooktypeid"));
        this.bookId = XLAVoucher.nz(row.getLong("fbookid"));
        this.orgId = XLAVoucher.nz(row.getLong("forgid"));
        this.periodId = XLAVoucher.nz(row.getLong("fperiodid"));
        this.vchTypeId = XLAVoucher.nz(row.getLong("ftypeid"));
        this.description = row.getString("fdescription");
        this.vdescription = row.getString("fvdescription");
        this.bizDate = row.getDate("fbizdate");
        this.bookedDate = row.getDate("fbookeddate");
        this.creatorId = XLAVoucher.nz(row.getLong("fcreatorid"));
        this.createTime = row.getDate("fcreatetime");
        this.modifierId = XLAVoucher.nz(row.getLong("fmodifierid"));
        this.modifyTime = row.getDate("fmodifytime");
        // A missing attachment count reads as 0.
        this.attachment = null == row.getInteger("fattachments") ? 0 : row.getInteger("fattachments");
        this.sourceBill = row.getString("fsourcebilltype");
        this.sourceBillId = XLAVoucher.nz(row.getLong("fsourcebillid"));
        this.sourceSys = row.getString("fsourcesys");
        this.sourceType = row.getString("fsourcetype");
        this.debitlocamount = XLAVoucher.nz(row.getBigDecimal("fdebitlocamount"));
        this.creditlocamount = XLAVoucher.nz(row.getBigDecimal("fcreditlocamount"));
        this.localcur = XLAVoucher.nz(row.getLong("floccurrency"));
        this.mergeKey = row.getString("fmergekey");
        this.sourcebillno = row.getString("fsourcebillno");
    }

    /**
     * 按 CreateSqlBuilder 的列序写入一行；有请求id时写入凭证接口表的附加列
     */
    public void appendVoucherData(BaseInsertSqlBuilder builder, Long requestId) {
        ISqlParamBuffer buffer = builder.getSqlParamBuffer();
        // Array positions are the insert's parameter positions: id lands at 0 and localcur at 23,
        // 24 values in all. Adding or reordering a field here must follow the builder's column
        // list.
        Object[] values = {id, number, billStatus, booktypeId, bookId, orgId, periodId, vchTypeId, description, vdescription, bizDate, bookedDate, creatorId, createTime, modifierId, modifyTime, attachment, sourceBill, sourceBillId, sourceSys, sourceType, debitlocamount, creditlocamount, localcur};
        for (int i = 0; i < values.length; i++) {
            buffer.set(i, values[i]);
        }
        // Only with a request id does the row get three more values: merge key at 24, source bill
        // number at 25 and request id at 26. Without a request id the row ends at 23, so the
        // builder in use must match whether requestId is passed.
        if (null != requestId) {
            buffer.set(values.length, mergeKey);
            buffer.set(values.length + 1, sourcebillno);
            buffer.set(values.length + 2, requestId);
        }
        // Closes this parameter row, so the next call fills a new one.
        buffer.moveToNextParamRow();
    }

    /**
     * Creates a new object of the given entity, copies the header fields under the entity's
     * property names, and appends one entry per element of entryRows in list order.
     * FahGLVoucherEntry.toGLVoucherEntry fills each entry. The id comes from this voucher's own
     * field.
     */
    public DynamicObject toGLVoucherDynamicObject(String entity) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(entity);
        voucher.set("id", id);
        voucher.set("billno", number);
        voucher.set("billstatus", billStatus);
        voucher.set("booktype_id", booktypeId);
        voucher.set("book_id", bookId);
        voucher.set("org_id", orgId);
        voucher.set("period_id", periodId);
        voucher.set("vouchertype_id", vchTypeId);
        voucher.set("description", description);
        voucher.set("vdescription", vdescription);
        voucher.set("bizdate", bizDate);
        voucher.set("bookeddate", bookedDate);
        voucher.set("creator_id", creatorId);
        voucher.set("createtime", createTime);
        voucher.set("modifier_id", modifierId);
        voucher.set("modifytime", modifyTime);
        voucher.set("attachments", attachment);
        voucher.set("sourcebilltype", sourceBill);
        voucher.set("sourcebillid", sourceBillId);
        voucher.set("sourcesys", sourceSys);
        voucher.set("sourcetype", sourceType);
        voucher.set("debitlocamount", debitlocamount);
        voucher.set("creditlocamount", creditlocamount);
        voucher.set("localcur_id", localcur);
        // The collection comes from the new voucher, so each addNew row belongs to it. Entry seq
        // values are copied as held, not renumbered.
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        entryRows.forEach(e -> e.toGLVoucherEntry(entries.addNew()));
        return voucher;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public void setBooktypeId(Long booktypeId) {
        this.booktypeId = booktypeId;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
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

    public Long getVchTypeId() {
        return vchTypeId;
    }

    public void setVchTypeId(Long vchTypeId) {
        this.vchTypeId = vchTypeId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVdescription(String vdescription) {
        this.vdescription = vdescription;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getAttachment() {
        return attachment;
    }

    public void setAttachment(int attachment) {
        this.attachment = attachment;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setSourceSys(String sourceSys) {
        this.sourceSys = sourceSys;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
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

    public Long getLocalcur() {
        return localcur;
    }

    public void setLocalcur(Long localcur) {
        this.localcur = localcur;
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public void setSourcebillno(String sourcebillno) {
        this.sourcebillno = sourcebillno;
    }

    public Boolean getZeroPushGL() {
        return zeroPushGL;
    }

    public void setZeroPushGL(Boolean zeroPushGL) {
        this.zeroPushGL = zeroPushGL;
    }

    public void setGrpKeyHashCode(Long grpKeyHashCode) {
        this.grpKeyHashCode = grpKeyHashCode;
    }

    /**
     * Returns the live list, so callers add entries straight into this voucher.
     */
    public List<FahGLVoucherEntry> getEntryRows() {
        return entryRows;
    }

    public void setEntryRows(List<FahGLVoucherEntry> entryRows) {
        this.entryRows = entryRows;
    }
}
