/*
 * Builds an AcctBookInfo for a selected accounting book. It first copies the selection's book and
 * business-org ids, then fills names, currency, book type, org, account table, period dates and
 * flags from the book record loaded from "gl_accountbook". Loaded records are kept per instance,
 * so repeated calls for one book id reuse the first load. LoadBookInfor sets the selected period
 * before calling SetCalendarInfor, because SetCalendarInfor reads that period back to set the date
 * range.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.Period;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class AcctBookHelper {
	/**
	 * Book records cached by id for this instance. A null load is stored too, so a missing book is
	 * not looked up again and keeps yielding a partly filled result.
	 */
	private Map<Long, DynamicObject> bookObjs = new HashMap<>();
	private static String EntityId_AcctBooks = "gl_accountbook";

	public void LoadMainBookInfor() {

	}

	public void LoadAcctPolicyInfor() {

	}

	public void LoadAcctSysOrgReport() {

	}

	public void LoadOrgPolicyInfor() {

	}

	public AcctBookInfo LoadBookInfor(SelectedAcctBook selectedBook, IBuildVchContext ctx) {
		long bookId = selectedBook.getBookId();
		AcctBookInfo bookInfo = new AcctBookInfo();
		bookInfo.setBookId(bookId);
		bookInfo.setBizOrgId(selectedBook.getBizOrgId());
		// 缓存账簿信息
		DynamicObject bookObj;
		if (bookObjs.containsKey(bookId)) {
			bookObj = bookObjs.get(bookId);
		} else {
			bookObj = BusinessDataServiceHelper.loadSingleFromCache(bookId, EntityId_AcctBooks);
			bookObjs.put(bookId, bookObj);
		}
		// With no book record, the caller gets only the book id and business org id.
		if (bookObj == null) {
			return bookInfo;
		}

		ILocaleString orgName = bookObj.getLocaleString("org.name");
		ILocaleString bookTypeName = bookObj.getLocaleString("bookstype.name");
		// The name joins the locale values of the org name and the book-type name with a hyphen,
		// so "OrgA" and "Main" give "OrgA-Main".
		bookInfo.setBookName(orgName.getLocaleValue() + "-" + bookTypeName.getLocaleValue());
		DynamicObject currency = bookObj.getDynamicObject("basecurrency");
		long cyId = (Long) currency.getPkValue();
		bookInfo.setCyId(cyId);
		// The one base currency id serves as both the book currency and the accounting-policy
		// currency.
		bookInfo.setAcctPolicyCyId(cyId);

		DynamicObject bookType = bookObj.getDynamicObject("bookstype");
		bookInfo.setBookTypeId((Long) bookType.getPkValue());
		bookInfo.setAcctOrgId(bookObj.getLong("org_id"));
		DynamicObject acctTab = bookObj.getDynamicObject("accounttable");
		bookInfo.setAccountTableId((Long) acctTab.getPkValue());

		bookInfo.setSelectPeriodId(selectedBook.getPeriodId());
		SetCalendarInfor(bookInfo, ctx);

		bookInfo.setBuildVoucherType(selectedBook.getBuildVoucherType());
		// Set to false for every book built here.
		bookInfo.setCoverGLVoucher(false);
		bookInfo.setPeriodTypeId(bookObj.getLong("periodtype.id"));
		bookInfo.setCurrentPeriod(bookObj.getDynamicObject("curperiod"));
		bookInfo.setExchangeTableID(bookObj.getLong("exratetable.id"));
		bookInfo.setEnable(bookObj.getBoolean("enable"));
		bookInfo.setBudget(bookObj.getBoolean("isbudget"));
		return bookInfo;
	}

	public void SetCalendarInfor(AcctBookInfo bookInfo, IBuildVchContext ctx) {
		long periodId = bookInfo.getSelectPeriodId();
		// A zero period id leaves the selected start and end dates unset.
		if (periodId == 0)
			return;
		Period period = BaseDataLoader.loadPeriod(ctx, periodId);
		bookInfo.setSelectDateStart(period.getBegindate());
		bookInfo.setSelectDateEnd(period.getEnddate());
	}

	public void SetBookSysParameters(AcctBookInfo bookInfo) {

	}

	public void SetDistributeAccount(AcctBookInfo bookInfo) {

	}

}
