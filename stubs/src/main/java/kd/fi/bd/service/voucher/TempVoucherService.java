// Stand-in for the kd.fi.bd class: the temporary (unsaved) copies of GL vouchers, table t_gl_voucher_temp.
package kd.fi.bd.service.voucher;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.util.filter.QFilterBuilder;

public class TempVoucherService {

    public static void deleteByIds(Long[] voucherIds) {
        if (voucherIds.length == 0) {
            return;
        }
        DB.execute(DBRoute.of("gl"), "delete from t_gl_voucher_temp where fid in " + QFilterBuilder.buildSQLParamHolder(voucherIds.length),
                voucherIds);
    }
}
