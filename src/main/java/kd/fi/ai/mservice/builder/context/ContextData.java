/*
 * Holds the scheme, transaction id, books and base-data caches shared by a build. Each map starts
 * empty, and each getter hands out the live map for callers to read and fill in place. Each setter
 * swaps in another object by reference. The getter of entitysToQfilters is marked so that the map
 * is left out of written JSON. putPreCfItemCache writes straight into preCfItemCache.
 */
package kd.fi.ai.mservice.builder.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.orm.query.QFilter;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountView;
import kd.fi.ai.AcctBook;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.Currency;
import kd.fi.ai.ExchangeRate;
import kd.fi.ai.Org;
import kd.fi.ai.Period;
import kd.fi.ai.VoucherSource;
import kd.fi.ai.VoucherType;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.mservice.builder.BuildVchScheme;

/**
 * The data of a build context that can be saved as JSON and read back: the scheme, the books and
 * the base data caches.
 */
public class ContextData {

    /**
     * Null until setTransId is called; nothing in this class derives it.
     */
    private String transId;
    /**
     * Null until setScheme is called; it is stored by reference, so later changes to the scheme
     * object show through getScheme.
     */
    private BuildVchScheme scheme;
    /**
     * Keyed by Long: get(5) boxes an Integer, which never equals a Long key, so it returns null
     * where get(5L) would find the entry. The same holds for every Long-keyed map below.
     */
    private Map<Long, AcctBookInfo> books = new HashMap<>();
    private Map<Long, AsstactType> asstTypes = new HashMap<>();
    /**
     * The only map without a setter: it can be filled only through getAsstTypesFromString and can
     * never be replaced.
     */
    private Map<String, AsstactType> asstTypesFromString = new HashMap<>();
    /**
     * Has the same value type as asstTypes but is a separate map, so entries put in one are not
     * seen in the other.
     */
    private Map<Long, AsstactType> bizAsstTypes = new HashMap<>();
    private Map<Long, AccountView> accounts = new HashMap<>();
    private Map<String, AccountView> accountNumAndOrgCache = new HashMap<>();
    private Map<Long, AccountMapType> accountmaptypeCache = new HashMap<>();
    /**
     * Values typed Object give a JSON reader no target class, so after a round trip they come back
     * in whatever generic form the reader picks.
     */
    private Map<String, Object> baseDataMappingDataCache = new HashMap<>();
    private Map<Long, AsstDimMapType> asstmaptypeCache = new HashMap<>();
    private Map<Long, VoucherType> vchTypeCache = new HashMap<>();
    private Map<String, VoucherType> vchTypeNameOrgCache = new HashMap<>();
    private Map<Long, Org> orgCache = new HashMap<>();
    private Map<Long, Period> periodCache = new HashMap<>();
    private Map<String, Object> acctItemMasterIDCache = new HashMap<>();
    private Map<String, Long> newAcctItemMasterIDCache = new HashMap<>();
    private Map<String, Long> acctFactorMasterIDCache = new HashMap<>();
    private Map<String, String> mappingTreeFactorLongNumber = new HashMap<>();
    private Map<String, Long> grpCache = new HashMap<>();
    private Map<String, Long> preCfItemCache = new HashMap<>();
    /**
     * The sets hold AcctBook objects, so whether two books count as duplicates depends on
     * AcctBook's equals and hashCode.
     */
    private Map<Long, Set<AcctBook>> acctOrg2acctOrgCache = new HashMap<>();
    private Map<String, Set<AcctBook>> bizBook2AcctBookCache = new HashMap<>();
    private Map<Long, CashFlowItem> cashflowItems = new HashMap<>();
    private Map<String, CashFlowItem> cashflowItemNumAndOrgCache = new HashMap<>();
    /**
     * Keyed by Object, so a key matches only an equal object: a Long 5 and an Integer 5 are
     * different keys.
     */
    private Map<Object, List<Object>> basedataSubs = new HashMap<>();
    /**
     * Like every map here it never evicts; entries stay until a caller removes them or the map is
     * replaced.
     */
    private Map<String, Object> functionCache = new HashMap<>();
    /**
     * Holds ExchangeRate objects by reference, so a caller that changes a rate it got from here
     * changes the cached one.
     */
    private Map<String, ExchangeRate> exchangeRateCache = new HashMap<>();
    private Map<Long, Currency> currencys = new HashMap<>();
    private Map<String, QFilter> entitysToQfilters = new HashMap<>();
    private Map<String, VoucherSource> voucherSource = new HashMap<>();

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public BuildVchScheme getScheme() {
        return scheme;
    }

    public void setScheme(BuildVchScheme scheme) {
        this.scheme = scheme;
    }

    public Map<Long, AcctBookInfo> getBooks() {
        return books;
    }

    /**
     * Replaces the reference without copying: the caller's map becomes this object's map, and maps
     * obtained earlier from getBooks no longer belong to it. The other setters behave the same
     * way.
     */
    public void setBooks(Map<Long, AcctBookInfo> books) {
        this.books = books;
    }

    public Map<Long, AsstactType> getAsstTypes() {
        return asstTypes;
    }

    public void setAsstTypes(Map<Long, AsstactType> asstTypes) {
        this.asstTypes = asstTypes;
    }

    public Map<String, AsstactType> getAsstTypesFromString() {
        return asstTypesFromString;
    }

    public Map<Long, AsstactType> getBizAsstTypes() {
        return bizAsstTypes;
    }

    public void setBizAsstTypes(Map<Long, AsstactType> bizAsstTypes) {
        this.bizAsstTypes = bizAsstTypes;
    }

    public Map<Long, AccountView> getAccounts() {
        return accounts;
    }

    public void setAccounts(Map<Long, AccountView> accounts) {
        this.accounts = accounts;
    }

    public Map<String, AccountView> getAccountNumAndOrgCache() {
        return accountNumAndOrgCache;
    }

    public void setAccountNumAndOrgCache(Map<String, AccountView> accountNumAndOrgCache) {
        this.accountNumAndOrgCache = accountNumAndOrgCache;
    }

    public Map<Long, AccountMapType> getAccountmaptypeCache() {
        return accountmaptypeCache;
    }

    public void setAccountmaptypeCache(Map<Long, AccountMapType> accountmaptypeCache) {
        this.accountmaptypeCache = accountmaptypeCache;
    }

    public Map<String, Object> getBaseDataMappingDataCache() {
        return baseDataMappingDataCache;
    }

    public void setBaseDataMappingDataCache(Map<String, Object> baseDataMappingDataCache) {
        this.baseDataMappingDataCache = baseDataMappingDataCache;
    }

    public Map<Long, AsstDimMapType> getAsstmaptypeCache() {
        return asstmaptypeCache;
    }

    public void setAsstmaptypeCache(Map<Long, AsstDimMapType> asstmaptypeCache) {
        this.asstmaptypeCache = asstmaptypeCache;
    }

    public Map<Long, VoucherType> getVchTypeCache() {
        return vchTypeCache;
    }

    public void setVchTypeCache(Map<Long, VoucherType> vchTypeCache) {
        this.vchTypeCache = vchTypeCache;
    }

    public Map<String, VoucherType> getVchTypeNameOrgCache() {
        return vchTypeNameOrgCache;
    }

    public void setVchTypeNameOrgCache(Map<String, VoucherType> vchTypeNameOrgCache) {
        this.vchTypeNameOrgCache = vchTypeNameOrgCache;
    }

    public Map<Long, Org> getOrgCache() {
        return orgCache;
    }

    public void setOrgCache(Map<Long, Org> orgCache) {
        this.orgCache = orgCache;
    }

    public Map<Long, Period> getPeriodCache() {
        return periodCache;
    }

    public void setPeriodCache(Map<Long, Period> periodCache) {
        this.periodCache = periodCache;
    }

    public Map<String, Object> getAcctItemMasterIDCache() {
        return acctItemMasterIDCache;
    }

    public void setAcctItemMasterIDCache(Map<String, Object> acctItemMasterIDCache) {
        this.acctItemMasterIDCache = acctItemMasterIDCache;
    }

    public Map<String, Long> getNewAcctItemMasterIDCache() {
        return newAcctItemMasterIDCache;
    }

    public void setNewAcctItemMasterIDCache(Map<String, Long> newAcctItemMasterIDCache) {
        this.newAcctItemMasterIDCache = newAcctItemMasterIDCache;
    }

    public Map<String, Long> getAcctFactorMasterIDCache() {
        return acctFactorMasterIDCache;
    }

    public void setAcctFactorMasterIDCache(Map<String, Long> acctFactorMasterIDCache) {
        this.acctFactorMasterIDCache = acctFactorMasterIDCache;
    }

    public Map<String, String> getMappingTreeFactorLongNumber() {
        return mappingTreeFactorLongNumber;
    }

    public void setMappingTreeFactorLongNumber(Map<String, String> mappingTreeFactorLongNumber) {
        this.mappingTreeFactorLongNumber = mappingTreeFactorLongNumber;
    }

    public Map<String, Long> getGrpCache() {
        return grpCache;
    }

    public void setGrpCache(Map<String, Long> grpCache) {
        this.grpCache = grpCache;
    }

    public Map<String, Long> getPreCfItemCache() {
        return preCfItemCache;
    }

    public void setPreCfItemCache(Map<String, Long> preCfItemCache) {
        this.preCfItemCache = preCfItemCache;
    }

    public Map<Long, Set<AcctBook>> getAcctOrg2acctOrgCache() {
        return acctOrg2acctOrgCache;
    }

    public void setAcctOrg2acctOrgCache(Map<Long, Set<AcctBook>> acctOrg2acctOrgCache) {
        this.acctOrg2acctOrgCache = acctOrg2acctOrgCache;
    }

    public Map<String, Set<AcctBook>> getBizBook2AcctBookCache() {
        return bizBook2AcctBookCache;
    }

    public void setBizBook2AcctBookCache(Map<String, Set<AcctBook>> bizBook2AcctBookCache) {
        this.bizBook2AcctBookCache = bizBook2AcctBookCache;
    }

    public Map<Long, CashFlowItem> getCashflowItems() {
        return cashflowItems;
    }

    public void setCashflowItems(Map<Long, CashFlowItem> cashflowItems) {
        this.cashflowItems = cashflowItems;
    }

    public Map<String, CashFlowItem> getCashflowItemNumAndOrgCache() {
        return cashflowItemNumAndOrgCache;
    }

    public void setCashflowItemNumAndOrgCache(Map<String, CashFlowItem> cashflowItemNumAndOrgCache) {
        this.cashflowItemNumAndOrgCache = cashflowItemNumAndOrgCache;
    }

    public Map<Object, List<Object>> getBasedataSubs() {
        return basedataSubs;
    }

    public void setBasedataSubs(Map<Object, List<Object>> basedataSubs) {
        this.basedataSubs = basedataSubs;
    }

    public Map<String, Object> getFunctionCache() {
        return functionCache;
    }

    public void setFunctionCache(Map<String, Object> functionCache) {
        this.functionCache = functionCache;
    }

    public Map<String, ExchangeRate> getExchangeRateCache() {
        return exchangeRateCache;
    }

    public void setExchangeRateCache(Map<String, ExchangeRate> exchangeRateCache) {
        this.exchangeRateCache = exchangeRateCache;
    }

    public Map<Long, Currency> getCurrencys() {
        return currencys;
    }

    public void setCurrencys(Map<Long, Currency> currencys) {
        this.currencys = currencys;
    }

    /**
     * serialize = false keeps this map out of written JSON; reading that JSON back leaves it as
     * the empty map created with the object.
     */
    @JSONField(serialize = false)
    public Map<String, QFilter> getEntitysToQfilters() {
        return entitysToQfilters;
    }

    /**
     * Unlike the getter, the setter carries no annotation, so a JSON reader given this key can
     * still set the map.
     */
    public void setEntitysToQfilters(Map<String, QFilter> entitysToQfilters) {
        this.entitysToQfilters = entitysToQfilters;
    }

    public Map<String, VoucherSource> getVoucherSource() {
        return voucherSource;
    }

    public void setVoucherSource(Map<String, VoucherSource> voucherSource) {
        this.voucherSource = voucherSource;
    }

    /**
     * Writes into whatever map preCfItemCache currently holds and replaces any value already
     * stored under key; after setPreCfItemCache it writes into the newly set map.
     */
    public void putPreCfItemCache(String key, Long value) {
        preCfItemCache.put(key, value);
    }
}
