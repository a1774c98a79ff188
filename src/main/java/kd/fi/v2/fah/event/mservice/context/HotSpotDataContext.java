/*
 * Keeps one process-wide set of bounded least-recently-used caches for exchange rates, account
 * books, accounts, cash flow items and currencies, all reached through getInstance. When a map is
 * at its size limit, adding a new key evicts the least recently used entry, so lookups can miss
 * and must be able to reload data.
 */
package kd.fi.v2.fah.event.mservice.context;

import kd.fi.ai.Currency;
import kd.fi.ai.ExchangeRate;
import kd.fi.v2.fah.models.xla.XLAAccount;
import kd.fi.v2.fah.models.xla.XLAAccountBook;
import kd.fi.v2.fah.models.xla.XLACashFlowItem;

import org.apache.commons.collections4.map.LRUMap;

/**
 * 热点数据上下文
 *
 */
public class HotSpotDataContext {
    private HotSpotDataContext() {
    }

    /**
     * Created eagerly during class initialization, so getInstance returns this same non-null
     * object on every call.
     */
    private static final HotSpotDataContext hsDataContext = new HotSpotDataContext();

    public static HotSpotDataContext getInstance() {
        return hsDataContext;
    }

    //汇率数据缓存
    private LRUMap<String, ExchangeRate> rateCacheMap = new LRUMap<>(100);
    //账簿数据缓存
    private LRUMap<Long, XLAAccountBook> acctBookCacheMap = new LRUMap<>(3000);
    //科目数据缓存
    private LRUMap<Long, XLAAccount> accountCacheMap = new LRUMap<>(5000);
    //现金流量数据缓存
    private LRUMap<Long, XLACashFlowItem> cashflowCacheMap = new LRUMap<>(2000);
    //币别数据缓存
    private LRUMap<Long, Currency> currencyCacheMap = new LRUMap<>(100);


    /**
     * Empties the maps in place rather than replacing them, so references already obtained from
     * the getters stay valid and see the emptied maps.
     */
    public void clear() {
        accountCacheMap.clear();
        acctBookCacheMap.clear();
        cashflowCacheMap.clear();
        currencyCacheMap.clear();
        rateCacheMap.clear();
    }

    public LRUMap<String, ExchangeRate> getRateCacheMap() {
        return rateCacheMap;
    }

    public LRUMap<Long, XLAAccountBook> getAcctBookCacheMap() {
        return acctBookCacheMap;
    }

    public LRUMap<Long, XLAAccount> getAccountCacheMap() {
        return accountCacheMap;
    }

    public LRUMap<Long, XLACashFlowItem> getCashflowCacheMap() {
        return cashflowCacheMap;
    }

    public LRUMap<Long, Currency> getCurrencyCacheMap() {
        return currencyCacheMap;
    }
}
