// Stand-in for the platform class: kd.bos.servicehelper.botp.BFTrackerServiceHelper, the links between bills pushed from one another (t_botp_billtracker).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.util.filter.QFilterBuilder;

public class BFTrackerServiceHelper {

    /** The bills the given bills were pushed from, by bill type. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        return find("fsbilltype, fsbillid", "ftbilltype", "ftbillid", entity, billIds);
    }

    /** The bills pushed from the given bills, by bill type. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return find("ftbilltype, ftbillid", "fsbilltype", "fsbillid", entity, billIds);
    }

    private static Map<String, HashSet<Long>> find(String select, String typeColumn, String idColumn, String entity, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        if (billIds.length == 0) {
            return result;
        }
        Object[] params = new Object[billIds.length + 1];
        params[0] = entity;
        System.arraycopy(billIds, 0, params, 1, billIds.length);
        return DB.query(DBRoute.of("sys"), "select " + select + " from t_botp_billtracker where " + typeColumn + " = ? and " + idColumn
                + " in " + QFilterBuilder.buildSQLParamHolder(billIds.length), params, rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getString(1), k -> new HashSet<>()).add(rs.getLong(2));
            }
            return result;
        });
    }
}
