/*
 * Plain data holder filled through its setters and read through its getters, with no logic of its
 * own. Fields typed long or boolean read 0 or false when never set, and the enum and object fields
 * read null. The source bill map starts empty. Only the current period is kept out of fastjson
 * serialization, so a serialized book carries the period id and dates but not the period object.
 */
package kd.fi.ai.builder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One selected book of a build run: its settings from gl_accountbook, the selected period's dates,
 * and the source bills with their templates to build for it.
 */
public class AcctBookInfo {

    private long bookId;
    /**
     * Boxed, like the book type, accounting org and account table ids below, so each reads null
     * until set, unlike the primitive ids that read 0.
     */
    private Long bizOrgId;
    private String bookName;
    private long cyId;
    private long acctPolicyCyId;
    private Long bookTypeId;
    private Long acctOrgId;
    private Long accountTableId;
    private long selectPeriodId;
    /**
     * Set separately from selectPeriodId and currentPeriod; this class does not derive one from
     * another.
     */
    private Date selectDateStart;
    private Date selectDateEnd;
    /**
     * Null until set; its enum values carry the codes 0, 1 and 2 through getValue.
     */
    private BuildVoucherType buildVoucherType;
    private boolean coverGLVoucher;
    private long periodTypeId;
    private DynamicObject currentPeriod;
    private long exchangeTableID;
    private boolean enable;
    private boolean budget;
    private boolean need_del_cashFlowItem;
    /**
     * Starts empty; setSourceBills stores the given map itself, so later changes to that map show
     * through this book.
     */
    private Map<String, SourceBillInfo> sourceBills = new HashMap<>();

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

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public long getCyId() {
        return cyId;
    }

    public void setCyId(long cyId) {
        this.cyId = cyId;
    }

    public long getAcctPolicyCyId() {
        return acctPolicyCyId;
    }

    public void setAcctPolicyCyId(long acctPolicyCyId) {
        this.acctPolicyCyId = acctPolicyCyId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getSelectPeriodId() {
        return selectPeriodId;
    }

    public void setSelectPeriodId(long selectPeriodId) {
        this.selectPeriodId = selectPeriodId;
    }

    public Date getSelectDateStart() {
        return selectDateStart;
    }

    public void setSelectDateStart(Date selectDateStart) {
        this.selectDateStart = selectDateStart;
    }

    public Date getSelectDateEnd() {
        return selectDateEnd;
    }

    public void setSelectDateEnd(Date selectDateEnd) {
        this.selectDateEnd = selectDateEnd;
    }

    public BuildVoucherType getBuildVoucherType() {
        return buildVoucherType;
    }

    public void setBuildVoucherType(BuildVoucherType buildVoucherType) {
        this.buildVoucherType = buildVoucherType;
    }

    public boolean isCoverGLVoucher() {
        return coverGLVoucher;
    }

    public void setCoverGLVoucher(boolean coverGLVoucher) {
        this.coverGLVoucher = coverGLVoucher;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    /**
     * Kept out of fastjson output, so a book rebuilt from its JSON has a null current period while
     * its id and dates survive.
     */
    @JSONField(serialize = false)
    public DynamicObject getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(DynamicObject currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public long getExchangeTableID() {
        return exchangeTableID;
    }

    public void setExchangeTableID(long exchangeTableID) {
        this.exchangeTableID = exchangeTableID;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isBudget() {
        return budget;
    }

    public void setBudget(boolean budget) {
        this.budget = budget;
    }

    public boolean isNeed_del_cashFlowItem() {
        return need_del_cashFlowItem;
    }

    public void setNeed_del_cashFlowItem(boolean need_del_cashFlowItem) {
        this.need_del_cashFlowItem = need_del_cashFlowItem;
    }

    /**
     * Returns the live map, so entries put through it belong to this book.
     */
    public Map<String, SourceBillInfo> getSourceBills() {
        return sourceBills;
    }

    public void setSourceBills(Map<String, SourceBillInfo> sourceBills) {
        this.sourceBills = sourceBills;
    }
}
