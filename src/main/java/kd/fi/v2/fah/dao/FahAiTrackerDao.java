/*
 * Looks up links between bills and vouchers in two tracker tables with one union query built by
 * queryRelations. Each public method chooses the direction (by bill ids or by voucher ids) and an
 * optional bill type, then reshapes the result. Every relation is a two-element Long array of bill
 * id then voucher id, grouped by bill type, and all methods read it by position.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 描述: 单据与凭证的关系, 取自凭证生成的跟踪表 t_ai_daptracker 与事件流程的跟踪表 t_fah_evt_tracker
 * (只取已生成总账凭证的记录, 状态 4).
 */
public class FahAiTrackerDao {

    private static final String GL_DONE_STATUS = "4";

    /** 凭证id -> 单据id集合 */
    public static Map<Long, Set<Long>> getVoucherIdAndBillIdsByTracker(String billType, Collection<Long> billIds) {
        // The voucher id (relation[1]) is the key and its bill ids are collected into a set. The
        // same link found in both trackers therefore counts once.
        Map<Long, Set<Long>> result = new HashMap<>(billIds.size());
        for (Long[] relation : queryRelations(billType, billIds, true).getOrDefault(billType, Collections.emptyList())) {
            result.computeIfAbsent(relation[1], k -> new HashSet<>()).add(relation[0]);
        }
        return result;
    }

    /** 单据类型 -> 单据id集合 */
    public static Map<String, Set<Long>> getBillTypeAndIdsByVoucherId(Long voucherId) {
        return getBillTypeAndIdsByVoucherIdSet(Collections.singleton(voucherId));
    }

    public static Map<String, Set<Long>> getBillTypeAndIdsByVoucherIdSet(Collection<Long> voucherIds) {
        Map<String, Set<Long>> result = new HashMap<>();
        // With no bill type filter, every bill type found is returned.
        for (Map.Entry<String, List<Long[]>> entry : queryRelations(null, voucherIds, false).entrySet()) {
            Set<Long> billIds = result.computeIfAbsent(entry.getKey(), k -> new HashSet<>());
            entry.getValue().forEach(relation -> billIds.add(relation[0]));
        }
        return result;
    }

    /** 单据类型 -> {单据id, 凭证id}; 单据类型为空时不限 */
    public static Map<String, List<Long[]>> getBillToVchRelationDtoByVchIDSet(String billType, Collection<Long> voucherIds) {
        return queryRelations(billType, voucherIds, false);
    }

    public static Map<String, List<Long[]>> getBillToVchReDtoByBillTypeAndIds(String billType, Collection<Long> billIds) {
        return queryRelations(billType, billIds, true);
    }

    private static Map<String, List<Long[]>> queryRelations(String billType, Collection<Long> ids, boolean byBill) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fbilltype, fsourcebillid, fvoucherid from t_ai_daptracker where");
        sql.appendIn(byBill ? "fsourcebillid" : "fvoucherid", ids);
        if (billType != null) {
            sql.append("and fbilltype = ?", billType);
        }
        // The second branch only takes event tracker rows in the GL-done status. The union takes
        // its column names from the first select, so rows from both tables are read as fbilltype,
        // fsourcebillid and fvoucherid.
        sql.append("union all select fsrc_billtype, fsrc_billid, fgl_header_id from t_fah_evt_tracker where fstatus = ? and",
                GL_DONE_STATUS);
        sql.appendIn(byBill ? "fsrc_billid" : "fgl_header_id", ids);
        if (billType != null) {
            sql.append("and fsrc_billtype = ?", billType);
        }
        Map<String, List<Long[]>> relations = new HashMap<>();
        try (DataSet rows = DB.queryDataSet(FahAiTrackerDao.class.getName(), FAHCommonConstant.AI, sql)) {
            for (Row row : rows) {
                // Lists keep duplicates, so a link present in both trackers appears twice.
                relations.computeIfAbsent(row.getString("fbilltype"), k -> new ArrayList<>())
                        .add(new Long[] {row.getLong("fsourcebillid"), row.getLong("fvoucherid")});
            }
        }
        return relations;
    }
}
