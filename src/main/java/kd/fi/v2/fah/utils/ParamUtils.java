package kd.fi.v2.fah.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Org parameters of the general ledger that voucher generation reads.
 */
public class ParamUtils {

    /**
     * The general ledger's setting for entries whose amounts are zero (t_bas_appparam, key
     * zeroamountgenentry), or null when the org has none.
     */
    public static String getZeroAmountParam(Long orgId) {
        return DB.query(DBRoute.of("sys"), "select fvalue from t_bas_appparam where fappid = ? and forgid = ? and fkey = ?",
                new Object[]{"gl", orgId, "zeroamountgenentry"}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
