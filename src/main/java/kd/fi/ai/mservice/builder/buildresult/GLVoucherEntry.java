/*
 * Holds one entry row of a GL voucher. Debit and credit sit in separate fields for both original
 * and local currency, where BizVoucherEntry keeps one amount and a direction. getEntrydc derives a
 * direction back from the credit fields. Amounts default to zero and the exchange rate to one.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.Date;

/**
 * An entry row of a GL voucher.
 */
public class GLVoucherEntry implements IVoucherEntry {

    /**
     * The id of the voucher.
     */
    private Long id;
    /**
     * The row's own id; the id field holds its voucher's id.
     */
    private Long entryId;
    private int seq;
    private long accountId;
    private long currencyId;
    private long measureUnitId;
    private long assgrpId;
    /**
     * The four side amounts are independent fields. If a credit and a debit are both non-zero,
     * getEntrydc still reports the row as credit.
     */
    private BigDecimal originalDebit = BigDecimal.ZERO;
    private BigDecimal originalCredit = BigDecimal.ZERO;
    private BigDecimal localDebit = BigDecimal.ZERO;
    private BigDecimal localCredit = BigDecimal.ZERO;
    /**
     * Defaults to ONE rather than zero, unlike the amounts.
     */
    private BigDecimal localExchangeRate = BigDecimal.ONE;
    private BigDecimal quantity = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ZERO;
    /**
     * Primitive ids that are 0 when unset, whereas BizVoucherEntry keeps maincfitemID and
     * supcfitemID as Long.
     */
    private long maincfitemId;
    private long maincfassgrpId;
    private BigDecimal maincfamount = BigDecimal.ZERO;
    private long suppcfitemId;
    private BigDecimal suppcfamount = BigDecimal.ZERO;
    private String description;
    private String businessNum;
    private Date expireDate;

    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getMeasureUnitId() {
        return measureUnitId;
    }

    public void setMeasureUnitId(long measureUnitId) {
        this.measureUnitId = measureUnitId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public BigDecimal getOriginalDebit() {
        return originalDebit;
    }

    public void setOriginalDebit(BigDecimal originalDebit) {
        this.originalDebit = originalDebit;
    }

    public BigDecimal getOriginalCredit() {
        return originalCredit;
    }

    public void setOriginalCredit(BigDecimal originalCredit) {
        this.originalCredit = originalCredit;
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

    public BigDecimal getLocalExchangeRate() {
        return localExchangeRate;
    }

    public void setLocalExchangeRate(BigDecimal localExchangeRate) {
        this.localExchangeRate = localExchangeRate;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public long getMaincfitemId() {
        return maincfitemId;
    }

    public void setMaincfitemId(long maincfitemId) {
        this.maincfitemId = maincfitemId;
    }

    public long getMaincfassgrpId() {
        return maincfassgrpId;
    }

    public void setMaincfassgrpId(long maincfassgrpId) {
        this.maincfassgrpId = maincfassgrpId;
    }

    public BigDecimal getMaincfamount() {
        return maincfamount;
    }

    public void setMaincfamount(BigDecimal maincfamount) {
        this.maincfamount = maincfamount;
    }

    public long getSuppcfitemId() {
        return suppcfitemId;
    }

    public void setSuppcfitemId(long suppcfitemId) {
        this.suppcfitemId = suppcfitemId;
    }

    public BigDecimal getSuppcfamount() {
        return suppcfamount;
    }

    public void setSuppcfamount(BigDecimal suppcfamount) {
        this.suppcfamount = suppcfamount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBusinessNum() {
        return businessNum;
    }

    public void setBusinessNum(String businessNum) {
        this.businessNum = businessNum;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * "1" for a debit row, "-1" for a credit row.
     */
    public String getEntrydc() {
        // Example: localCredit 0 and originalCredit 50 gives "-1". Only when both credits are
        // zero, such as localDebit 80 with both credits 0, does it give "1". signum ignores scale,
        // so 0.00 counts as zero, and a negative credit also gives "-1". A credit set to null
        // through its setter makes this throw NullPointerException.
        return localCredit.signum() != 0 || originalCredit.signum() != 0 ? "-1" : "1";
    }
}
