package kd.fi.ai.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.util.data.IDataValueUtil;

/**
 * Reads the parameters of the general ledger.
 */
public class GLUtil {

    /**
     * An org parameter of the general ledger (t_bas_appparam, app "gl"): "true" or "1" is true;
     * the default when the org has none.
     */
    public static Boolean getBooleanParam(String key, Long orgId, boolean defaultValue) {
        String value = getAppParam("gl", orgId, key);
        return value == null ? defaultValue : IDataValueUtil.getBoolean(value);
    }

    /**
     * An org parameter of an app (t_bas_appparam), or null.
     */
    public static String getAppParam(String appId, Long orgId, String key) {
        return DB.query(DBRoute.of("sys"), "select fvalue from t_bas_appparam where fappid = ? and forgid = ? and fkey = ?",
                new Object[]{appId, orgId, key}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
