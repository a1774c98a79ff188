package kd.fi.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An entry of a template: how each field of the voucher entries it builds is got from the source
 * bill.
 */
public class VchTplEntry {

    private String id;
    private int seq;
    private boolean isuse = true;
    /**
     * The formula of the amount, or "@autoCal".
     */
    private String oriAmountSet;
    /**
     * The formula of the local amount, or "@autoCal".
     */
    private String localAmountSet;
    /**
     * The source field of the currency, or "@bookCurrencyID".
     */
    private String currency;
    private VchTplMeasureUnit measureUnit;
    private VchTplAsst asst = new VchTplAsst();
    private VchTplBizAssists bizAssists = new VchTplBizAssists();
    private VchTplMainAsst mainAsst = new VchTplMainAsst();
    /**
     * The related bill type the entry's rows come from, when not the template's own.
     */
    private String belongSource;
    private String belongSources;
    private String vchEntryTypeName;
    private VchTplAccts accounts = new VchTplAccts();
    /**
     * Accounts chosen by condition: a formula on the source row to the account id (a formula) of
     * the first that holds; when none holds, the accounts setting gives the account.
     */
    private LinkedHashMap<String, String> acctDirectory = new LinkedHashMap<>();
    /**
     * The direction of the entry, as on the voucher entry: 1 credit, -1 debit.
     */
    private int dcDirectory = -1;
    /**
     * Directions chosen by condition: a formula on the source row to the direction of the first
     * that holds.
     */
    private LinkedHashMap<String, String> dcConditions = new LinkedHashMap<>();
    /**
     * The formula of the exchange rate; blank takes the rate of the book's rate table on the
     * booked date.
     */
    private String rateSet;
    private String qtySet;
    private VchExpireDate expireDate = new VchExpireDate();
    /**
     * A formula on the source row: rows for which it does not hold build no entry.
     */
    private String entryFilter;
    private String cashflowItem;
    private String supCashflowItem;
    /**
     * The formula of the entry's description.
     */
    private String explanation;
    private String businessNum;
    private List<CommonAssistItem> comAssists = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean getIsuse() {
        return isuse;
    }

    public void setIsuse(boolean isuse) {
        this.isuse = isuse;
    }

    public String getOriAmountSet() {
        return oriAmountSet;
    }

    public void setOriAmountSet(String oriAmountSet) {
        this.oriAmountSet = oriAmountSet;
    }

    public String getLocalAmountSet() {
        return localAmountSet;
    }

    public void setLocalAmountSet(String localAmountSet) {
        this.localAmountSet = localAmountSet;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public VchTplMeasureUnit getMeasureUnit() {
        return measureUnit;
    }

    public void setMeasureUnit(VchTplMeasureUnit measureUnit) {
        this.measureUnit = measureUnit;
    }

    public VchTplAsst getAsst() {
        return asst;
    }

    public void setAsst(VchTplAsst asst) {
        this.asst = asst;
    }

    public VchTplBizAssists getBizAssists() {
        return bizAssists;
    }

    public void setBizAssists(VchTplBizAssists bizAssists) {
        this.bizAssists = bizAssists;
    }

    public VchTplMainAsst getMainAsst() {
        return mainAsst;
    }

    public void setMainAsst(VchTplMainAsst mainAsst) {
        this.mainAsst = mainAsst;
    }

    public String getBelongSource() {
        return belongSource;
    }

    public void setBelongSource(String belongSource) {
        this.belongSource = belongSource;
    }

    public String getBelongSources() {
        return belongSources;
    }

    public void setBelongSources(String belongSources) {
        this.belongSources = belongSources;
    }

    public String getVchEntryTypeName() {
        return vchEntryTypeName;
    }

    public void setVchEntryTypeName(String vchEntryTypeName) {
        this.vchEntryTypeName = vchEntryTypeName;
    }

    public VchTplAccts getAccounts() {
        return accounts;
    }

    public void setAccounts(VchTplAccts accounts) {
        this.accounts = accounts;
    }

    public LinkedHashMap<String, String> getAcctDirectory() {
        return acctDirectory;
    }

    public void setAcctDirectory(LinkedHashMap<String, String> acctDirectory) {
        this.acctDirectory = acctDirectory;
    }

    public int getDcDirectory() {
        return dcDirectory;
    }

    public void setDcDirectory(int dcDirectory) {
        this.dcDirectory = dcDirectory;
    }

    public LinkedHashMap<String, String> getDcConditions() {
        return dcConditions;
    }

    public void setDcConditions(LinkedHashMap<String, String> dcConditions) {
        this.dcConditions = dcConditions;
    }

    public String getRateSet() {
        return rateSet;
    }

    public void setRateSet(String rateSet) {
        this.rateSet = rateSet;
    }

    public String getQtySet() {
        return qtySet;
    }

    public void setQtySet(String qtySet) {
        this.qtySet = qtySet;
    }

    public VchExpireDate getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(VchExpireDate expireDate) {
        this.expireDate = expireDate;
    }

    public String getEntryFilter() {
        return entryFilter;
    }

    public void setEntryFilter(String entryFilter) {
        this.entryFilter = entryFilter;
    }

    public String getCashflowItem() {
        return cashflowItem;
    }

    public void setCashflowItem(String cashflowItem) {
        this.cashflowItem = cashflowItem;
    }

    public String getSupCashflowItem() {
        return supCashflowItem;
    }

    public void setSupCashflowItem(String supCashflowItem) {
        this.supCashflowItem = supCashflowItem;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getBusinessNum() {
        return businessNum;
    }

    public void setBusinessNum(String businessNum) {
        this.businessNum = businessNum;
    }

    public List<CommonAssistItem> getComAssists() {
        return comAssists;
    }

    public void setComAssists(List<CommonAssistItem> comAssists) {
        this.comAssists = comAssists;
    }
}
