/*
 * Holds the working state of one voucher-building run: a ContextData object with the selected
 * books and many base-data caches, plus transient logger, progresser, reporter and loading helpers
 * that stay out of any Java serialization of the context. Almost every accessor just delegates to
 * ContextData, so replacing that object swaps all caches at once. The expected order is setScheme,
 * which also copies the transaction id, then Initialize, so the logger and progresser receive that
 * id, then ParseInputParameter, which fills the books map with source bills and their voucher
 * templates. merge copies the base-data caches of another context into this one.
 */
package kd.fi.ai.mservice.builder.context;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VoucherSource;
import kd.fi.ai.VoucherType;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.IBuildVchLogger;
import kd.fi.ai.builder.IBuildVchProgresser;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.builder.helper.AcctBookHelper;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.helper.TplHelper;
import kd.fi.ai.mservice.builder.logger.BuildVchLogger;
import kd.fi.ai.mservice.builder.progresser.BuildVchProgresser;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.FieldReplaceUtil;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

public class BuildVchContext implements IBuildVchContext {
   /**
    * Backing store for every cache and for the books map; the getters below read through
    * getContextData(), so setContextData affects all of them immediately.
    */
   private ContextData contextData = new ContextData();
   /**
    * Null until Initialize or setLogger runs; the same holds for the progresser and reporter
    * below.
    */
   private transient IBuildVchLogger logger;
   private transient IBuildVchProgresser progresser;
   private transient IBuildVchReporter reporter;
   /**
    * Stateless-looking helpers created per context and used only by ParseInputParameter to load
    * books, source bills and templates.
    */
   private transient AcctBookHelper bookHelper = new AcctBookHelper();
   private transient SourceBillHelper sourceBillHelper = new SourceBillHelper();
   private transient TplHelper tplHelper = new TplHelper();
   /**
    * Both optimisation flags are read from FahOptimizeControlPanel once, when the context is
    * created; their setters can override them for this context only.
    */
   private transient boolean isCacheExtractVariables = FahOptimizeControlPanel.getCacheExtractVariables();
   private transient boolean isCacheParseFormula = FahOptimizeControlPanel.getCacheParseFormula();

   public ContextData getContextData() {
      return contextData;
   }

   /**
    * Replacing the data object drops every cache, the books map and the transaction id held by the
    * previous one.
    */
   public void setContextData(ContextData contextData) {
      this.contextData = contextData;
   }

   @Override
   public String getTransId() {
      return getContextData().getTransId();
   }

   /**
    * setScheme also writes the transaction id, so whichever of the two runs last decides the value
    * getTransId returns.
    */
   public void setTransId(String transId) {
      getContextData().setTransId(transId);
   }

   @Override
   public IBuildVchLogger getLogger() {
      return logger;
   }

   public void setLogger(IBuildVchLogger logger) {
      this.logger = logger;
   }

   @Override
   public IBuildVchProgresser getProgresser() {
      return progresser;
   }

   public void setProgresser(IBuildVchProgresser progresser) {
      this.progresser = progresser;
   }

   @Override
   public IBuildVchReporter getReporter() {
      return reporter;
   }

   @Override
   public void setReporter(IBuildVchReporter reporter) {
      this.reporter = reporter;
   }

   @Override
   public Map<Long, AcctBookInfo> getBooks() {
      return getContextData().getBooks();
   }

   public void setBooks(Map<Long, AcctBookInfo> books) {
      getContextData().setBooks(books);
   }

   public BuildVchScheme getScheme() {
      return getContextData().getScheme();
   }

   /**
    * Stores the scheme and copies its transaction id into the context data; a null scheme throws a
    * NullPointerException at the second step.
    */
   public void setScheme(BuildVchScheme scheme) {
      getContextData().setScheme(scheme);
      getContextData().setTransId(scheme.getTransId());
   }

   @Override
   public void Initialize() {
      // Reads the transaction id here, so a scheme or id must already be set; otherwise the logger
      // and progresser are built with a null id. Any logger, progresser or reporter set earlier is
      // replaced.
      logger = new BuildVchLogger(this.getTransId());
      progresser = new BuildVchProgresser();
      progresser.setTransId(this.getTransId());
      reporter = new BuildVchReporter();
   }

   /**
    * Requires a scheme and a non-null books map. For each selected book it loads the book info and
    * stores it under the book id, so a repeated book id keeps only the last loaded info. Each
    * selected source bill then gets its bill ids merged with any earlier entry of the same entity
    * number and gets its voucher templates attached.
    */
   @Override
   public void ParseInputParameter() {
      //EntityNumber代表对象标识
      //Set用于存储存放对象entityNumber,使entityNumber唯一
      HashSet<String> entityNumbers = new HashSet<>();
      // A missing scheme makes this loop throw a NullPointerException before anything is loaded.
      for (SelectedAcctBook selectedBook : this.getScheme().getSelectedBooks()) {
         //根据所选账簿加载账簿信息
         AcctBookInfo bookInfo = bookHelper.LoadBookInfor(selectedBook, this);
         //按账簿Id存储每个账簿信息
         getBooks().put(selectedBook.getBookId(), bookInfo);
         for (SelectedSourceBill selectedBill : selectedBook.getSelectedSourceBills()) {
            String entityNumber = selectedBill.getEntityNumber();
            if (!entityNumbers.contains(entityNumber)) {
               entityNumbers.add(entityNumber);
            }
            //加载源单信息，并合并已有的同一对象的单据id
            SourceBillInfo sourceBill = sourceBillHelper.LoadSourceBillInfor(selectedBill);
            // Every source bill inherits the scheme-wide flag for ignoring bill status.
            sourceBill.setIgnorebillstatus(this.getScheme().isIgnorebillstatus());
            // When the book info already holds a source bill for this entity number, only its bill
            // ids are carried over: with old ids {1, 2} and new ids {3}, the new object ends up
            // with {1, 2, 3} and replaces the old one after the template loop, so its templates
            // come from this selection alone.
            SourceBillInfo old = bookInfo.getSourceBills().get(selectedBill.getEntityNumber());
            if (old != null) {
               sourceBill.getBillIds().addAll(old.getBillIds());
            }
            //获得业务单据对应的模板id，是一个deque,加载为VCHTemplate的map集合
            Deque<Long> tmpIDs = selectedBill.getTemplateIds();
            // All templates of the deque are loaded in one call and then looked up by id in deque
            // order.
            Map<Long, VCHTemplate> tps = tplHelper.loadVchTemplates(tmpIDs);
            //tpid为每一个模板的ID
            for (Long tpid : tmpIDs) {
               // If the loader returned no template for this id, vchTemplate is null and the next
               // use of it throws a NullPointerException.
               VCHTemplate vchTemplate = tps.get(tpid);
               //预生成时通过序列化再反序列化得到模板副本
               if (this.getScheme().isPreBuild()) {
                  // In pre-build mode the template is round-tripped through its "json" string to
                  // get a separate copy, so the accounting-organisation rewrite below changes the
                  // copy and not the instance returned by the loader; outside pre-build the loaded
                  // instance itself is changed.
                  Map<String, String> serialized = vchTemplate.serializeToString();
                  vchTemplate = VCHTemplate.deserializeFromString(serialized.get("json"), null);
               }
               //模板源单与当前单据不同时，替换核算组织字段
               if (!entityNumber.equals(vchTemplate.getSourceBill())) {
                  // Maps the template's source-bill field names onto the current entity; the
                  // acctOrgSet field is rewritten only when the map has an entry for it, otherwise
                  // the template keeps its original field.
                  Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil.getCommonAndSourceFieldcol(vchTemplate.getSourceBill(), entityNumber);
                  String acctOrg = vchTemplate.getAcctOrgSet();
                  if (commonAndSourceFieldcol.containsKey(acctOrg))
                     vchTemplate.setAcctOrgSet(commonAndSourceFieldcol.get(acctOrg));
               }
               // Templates are keyed by the id as a string, so an id appearing twice in the deque
               // just overwrites the same entry.
               sourceBill.getVchTemplates().put(tpid.toString(), vchTemplate);
            }
            //放回源单信息
            bookInfo.getSourceBills().put(selectedBill.getEntityNumber(), sourceBill);
         }
      }

   }

   @Override
   public int GetAmountDigits(long currencyId) {
      // Loads the currency through BaseDataLoader with this context and returns its amount
      // precision; the call fails with a NullPointerException if the loader returns null.
      return BaseDataLoader.loadCurrency(this, currencyId).getAmtprecision();
   }

   public BigDecimal GetExchangeRate(long exchangeTableID, long cyFromId, long cyToId, Date date) {
      // Looks up the rate for the given table and currency pair on the given date; a null result
      // from the loader makes getRate throw a NullPointerException.
      ExchangeRate rate = BaseDataLoader.loadExchangeRateEntity(this, exchangeTableID, cyFromId, cyToId, date);
      return rate.getRate();
   }

   public Map<Long, AsstactType> getAsstTypes() {
      return getContextData().getAsstTypes();
   }

   public void setAsstTypes(Map<Long, AsstactType> asstTypes) {
      getContextData().setAsstTypes(asstTypes);
   }

   @Override
   public Map<Long, AccountView> getAccounts() {
      return getContextData().getAccounts();
   }

   @Override
   public void setAccounts(Map<Long, AccountView> accounts) {
      this.getContextData().setAccounts(accounts);
   }

   public Map<String, AccountView> getAccountNumAndOrgCache() {
      return getContextData().getAccountNumAndOrgCache();
   }

   public void setAccountNumAndOrgCache(Map<String, AccountView> accountNumAndOrgCache) {
      getContextData().setAccountNumAndOrgCache(accountNumAndOrgCache);
   }

   public Map<Long, AccountMapType> getAccountmaptypeCache() {
      return getContextData().getAccountmaptypeCache();
   }

   public void setAccountmaptypeCache(Map<Long, AccountMapType> accountmaptypeCache) {
      getContextData().setAccountmaptypeCache(accountmaptypeCache);
   }

   public Map<String, Object> getBaseDataMappingDataCache() {
      return getContextData().getBaseDataMappingDataCache();
   }

   public void setBaseDataMappingDataCache(Map<String, Object> baseDataMappingDataCache) {
      getContextData().setBaseDataMappingDataCache(baseDataMappingDataCache);
   }

   public Map<Long, AsstDimMapType> getAsstmaptypeCache() {
      return getContextData().getAsstmaptypeCache();
   }

   public void setAsstmaptypeCache(Map<Long, AsstDimMapType> asstmaptypeCache) {
      getContextData().setAsstmaptypeCache(asstmaptypeCache);
   }

   public Map<Long, VoucherType> getVchTypeCache() {
      return getContextData().getVchTypeCache();
   }

   public void setVchTypeCache(Map<Long, VoucherType> vchTypeCache) {
      getContextData().setVchTypeCache(vchTypeCache);
   }

   public Map<String, VoucherType> getVchTypeNameOrgCache() {
      return getContextData().getVchTypeNameOrgCache();
   }

   public void setVchTypeNameOrgCache(Map<String, VoucherType> vchTypeNameOrgCache) {
      getContextData().setVchTypeNameOrgCache(vchTypeNameOrgCache);
   }

   public Map<Long, Org> getOrgCache() {
      return getContextData().getOrgCache();
   }

   public void setOrgCache(Map<Long, Org> orgCache) {
      getContextData().setOrgCache(orgCache);
   }

   public Map<Long, Period> getPeriodCache() {
      return getContextData().getPeriodCache();
   }

   public void setPeriodCache(Map<Long, Period> periodCache) {
      getContextData().setPeriodCache(periodCache);
   }

   @Override
   public Map<String, Object> getAcctItemMasterIDCache() {
      return getContextData().getAcctItemMasterIDCache();
   }

   public void setAcctItemMasterIDCache(Map<String, Object> acctItemMasterIDCache) {
      getContextData().setAcctItemMasterIDCache(acctItemMasterIDCache);
   }

   @Override
   public Map<String, Long> getNewAcctItemMasterIDCache() {
      return getContextData().getNewAcctItemMasterIDCache();
   }

   public void setNewAcctItemMasterIDCache(Map<String, Long> newAcctItemMasterIDCache) {
      getContextData().setNewAcctItemMasterIDCache(newAcctItemMasterIDCache);
   }

   public void setAcctFactorMasterIDCache(Map<String, Long> acctFactorMasterIDCache) {
      getContextData().setAcctFactorMasterIDCache(acctFactorMasterIDCache);
   }

   @Override
   public Map<String, Long> getAcctFactorMasterIDCache() {
      return getContextData().getAcctFactorMasterIDCache();
   }

   @Override
   public Map<String, String> getMappingTreeFactorLongNumber() {
      // Reads the field directly instead of calling getContextData(), which gives the same object.
      return contextData.getMappingTreeFactorLongNumber();

   }

   public void setMappingTreeFactorLongNumber(Map<String, String> mappingTreeFactorLongNumber) {
      contextData.setMappingTreeFactorLongNumber(mappingTreeFactorLongNumber);
   }

   public Map<String, Long> getGrpCache() {
      return getContextData().getGrpCache();
   }

   public void setGrpCache(Map<String, Long> grpCache) {
      getContextData().setGrpCache(grpCache);
   }

   public Map<String, Long> getPreCfItemCache() {
      return getContextData().getPreCfItemCache();
   }

   public void setPreCfItemCache(Map<String, Long> preCfItemCache) {
      getContextData().setPreCfItemCache(preCfItemCache);
   }

   /**
    * The argument must be a BuildVchContext or the cast throws a ClassCastException, and each
    * copied map must be non-null in both contexts. Entries are copied with putAll, so on a shared
    * key the value from newCtx wins. The books, function cache, entity filters, new item and
    * factor master-id caches, mapping-tree long numbers and voucher sources are not merged.
    * Returns this context so calls can be chained.
    */
   public IBuildVchContext merge(IBuildVchContext newCtx) {

      ContextData oldData = this.getContextData();
      ContextData newData = ((BuildVchContext) newCtx).getContextData();
      oldData.getAccountmaptypeCache().putAll(newData.getAccountmaptypeCache());
      oldData.getAccountNumAndOrgCache().putAll(newData.getAccountNumAndOrgCache());
      oldData.getAccounts().putAll(newData.getAccounts());
      oldData.getAcctItemMasterIDCache().putAll(newData.getAcctItemMasterIDCache());
      oldData.getAsstmaptypeCache().putAll(newData.getAsstmaptypeCache());
      oldData.getAsstTypes().putAll(newData.getAsstTypes());
      oldData.getBaseDataMappingDataCache().putAll(newData.getBaseDataMappingDataCache());
      oldData.getGrpCache().putAll(newData.getGrpCache());
      oldData.getOrgCache().putAll(newData.getOrgCache());
      oldData.getPeriodCache().putAll(newData.getPeriodCache());
      oldData.getVchTypeCache().putAll(newData.getVchTypeCache());
      oldData.getVchTypeNameOrgCache().putAll(newData.getVchTypeNameOrgCache());
      oldData.getPreCfItemCache().putAll(newData.getPreCfItemCache());
      oldData.getAcctOrg2acctOrgCache().putAll(newData.getAcctOrg2acctOrgCache());
      oldData.getBizBook2AcctBookCache().putAll(newData.getBizBook2AcctBookCache());
      oldData.getCashflowItemNumAndOrgCache().putAll(newData.getCashflowItemNumAndOrgCache());
      oldData.getCashflowItems().putAll(newData.getCashflowItems());
      oldData.getBasedataSubs().putAll(newData.getBasedataSubs());
      oldData.getExchangeRateCache().putAll(newData.getExchangeRateCache());
      oldData.getCurrencys().putAll(newData.getCurrencys());
      oldData.getBizAsstTypes().putAll(newData.getBizAsstTypes());
      return this;
   }

   public Map<Long, Set<AcctBook>> getAcctOrg2acctOrgCache() {
      return getContextData().getAcctOrg2acctOrgCache();
   }

   public void setAcctOrg2acctOrgCache(Map<Long, Set<AcctBook>> acctOrg2acctOrgCache) {
      getContextData().setAcctOrg2acctOrgCache(acctOrg2acctOrgCache);
   }

   @Override
   public Map<String, Set<AcctBook>> getBizBook2AcctBookCache() {
      return getContextData().getBizBook2AcctBookCache();
   }

   public void setBizBook2AcctBookCache(Map<String, Set<AcctBook>> bizBook2AcctBookCache) {
      getContextData().setBizBook2AcctBookCache(bizBook2AcctBookCache);
   }

   @Override
   public Map<Long, CashFlowItem> getCashflowItems() {
      return getContextData().getCashflowItems();
   }

   @Override
   public void setCashflowItems(Map<Long, CashFlowItem> cashflowItems) {
      getContextData().setCashflowItems(cashflowItems);
   }

   public Map<String, CashFlowItem> getCashflowItemNumAndOrgCache() {
      return getContextData().getCashflowItemNumAndOrgCache();
   }

   public void setCashflowItemNumAndOrgCache(Map<String, CashFlowItem> cashflowItemNumAndOrgCache) {
      getContextData().setCashflowItemNumAndOrgCache(cashflowItemNumAndOrgCache);
   }

   public Map<Object, List<Object>> getBasedataSubs() {
      return getContextData().getBasedataSubs();
   }

   public void setBasedataSubs(Map<Object, List<Object>> basedataSubs) {
      getContextData().setBasedataSubs(basedataSubs);
   }

   public Map<String, Object> getFunctionCache() {
      return getContextData().getFunctionCache();
   }

   public void setFunctionCache(Map<String, Object> functionCache) {
      getContextData().setFunctionCache(functionCache);
   }

   /**
    * Keyed by a string, unlike the id-keyed maps, so callers must build the same key format
    * whenever they read or write it.
    */
   public Map<String, ExchangeRate> getExchangeRateCache() {
      return getContextData().getExchangeRateCache();
   }

   public void setExchangeRateCache(Map<String, ExchangeRate> exchangeRateCache) {
      getContextData().setExchangeRateCache(exchangeRateCache);
   }

   public Map<Long, Currency> getCurrencys() {
      return getContextData().getCurrencys();
   }

   public void setCurrencys(Map<Long, Currency> currencys) {
      getContextData().setCurrencys(currencys);
   }

   public Map<String, QFilter> getEntitysToQfilters() {
      return getContextData().getEntitysToQfilters();
   }

   public void setEntitysToQfilters(Map<String, QFilter> entitysToQfilters) {
      getContextData().setEntitysToQfilters(entitysToQfilters);
   }

   @Override
   public boolean isCacheExtractVariables() {
      return isCacheExtractVariables;
   }

   public void setCacheExtractVariables(boolean cacheExtractVariables) {
      isCacheExtractVariables = cacheExtractVariables;
   }

   @Override
   public boolean isCacheParseFormula() {
      return isCacheParseFormula;
   }

   public void setCacheParseFormula(boolean cacheParseFormula) {
      isCacheParseFormula = cacheParseFormula;
   }

   /**
    * Adds one entry through ContextData instead of replacing the whole map as setPreCfItemCache
    * does.
    */
   public void putPreCfItemCache(String k, Long v) {
      getContextData().putPreCfItemCache(k, v);
   }

   /**
    * Returns the business assistant-type map, which is kept apart from the map returned by
    * getAsstTypes.
    */
   public Map<Long, AsstactType> getAsstBizTypes() {
      return getContextData().getBizAsstTypes();
   }

   @Override
   public void setAsstBizTypes(Map<Long, AsstactType> bizAsstTypes) {
      getContextData().setBizAsstTypes(bizAsstTypes);
   }

   /**
    * Read-only here: this class offers no setter for the string-keyed assistant-type map, and
    * merge does not copy it.
    */
   public Map<String, AsstactType> getAsstTypesFromString() {
      return getContextData().getAsstTypesFromString();
   }


   /**
    * Voucher sources are kept per context only, since merge leaves this map untouched.
    */
   public Map<String, VoucherSource> getVoucherSource() {
      return getContextData().getVoucherSource();
   }

   public void setVoucherSource(Map<String, VoucherSource> voucherSourceCache) {
      getContextData().setVoucherSource(voucherSourceCache);
   }

}
