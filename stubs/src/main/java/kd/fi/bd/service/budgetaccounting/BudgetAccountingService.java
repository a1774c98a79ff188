// Stand-in for the kd.fi.bd class: the budget entries of GL vouchers of budget books, table t_bd_budgetentry.
package kd.fi.bd.service.budgetaccounting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BudgetAccountingService {

    public static BudgetAccountingService get() {
        return new BudgetAccountingService();
    }

    public void appendBudgetEntriesFromEntryIds(Collection<Long> entryIds, Long bookId, Long periodId) {
        List<Object[]> rows = new ArrayList<>(entryIds.size());
        entryIds.forEach(id -> rows.add(new Object[]{id, bookId, periodId}));
        DB.executeBatch(DBRoute.of("gl"), "insert into t_bd_budgetentry (fentryid, fbookid, fperiodid) values (?, ?, ?)", rows);
    }
}
