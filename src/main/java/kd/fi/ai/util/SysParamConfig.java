/*
 * Only the configuration read has a defaulting overload; the database read returns null when no
 * row matches.
 */
package kd.fi.ai.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.ConfigurationUtil;

/**
 * 系统参数：get 读配置，getFromDB 读参数表 t_ai_sysparam
 */
public class SysParamConfig {

    public static String get(String key) {
        return ConfigurationUtil.getString(key);
    }

    public static String get(String key, String defaultValue) {
        // Falls back only on null, so an empty configured string is returned as it is.
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /** The value of the key in t_ai_sysparam, or null. */
    public static String getFromDB(String key) {
        // Reads just the first matching row on the fi route; if a key appears twice, the database
        // decides which row that is.
        return DB.query(DBRoute.of("fi"), "select fvalue from t_ai_sysparam where fkey = ?", new Object[] {key},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
