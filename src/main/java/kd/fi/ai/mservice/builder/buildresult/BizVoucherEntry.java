/*
 * Holds one entry row of a business voucher: the account, currency, amounts in original and local
 * currency, quantity and price, the maincf and supcf items and amounts, and assist dimension data.
 * Each amount is stored once next to a direction flag. The four debit and credit getters split
 * that amount into a debit view and a credit view. The two FlexEntireData fields are left out of
 * fastjson serialization through annotations on their getters.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.entity.flex.FlexEntireData;

/**
 * An entry row of a business voucher. Its amounts are kept with their direction: 1 credit, any other
 * value debit.
 */
public class BizVoucherEntry implements IVoucherEntry {

    /**
     * The id of the voucher.
     */
    private Long id;
    private Long entryId;
    private int seq;
    private long accountId;
    /**
     * A primitive int, so an unset row has 0 and reads as debit.
     */
    private int dcDirectory;
    private long oriCurrencyId;
    /**
     * Neither amount carries its side; dcDirectory decides whether it shows as debit or credit.
     */
    private BigDecimal oriAmount = BigDecimal.ZERO;
    private BigDecimal localAmount = BigDecimal.ZERO;
    /**
     * Defaults to ONE rather than zero, unlike the other amounts.
     */
    private BigDecimal localExchangeRate = BigDecimal.ONE;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ZERO;
    private long unitId;
    private long assgrpId;
    private long maincfassgrp;
    /**
     * Boxed ids that default to 0L rather than null, unlike the primitive maincfassgrp.
     */
    private Long maincfitemID = 0L;
    private Long supcfitemID = 0L;
    private BigDecimal maincfamount = BigDecimal.ZERO;
    private BigDecimal supcfamount = BigDecimal.ZERO;
    private String description;
    private String businessNum;
    private Date expireDate;
    /**
     * The assist dimension values as text, as shown in reports.
     */
    private String acctItemsContext;
    private String tplEntryId;
    private int tplEntrySeq;
    /**
     * A row added to balance the voucher.
     */
    private boolean autoBal;
    /**
     * Separate from autoBal; each flag is set on its own, and neither one sets the other.
     */
    private boolean automatic;
    private String uniqueKey;
    private FlexEntireData grpFlexData;
    private FlexEntireData mainGrpFlexData;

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

    public int getDcDirectory() {
        return dcDirectory;
    }

    public void setDcDirectory(int dcDirectory) {
        this.dcDirectory = dcDirectory;
    }

    public long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setOriCurrencyId(long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
    }

    public BigDecimal getOriAmount() {
        return oriAmount;
    }

    public void setOriAmount(BigDecimal oriAmount) {
        this.oriAmount = oriAmount;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public void setLocalAmount(BigDecimal localAmount) {
        this.localAmount = localAmount;
    }

    public BigDecimal getLocalExchangeRate() {
        return localExchangeRate;
    }

    public void setLocalExchangeRate(BigDecimal localExchangeRate) {
        this.localExchangeRate = localExchangeRate;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public long getMaincfassgrp() {
        return maincfassgrp;
    }

    public void setMaincfassgrp(long maincfassgrp) {
        this.maincfassgrp = maincfassgrp;
    }

    public Long getMaincfitemID() {
        return maincfitemID;
    }

    public void setMaincfitemID(Long maincfitemID) {
        this.maincfitemID = maincfitemID;
    }

    public Long getSupcfitemID() {
        return supcfitemID;
    }

    public void setSupcfitemID(Long supcfitemID) {
        this.supcfitemID = supcfitemID;
    }

    public BigDecimal getMaincfamount() {
        return maincfamount;
    }

    public void setMaincfamount(BigDecimal maincfamount) {
        this.maincfamount = maincfamount;
    }

    public BigDecimal getSupcfamount() {
        return supcfamount;
    }

    public void setSupcfamount(BigDecimal supcfamount) {
        this.supcfamount = supcfamount;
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

    public String getAcctItemsContext() {
        return acctItemsContext;
    }

    public void setAcctItemsContext(String acctItemsContext) {
        this.acctItemsContext = acctItemsContext;
    }

    public String getTplEntryId() {
        return tplEntryId;
    }

    public void setTplEntryId(String tplEntryId) {
        this.tplEntryId = tplEntryId;
    }

    public int getTplEntrySeq() {
        return tplEntrySeq;
    }

    public void setTplEntrySeq(int tplEntrySeq) {
        this.tplEntrySeq = tplEntrySeq;
    }

    public boolean isAutoBal() {
        return autoBal;
    }

    public void setAutoBal(boolean autoBal) {
        this.autoBal = autoBal;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    /**
     * Skipped by fastjson, so a row written to JSON and read back has a null grpFlexData.
     */
    @JSONField(serialize = false)
    public FlexEntireData getGrpFlexData() {
        return grpFlexData;
    }

    public void setGrpFlexData(FlexEntireData grpFlexData) {
        this.grpFlexData = grpFlexData;
    }

    /**
     * Skipped by fastjson in the same way as grpFlexData.
     */
    @JSONField(serialize = false)
    public FlexEntireData getMainGrpFlexData() {
        return mainGrpFlexData;
    }

    public void setMainGrpFlexData(FlexEntireData mainGrpFlexData) {
        this.mainGrpFlexData = mainGrpFlexData;
    }

    /**
     * With dcDirectory 1 and oriAmount 100, this returns 0 and getOriCredit returns 100. With 0 or
     * any other value it returns 100 and the credit side returns 0.
     */
    public BigDecimal getOriDebit() {
        return dcDirectory == 1 ? BigDecimal.ZERO : oriAmount;
    }

    /**
     * For every dcDirectory, exactly one of this getter and getOriDebit returns oriAmount; the
     * other returns ZERO.
     */
    public BigDecimal getOriCredit() {
        return dcDirectory == 1 ? oriAmount : BigDecimal.ZERO;
    }

    /**
     * The same split as the original-currency pair, applied to localAmount.
     */
    public BigDecimal getLocalDebit() {
        return dcDirectory == 1 ? BigDecimal.ZERO : localAmount;
    }

    /**
     * For every dcDirectory, exactly one of this getter and getLocalDebit returns localAmount.
     */
    public BigDecimal getLocalCredit() {
        return dcDirectory == 1 ? localAmount : BigDecimal.ZERO;
    }
}
