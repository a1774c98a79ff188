/*
 * Reads the XLA heads that are ready for a GL voucher, meaning status '4' with no GL status yet,
 * and their entries. It also hands out voucher numbers per organization from the code rule
 * service. preGenGLVoucherBillno numbers each ready head. getXLAHeaderId then reads the same heads
 * again and uses that number map to fill its update rows, so it takes the map built for the same
 * event ids. loadXLAData and loadXLADataEntry build voucher and entry models, and the entries can
 * be read in pages keyed on entry id.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.service.ServiceFactory;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.models.voucher.XLAVoucher;
import kd.fi.v2.fah.models.voucher.XLAVoucherEntry;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * 由XLA生成总账凭证的取数
 */
public class FahGenerateVoucherDataDao {

    /**
     * The text ends with "and" so that callers can append an IN condition straight after it; the
     * select list is prepended at each use.
     */
    public static final String READY_HEADS = " from t_fah_ae_headers where fstatus = '4' and fglstatus is null and";

    /**
     * 事件可生成总账凭证的XLA头 -> 按组织取的总账凭证号
     */
    public static Map<Long, String> preGenGLVoucherBillno(Set<Long> eventIds) {
        Map<Long, String> numbers = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("preGenGLVoucherBillno", FAHCommonConstant.AI,
                new SqlBuilder().append("select fid, forgid" + READY_HEADS).appendIn("fsrceventid", eventIds))) {
            // Each head gets its own number, so two heads of one organization lead to two separate
            // code rule calls.
            dataSet.forEach(row -> numbers.put(row.getLong("fid"), number(row.getLong("forgid"))));
        }
        return numbers;
    }

    private static String number(Long orgId) {
        // The organization id is passed to the code rule as a string; the rule entity is taken
        // from FahOptimizeControlPanel.
        return ServiceFactory.getService(ICodeRuleService.class).getNumber(FahOptimizeControlPanel.getCodeRuleEntity(), null, String.valueOf(orgId));
    }

    /**
     * 事件可生成总账凭证的XLA头：头id、凭证头与分录的补充值、头id到事件id
     */
    public static void getXLAHeaderId(Set<Long> eventIds, List<Object[]> headIds, List<Object[]> updateHeads, List<Object[]> updateLines,
                                      Map<Long, Long> headIdAndEventIdMap, Map<Long, String> numbers) {
        // Maps bill type to app and lives only for this call, so each bill type is looked up once
        // per call however many heads share it.
        Map<String, String> sysCache = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("getXLAHeaderId", FAHCommonConstant.AI, new SqlBuilder()
                .append("select fid, fsrceventid, forgid, fperiodid, fsrc_billtype, fdescription" + READY_HEADS).appendIn("fsrceventid", eventIds))) {
            for (Row row : dataSet) {
                Long id = row.getLong("fid");
                // The four outputs get one entry per head, in the same row order.
                headIds.add(new Object[]{id});
                // Row layout is {voucher number, "A", "4", app, description, "0", "0", head id};
                // the number is null when the head is not in numbers.
                updateHeads.add(new Object[]{numbers.get(id), "A", "4", getBizappByNum(row.getString("fsrc_billtype"), sysCache),
                        row.getString("fdescription"), "0", "0", id});
                // Row layout is {true, org id, period id, head id}, again keyed by the head id in
                // the last slot.
                updateLines.add(new Object[]{true, row.getLong("forgid"), row.getLong("fperiodid"), id});
                headIdAndEventIdMap.put(id, row.getLong("fsrceventid"));
            }
        }
    }

    /**
     * 单据类型所属的应用
     */
    public static String getBizappByNum(String billType, Map<String, String> cache) {
        // A bill type with no row or a null fbizapp is cached as "", so it is not queried again
        // and "" is what the head row receives.
        return cache.computeIfAbsent(billType, k -> DB.query(FAHCommonConstant.AI, "select fbizapp from t_meta_entityobject where fid = ?",
                new Object[]{billType}, rs -> rs.next() && null != rs.getString(1) ? rs.getString(1) : ""));
    }

    public static List<XLAVoucher> loadXLAData(List<Long> xlaIds, boolean withEntries) {
        Map<Long, XLAVoucher> vouchers = new LinkedHashMap<>();
        try (DataSet dataSet = DB.queryDataSet("loadXLAData", FAHCommonConstant.AI,
                new SqlBuilder().append("select * from t_fah_ae_headers where").appendIn("fid", xlaIds).append("order by fid"))) {
            // A LinkedHashMap keyed by fid keeps the ORDER BY fid order in the returned list.
            dataSet.forEach(row -> vouchers.put(row.getLong("fid"), new XLAVoucher(row)));
        }
        if (withEntries) {
            List<XLAVoucherEntry> entries = new ArrayList<>();
            // A page size of Integer.MAX_VALUE with lastEntryId 0 reads every entry whose id is
            // above 0 in one query.
            loadXLADataEntry(xlaIds, true, entries, Integer.MAX_VALUE, 0L);
            // Each entry is added to the voucher whose id equals the entry's head id.
            entries.forEach(e -> vouchers.get(e.getId()).getEntryRows().add(e));
        }
        return new ArrayList<>(vouchers.values());
    }

    /**
     * 一页XLA分录（分录id大于 lastEntryId，按分录id排序）
     *
     * @return 取满一页时为最后的分录id，否则为 0
     */
    public static Long loadXLADataEntry(List<Long> xlaIds, boolean withHead, List<XLAVoucherEntry> entries, int pageSize, Long lastEntryId) {
        // entries may already hold earlier pages, so the starting size is kept to count only this
        // page's rows.
        int size = entries.size();
        try (DataSet dataSet = DB.queryDataSet("loadXLADataEntry", FAHCommonConstant.AI, new SqlBuilder()
                .append("select l.*, h.forgid, h.fperiodid, h.fsrc_billno from t_fah_ae_lines l, t_fah_ae_headers h where h.fid = l.fid and l.fentryid > ? and",
                        lastEntryId).appendIn("l.fid", xlaIds).append("order by l.fentryid limit ?", pageSize))) {
            dataSet.forEach(row -> entries.add(new XLAVoucherEntry(row)));
        }
        // Example: with pageSize 500 and 500 new rows, the last entry id is returned for the
        // caller's next lastEntryId; with 320 rows, 0 marks the last page. A final page of exactly
        // 500 rows needs one more call that returns 0.
        return entries.size() - size == pageSize ? entries.get(entries.size() - 1).getEntryId() : 0L;
    }

    /**
     * 凭证 -> 按组织取的凭证号
     */
    public static Map<Long, String> genVoucherno(List<DynamicObject> vouchers) {
        Map<Long, String> numbers = new HashMap<>();
        // Each voucher gets its own number from the code rule of its org_id.
        vouchers.forEach(v -> numbers.put(v.getLong("id"), number(v.getLong("org_id"))));
        return numbers;
    }
}
