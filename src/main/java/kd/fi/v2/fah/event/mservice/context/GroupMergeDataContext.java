/*
 * Holds the lookup caches and bookkeeping shared by one group-merge pass: exchange rates keyed by
 * string, account books, currencies, cash flow items and accounts keyed by Long id, a
 * string-to-string field name map, a list of ids, a tracker, and per-event Object[] values. Every
 * getter returns the stored object itself, so all callers fill and read the same maps. The setters
 * swap in whole new collections or a new tracker.
 */
package kd.fi.v2.fah.event.mservice.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ai.Currency;
import kd.fi.ai.ExchangeRate;
import kd.fi.v2.fah.models.context.FahVoucherTrackerContext;
import kd.fi.v2.fah.models.xla.XLAAccount;
import kd.fi.v2.fah.models.xla.XLAAccountBook;
import kd.fi.v2.fah.models.xla.XLACashFlowItem;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;

public class GroupMergeDataContext {

    //汇率缓存
	private Map<String, ExchangeRate> rateCache = new HashMap<>(16);

	//核算账簿
	private Map<Long, XLAAccountBook> bookCache = new HashMap<>(16);

	//币别
	private Map<Long, Currency> currencyCache = new HashMap<>(16);

	//现金流量
	private Map<Long, XLACashFlowItem> cashFlowCache = new HashMap<>(16);

	//科目
	private Map<Long, XLAAccount> accountCache = new HashMap<>(16);

	//中间表字段和系统字段的缓存
	private Map<String, String> billNameAndsys = new HashMap<>(16);

	//父类主键

	private List<Long> xlaIds = new ArrayList<Long>();

	//任务保存上下文
	private FahVoucherTrackerContext tracker;

	//key:事件队列流水号Id;value:主表id,分录id
	private Map<Long, Object[]> headKeyValueCache = new HashMap<>(16);

	//数据关联父类的对象
	private BuildVoucherReportInfoContext reportContext;

	/**
	 * Stores the caller's list reference in place of the default empty list, so later changes the
	 * caller makes to that list are seen here. This constructor is the only place in the class
	 * that assigns reportContext.
	 */
	public GroupMergeDataContext(List<Long> xlaIds,FahVoucherTrackerContext tracker,
								 BuildVoucherReportInfoContext reportContext) {
		this.xlaIds = xlaIds;
		this.tracker = tracker;
		this.reportContext = reportContext;
	}

	/**
	 * Leaves xlaIds as an empty list and tracker and reportContext as null. getTracker returns
	 * null until setTracker is called, and getReportContext stays null for instances built this
	 * way.
	 */
	public GroupMergeDataContext(){}

	public Map<String, ExchangeRate> getRateCache() {
		return rateCache;
	}

	public void setRateCache(Map<String, ExchangeRate> rateCache) {
		this.rateCache = rateCache;
	}

	public Map<Long, XLAAccountBook> getBookCache() {
		return bookCache;
	}

	public void setBookCache(Map<Long, XLAAccountBook> bookCache) {
		this.bookCache = bookCache;
	}

	public Map<Long, Currency> getCurrencyCache() {
		return currencyCache;
	}

	public void setCurrencyCache(Map<Long, Currency> currencyCache) {
		this.currencyCache = currencyCache;
	}

	public Map<Long, XLACashFlowItem> getCashFlowCache() {
		return cashFlowCache;
	}

	public void setCashFlowCache(Map<Long, XLACashFlowItem> cashFlowCache) {
		this.cashFlowCache = cashFlowCache;
	}

	public Map<Long, XLAAccount> getAccountCache() {
		return accountCache;
	}

	public void setAccountCache(Map<Long, XLAAccount> accountCache) {
		this.accountCache = accountCache;
	}

	public Map<String, String> getBillNameAndsys() {
		return billNameAndsys;
	}

	public void setBillNameAndsys(Map<String, String> billNameAndsys) {
		this.billNameAndsys = billNameAndsys;
	}

	public List<Long> getXlaIds() {
		return xlaIds;
	}

	public void setXlaIds(List<Long> xlaIds) {
		this.xlaIds = xlaIds;
	}

	public FahVoucherTrackerContext getTracker() {
		return tracker;
	}

	public void setTracker(FahVoucherTrackerContext tracker) {
		this.tracker = tracker;
	}

	/**
	 * Returns the live map; putting a key that is already present replaces the earlier array.
	 */
	public Map<Long, Object[]> getHeadKeyValueCache() {
		return headKeyValueCache;
	}

	public void setHeadKeyValueCache(Map<Long, Object[]> headKeyValueCache) {
		this.headKeyValueCache = headKeyValueCache;
	}

	public BuildVoucherReportInfoContext getReportContext() { return reportContext;}
}
