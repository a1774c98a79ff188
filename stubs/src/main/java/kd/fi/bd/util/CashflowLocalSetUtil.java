// Stand-in for the finance base data class: whether an org keeps cash flow amounts with the local sign.
package kd.fi.bd.util;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.util.data.IDataValueUtil;

public class CashflowLocalSetUtil {

    /**
     * The general ledger parameter "cashflowlocalset" of the org (t_bas_appparam): "true" or "1".
     */
    public static boolean isLocalSetThread(Long orgId, Date date) {
        String value = DB.query(DBRoute.of("sys"), "select fvalue from t_bas_appparam where fappid = 'gl' and forgid = ? and fkey = 'cashflowlocalset'",
                new Object[]{orgId}, rs -> rs.next() ? rs.getString(1) : null);
        return IDataValueUtil.getBoolean(value);
    }
}
