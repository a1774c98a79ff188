package kd.fi.ai.util;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.util.filter.QFilterBuilder;

public class MergeUtil {

    /**
     * Takes back what the GL vouchers of a failed merge left: their entries, business vouchers and
     * trackers, so that their bills can be built again.
     */
    public static void rollbackMergeDataByGlVoucher(Set<Object> glVoucherIds) {
        if (glVoucherIds.isEmpty()) {
            return;
        }
        String in = QFilterBuilder.buildSQLParamHolder(glVoucherIds.size());
        Object[] ids = glVoucherIds.toArray();
        DBRoute route = DBRoute.of("gl");
        DB.execute(route, "delete from t_gl_voucherentry where fid in " + in, ids);
        DB.execute(route, "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in " + in + ")", ids);
        DB.execute(route, "delete from t_ai_bizvoucher where fglvoucherid in " + in, ids);
        DB.execute(route, "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in " + in + ")", ids);
        DB.execute(route, "delete from t_ai_daptracker where fvoucherid in " + in, ids);
    }
}
