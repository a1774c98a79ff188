// Stand-in only (no platform class): the code rule service on the tables t_bas_coderule_serial and t_bas_coderule_recycle.
package kd.bos.coderule.impl;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Numbers run per entity and org, as four digits or more; a number given back is handed out again
 * first, the smallest first.
 */
public class CodeRuleServiceImpl implements ICodeRuleService {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    @Override
    public synchronized String getNumber(String entity, DynamicObject data, String orgId) {
        Object[] key = {entity, orgId};
        String recycled = DB.query(ROUTE, "select min(fnumber) from t_bas_coderule_recycle where fentity = ? and forgid = ?", key,
                rs -> rs.next() ? rs.getString(1) : null);
        if (recycled != null) {
            DB.execute(ROUTE, "delete from t_bas_coderule_recycle where fentity = ? and forgid = ? and fnumber = ?",
                    new Object[]{entity, orgId, recycled});
            return recycled;
        }
        if (DB.update(ROUTE, "update t_bas_coderule_serial set fserial = fserial + 1 where fentity = ? and forgid = ?", key) == 0) {
            DB.execute(ROUTE, "insert into t_bas_coderule_serial (fentity, forgid, fserial) values (?, ?, 1)", key);
        }
        long serial = DB.query(ROUTE, "select fserial from t_bas_coderule_serial where fentity = ? and forgid = ?", key,
                rs -> rs.next() ? rs.getLong(1) : 0L);
        return String.format("%04d", serial);
    }

    @Override
    public void recycleNumber(String entity, DynamicObject data, String orgId, String number) {
        DB.execute(ROUTE, "insert into t_bas_coderule_recycle (fentity, forgid, fnumber) values (?, ?, ?)",
                new Object[]{entity, orgId, number});
    }
}
