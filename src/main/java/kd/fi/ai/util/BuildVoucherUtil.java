package kd.fi.ai.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BuildVoucherUtil {

    /**
     * Whether business voucher entries are kept for some bill type (ai_dapconfig
     * savebizvoucherentry), which the performance log of a run reports.
     */
    public static boolean check_SaveBizVoucherEntry(String generateProcessKey) {
        return DB.query(DBRoute.of("ai"), "select count(1) from t_ai_dapconfig where fsavebizvoucherentry = ?", new Object[]{"1"},
                rs -> rs.next() && rs.getInt(1) > 0);
    }
}
