// Stand-in for the kd.fi.bd class: kd.fi.bd.util.CashflowLocalSetUtil
package kd.fi.bd.util;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Whether an org books the cash flow of its entries with the local sign: its general ledger
 * parameter "cashflowlocalset" (t_bas_appparam) is "true" or "1".
 */
public class CashflowLocalSetUtil {

    public static boolean isLocalSetThread(long orgId, Date date) {
        String value = DB.query(DBRoute.of("sys"), "select fvalue from t_bas_appparam where fappid = 'gl' and forgid = ? and fkey = 'cashflowlocalset'",
                new Object[]{orgId}, rs -> rs.next() ? rs.getString(1) : null);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
