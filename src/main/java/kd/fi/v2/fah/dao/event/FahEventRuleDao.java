/*
 * Database access for event rule data on the FAHCommonConstant.AI route: reading enable flags of
 * base data by id, reading event headers in id order, and deleting event lines and line errors for
 * given headers. Each method builds its own SQL and runs it directly, and none of them keeps state
 * between calls.
 */
package kd.fi.v2.fah.dao.event;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.util.BuildEvtDataUtil;

public class FahEventRuleDao {

    /**
     * 基础资料（业务大类、业务小类、事件行类型）的启用状态；表中没有的记为未启用
     */
    public static Map<Long, Boolean> getEvtDataEnable(List<Long> ids, String table) {
        // Every requested id is first stored as false, so an id with no row in the table stays
        // false in the result; rows that are found overwrite that entry.
        Map<Long, Boolean> enableMap = new HashMap<>(ids.size());
        ids.forEach(id -> enableMap.put(id, false));
        SqlBuilder sql = new SqlBuilder().append("select fid, fenable from " + table + " where").appendIn("fid", ids);
        try (DataSet dataSet = DB.queryDataSet("getEvtDataEnable", FAHCommonConstant.AI, sql)) {
            // Only the string "1" in fenable counts as enabled, so "0", any other value or null
            // gives false.
            dataSet.forEach(row -> enableMap.put(row.getLong("fid"), "1".equals(row.getString("fenable"))));
        }
        return enableMap;
    }

    public static DataSet queryEvtHeads(Collection<Long> evtHeadIds) {
        // Rows are sorted by fid, so callers read headers in ascending id order.
        SqlBuilder sql = new SqlBuilder().append("select fid, fsrc_billtype, fruleid, fsrc_billid, fsourceentry, fsourceentryid from t_fah_event_header where")
                .appendIn("fid", evtHeadIds).append("order by fid");
        return DB.queryDataSet("queryEvtHeads", FAHCommonConstant.AI, sql);
    }

    public static void deleteEvtLineAndErr(Collection<Long> evtHeadIds) {
        // An empty collection returns here, before an "in ()" clause with no values can be built.
        if (evtHeadIds.isEmpty()) {
            return;
        }
        // The same placeholder list and id array serve both deletes, so lines and error lines are
        // removed for exactly the same header ids.
        String in = BuildEvtDataUtil.placeholders(evtHeadIds.size());
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_event_line where fid in (" + in + ")", evtHeadIds.toArray());
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_event_line_err where fid in (" + in + ")", evtHeadIds.toArray());
    }
}
