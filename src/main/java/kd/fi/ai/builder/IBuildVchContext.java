package kd.fi.ai.builder;

import java.util.Map;
import java.util.Set;

import kd.fi.ai.AccountView;
import kd.fi.ai.AcctBook;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CashFlowItem;

/**
 * The state of one build run, shared by its tasks: the selected books with their bills and
 * templates, the logger, progresser and reporter, and the base data caches.
 */
public interface IBuildVchContext {

    String getTransId();

    IBuildVchLogger getLogger();

    IBuildVchProgresser getProgresser();

    IBuildVchReporter getReporter();

    void setReporter(IBuildVchReporter reporter);

    Map<Long, AcctBookInfo> getBooks();

    void Initialize();

    void ParseInputParameter();

    int GetAmountDigits(long currencyId);

    Map<Long, AccountView> getAccounts();

    void setAccounts(Map<Long, AccountView> accounts);

    Map<String, Object> getAcctItemMasterIDCache();

    Map<String, Long> getNewAcctItemMasterIDCache();

    Map<String, Long> getAcctFactorMasterIDCache();

    Map<String, String> getMappingTreeFactorLongNumber();

    Map<String, Set<AcctBook>> getBizBook2AcctBookCache();

    Map<Long, CashFlowItem> getCashflowItems();

    void setCashflowItems(Map<Long, CashFlowItem> cashflowItems);

    boolean isCacheExtractVariables();

    boolean isCacheParseFormula();

    void setAsstBizTypes(Map<Long, AsstactType> bizAsstTypes);
}
