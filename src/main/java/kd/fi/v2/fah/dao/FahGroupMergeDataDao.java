/*
 * Reads and writes the data on the path from XLA to GL. It picks a request's XLA, groups them by
 * merge rule, and loads or rewrites the voucher interface tables. It also records tracker rows and
 * sets XLA and event status once vouchers are pushed. Status changes start from voucher ids and go
 * through a voucher-to-XLA id map, from which event ids are then looked up. ids() is the shared
 * reader that returns the first column of any query as longs.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventHeadStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventStageEnum;
import kd.fi.v2.fah.models.context.FahVoucherTrackerContext;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.models.context.ITaskVoucherPushContext;
import kd.fi.v2.fah.models.voucher.FahGLVoucher;
import kd.fi.v2.fah.models.voucher.FahGLVoucherEntry;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.util.BuildEvtDataUtil;

/**
 * XLA合并为凭证、凭证接口表推送总账的数据读写
 */
public class FahGroupMergeDataDao {

    /**
     * 请求生成的、及请求记下的单据（t_fah_task_batch，不论哪个请求生成）的可生成总账凭证、还未推送的XLA
     */
    public static List<Long> getCurrRequestXLAData(Long requestId, boolean onlyReady, EventReverseStatusEnum reverseStatus) {
        // Takes XLA written by this request, plus XLA of bills this request listed in
        // t_fah_task_batch. requestId is bound twice, once for each placeholder, and onlyReady
        // adds the status '4' filter.
        return ids(new SqlBuilder().append("select fid from t_fah_ae_headers h where (frequestid = ? or exists (select 1 from t_fah_task_batch b"
                + " where b.frequestid = ? and b.fbilltype = h.fsrc_billtype and b.fbillid = h.fsrc_billid)) and freversestatus = ? and fglstatus is null"
                + (onlyReady ? " and fstatus = '4'" : "") + " order by fid", requestId, requestId, reverseStatus.getCode()));
    }

    /**
     * 按合并规则分组：普通的XLA，及分录数不少于 bigEntrySize、各自成批的大分录XLA（也放入 bigEntryIds）
     */
    public static Map<Long, Tuple<List<Long>, List<List<Long>>>> queryXLABaseInfo(List<Long> xlaIds, int bigEntrySize, List<Long> bigEntryIds) {
        Map<Long, Tuple<List<Long>, List<List<Long>>>> result = new LinkedHashMap<>();
        try (DataSet dataSet = DB.queryDataSet("queryXLABaseInfo", FAHCommonConstant.AI, new SqlBuilder()
                .append("select h.fid, h.fmergeruleid, (select count(1) from t_fah_ae_lines l where l.fid = h.fid) fcnt from t_fah_ae_headers h where")
                .appendIn("h.fid", xlaIds).append("order by h.fid"))) {
            for (Row row : dataSet) {
                // item1 collects ordinary XLA ids for merging under the rule; item2 holds one
                // single-id batch per big XLA.
                Tuple<List<Long>, List<List<Long>>> ruleXlaIds = result.computeIfAbsent(row.getLong("fmergeruleid"), k -> new Tuple<>(new ArrayList<>(), new ArrayList<>()));
                Long id = row.getLong("fid");
                // Example with bigEntrySize 1000: an XLA with 1000 lines is big, and one with 999
                // is ordinary. The count subquery gives 0 for a head without lines.
                if (row.getLong("fcnt") >= bigEntrySize) {
                    bigEntryIds.add(id);
                    ruleXlaIds.item2.add(Collections.singletonList(id));
                } else {
                    ruleXlaIds.item1.add(id);
                }
            }
        }
        return result;
    }

    public static void deletePreData(List<Long> entryIds) {
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_vch_lines where fentryid in (" + BuildEvtDataUtil.placeholders(entryIds.size()) + ")", entryIds.toArray());
    }

    /**
     * 凭证接口表的凭证头；headKeyValueCache 记下 {组织, 本位币, 账簿, 记账日期}
     */
    public static List<FahGLVoucher> loadFahVoucherHead(List<Long> voucherIds, Map<Long, Object[]> headKeyValueCache) {
        List<FahGLVoucher> vouchers = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("loadFahVoucherHead", FAHCommonConstant.AI,
                new SqlBuilder().append("select * from t_fah_vch_headers where").appendIn("fid", voucherIds).append("order by fid"))) {
            for (Row row : dataSet) {
                FahGLVoucher voucher = new FahGLVoucher(row);
                vouchers.add(voucher);
                // Cache layout is {org id, local currency, book id, booked date}.
                headKeyValueCache.put(voucher.getId(), new Object[]{voucher.getOrgId(), voucher.getLocalcur(), voucher.getBookId(), voucher.getBookedDate()});
            }
        }
        return vouchers;
    }

    public static Object[] getFahHeadKeyValueInfo(Long voucherId) {
        Map<Long, Object[]> cache = new HashMap<>();
        loadFahVoucherHead(Collections.singletonList(voucherId), cache);
        // Returns null when the voucher is not in the interface table.
        return cache.get(voucherId);
    }

    /**
     * 凭证接口表中各凭证的分录数
     */
    public static Map<Long, Integer> getIntertableEntrySize(Map<Long, List<Long>> mergeIds) {
        Map<Long, Integer> sizes = new HashMap<>();
        // The ids of all merge groups are joined into one list for a single query.
        List<Long> ids = mergeIds.values().stream().flatMap(List::stream).collect(Collectors.toList());
        // Every id starts at 0, because the grouped query returns no row for a voucher without
        // lines.
        ids.forEach(id -> sizes.put(id, 0));
        try (DataSet dataSet = DB.queryDataSet("getIntertableEntrySize", FAHCommonConstant.AI,
                new SqlBuilder().append("select fid, count(1) fcnt from t_fah_vch_lines where").appendIn("fid", ids).append("group by fid"))) {
            dataSet.forEach(row -> sizes.put(row.getLong("fid"), row.getInteger("fcnt")));
        }
        return sizes;
    }

    public static List<FahGLVoucherEntry> loadFahVoucherEntry(List<Long> voucherIds) {
        List<FahGLVoucherEntry> entries = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("loadFahVoucherEntry", FAHCommonConstant.AI,
                new SqlBuilder().append("select * from t_fah_vch_lines where").appendIn("fid", voucherIds).append("order by fid, fseq"))) {
            dataSet.forEach(row -> entries.add(new FahGLVoucherEntry(row)));
        }
        return entries;
    }

    /**
     * 二次合并的结果：删除合并目标的原分录并写入合并后的分录，更新目标凭证头 {借方, 贷方, 制单人, 附件数, 记账日期, 业务日期, id}，
     * 把 {目标凭证, 来源凭证} 的来源分录移到目标凭证下
     */
    public static void updateBatchData(BaseInsertSqlBuilder lineBuilder, Set<Long> deleteIds, List<Object[]> updateHeads, List<Object[]> updateEntries) {
        // The delete must come before the insert, because the merged lines belong to the same
        // target vouchers and would be removed too.
        if (!deleteIds.isEmpty()) {
            DB.execute(FAHCommonConstant.AI, "delete from t_fah_vch_lines where fid in (" + BuildEvtDataUtil.placeholders(deleteIds.size()) + ")", deleteIds.toArray());
        }
        BaseFlexFieldDao.doInsert(lineBuilder);
        if (!updateHeads.isEmpty()) {
            DB.executeBatch(FAHCommonConstant.AI, "update t_fah_vch_headers set fdebitlocamount = ?, fcreditlocamount = ?, fcreatorid = ?,"
                    + " fattachments = ?, fbookeddate = ?, fbizdate = ? where fid = ?", updateHeads);
        }
        if (!updateEntries.isEmpty()) {
            // Row layout is {target id, source id}, and all lines of the source voucher are moved
            // to the target.
            DB.executeBatch(FAHCommonConstant.AI, "update t_fah_vch_lines set fid = ? where fid = ?", updateEntries);
        }
    }

    public static boolean checkContext(GLTaskVoucherPushContext context) {
        // Returns true only with a tracker, a report context and at least one interface table id.
        return null != context.getTracker() && null != context.getReportContext() && !context.getInterFaceTableIds().isEmpty();
    }

    /**
     * 读出下一批（至多 maxSize 张）凭证接口表中的凭证及分录
     */
    public static void loadFahVoucherIFData(ITaskVoucherPushContext context, int maxSize) {
        // Copies at most maxSize ids from the front of the next batch. The ids are left in
        // getNextBatchIds.
        List<Long> batch = new ArrayList<>(context.getNextBatchIds().subList(0, Math.min(maxSize, context.getNextBatchIds().size())));
        List<FahGLVoucher> vouchers = loadFahVoucherHead(batch, new HashMap<>());
        Map<Long, FahGLVoucher> byId = vouchers.stream().collect(Collectors.toMap(FahGLVoucher::getId, v -> v));
        // Each entry is added to the voucher whose id equals the entry's head id.
        loadFahVoucherEntry(batch).forEach(e -> byId.get(e.getId()).getEntryRows().add(e));
        context.getCurrBatchSrcVoucher().addAll(vouchers);
    }

    /**
     * 不需推送的凭证：其XLA与事件都视为完成
     */
    public static void notPushVoucherStatus(List<Long> voucherIds, Map<Long, Set<Long>> voucherIdAndXlaIdMap) {
        // Every voucher is passed as a success, so its XLA and events get the success codes.
        changeXLAStatus(voucherIds, Collections.emptyList(), voucherIdAndXlaIdMap);
        changeEventStatus(voucherIds, Collections.emptyList(), voucherIdAndXlaIdMap);
    }

    /**
     * XLA的总账状态：成功的凭证的XLA为 4，失败的为 3
     */
    public static void changeXLAStatus(List<Long> succIds, List<Long> errIds, Map<Long, Set<Long>> voucherIdAndXlaIdMap) {
        // TEMPORARY_STORAGE is the code written for success and FAIL for failure.
        setGLStatus(xlaIds(succIds, voucherIdAndXlaIdMap), FahEventHeadStatusEnum.TEMPORARY_STORAGE);
        setGLStatus(xlaIds(errIds, voucherIdAndXlaIdMap), FahEventHeadStatusEnum.FAIL);
    }

    /**
     * 事件进入总账阶段：成功的凭证的事件为完成，失败的为失败
     */
    public static void changeEventStatus(List<Long> succIds, List<Long> errIds, Map<Long, Set<Long>> voucherIdAndXlaIdMap) {
        // XLA ids are found first, then their event ids through fsrceventid.
        BuildEvtDataUtil.batchUpdateHeadStatus(eventIds(xlaIds(succIds, voucherIdAndXlaIdMap)), FahEventStageEnum.CREATING_GL, FahEventHeadStatusEnum.TEMPORARY_STORAGE);
        BuildEvtDataUtil.batchUpdateHeadStatus(eventIds(xlaIds(errIds, voucherIdAndXlaIdMap)), FahEventStageEnum.CREATING_GL, FahEventHeadStatusEnum.FAIL);
    }

    private static Set<Long> xlaIds(Collection<Long> voucherIds, Map<Long, Set<Long>> voucherIdAndXlaIdMap) {
        Set<Long> xlaIds = new HashSet<>();
        // A voucher missing from the map adds no XLA.
        voucherIds.forEach(v -> xlaIds.addAll(voucherIdAndXlaIdMap.getOrDefault(v, Collections.emptySet())));
        return xlaIds;
    }

    private static void setGLStatus(Set<Long> xlaIds, FahEventHeadStatusEnum status) {
        if (!xlaIds.isEmpty()) {
            List<Object> params = new ArrayList<>(xlaIds);
            // The status code is placed first to fill the first placeholder, and the ids follow
            // for the IN list.
            params.add(0, status.getCode());
            DB.update(FAHCommonConstant.AI, "update t_fah_ae_headers set fglstatus = ? where fid in (" + BuildEvtDataUtil.placeholders(xlaIds.size()) + ")", params.toArray());
        }
    }

    private static Set<Long> eventIds(Set<Long> xlaIds) {
        // The set drops duplicates when several XLA share one event.
        return new HashSet<>(ids(new SqlBuilder().append("select fsrceventid from t_fah_ae_headers where").appendIn("fid", xlaIds)));
    }

    /**
     * 查询结果第一列的id
     */
    public static List<Long> ids(SqlBuilder sql) {
        List<Long> ids = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("FahGroupMergeDataDao", FAHCommonConstant.AI, sql)) {
            // The column is read as a Number so that both int and long column types work.
            dataSet.forEach(row -> ids.add(((Number) row.get(0)).longValue()));
        }
        return ids;
    }

    /**
     * 跟踪表：每条XLA一行（单据、总账凭证、是否已入账），每条XLA分录一行（对应的总账凭证分录）
     */
    public static void createEvtTracker(BaseInsertSqlBuilder trackerHead, BaseInsertSqlBuilder trackerLine, Set<Long> xlaIds,
                                        GLTaskVoucherPushContext context, boolean isPostToGL) {
        FahVoucherTrackerContext tracker = context.getTracker();
        Map<Long, Long> xlaVoucher = new HashMap<>();
        // Inverts the voucher-to-XLA map so each XLA id gives its voucher; if an XLA is listed
        // under two vouchers, the last one read wins.
        tracker.getVoucherIdAndXlaIdMap().forEach((v, xs) -> xs.forEach(x -> xlaVoucher.put(x, v)));
        Map<Long, Long> xlaEntryVoucherEntry = new HashMap<>();
        tracker.getVchEntryIDAndXlaEntryIdMap().forEach((v, xs) -> xs.forEach(x -> xlaEntryVoucherEntry.put(x, v)));
        Map<Long, Long> trackerIds = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("createEvtTracker", FAHCommonConstant.AI, new SqlBuilder()
                .append("select fid, fsrc_billtype, fsrc_billid, fsrceventid from t_fah_ae_headers where").appendIn("fid", xlaIds))) {
            for (Row row : dataSet) {
                ISqlParamBuffer head = trackerHead.getSqlParamBuffer();
                // Slot 0 of the current parameter row already holds the tracker head id; it is
                // kept so the tracker lines can point to their head.
                trackerIds.put(row.getLong("fid"), (Long) head.get(0));
                Object[] values = {row.getString("fsrc_billtype"), row.getLong("fsrc_billid"), xlaVoucher.get(row.getLong("fid")),
                        isPostToGL ? FahEventHeadStatusEnum.TEMPORARY_STORAGE.getCode() : "0", row.getLong("fid"), row.getLong("fsrceventid"), tracker.getRequestId()};
                for (int i = 0; i < values.length; i++) {
                    head.set(i + 1, values[i]);
                }
                head.moveToNextParamRow();
            }
        }
        try (DataSet dataSet = DB.queryDataSet("createEvtTracker", FAHCommonConstant.AI,
                new SqlBuilder().append("select fid, fentryid from t_fah_ae_lines where").appendIn("fid", xlaIds))) {
            for (Row row : dataSet) {
                ISqlParamBuffer line = trackerLine.getSqlParamBuffer();
                // Slot 1 is the tracker head id, slot 2 the XLA entry id, and slot 3 the GL
                // voucher entry id, which is null when the entry has no mapping.
                line.set(1, trackerIds.get(row.getLong("fid")));
                line.set(2, row.getLong("fentryid"));
                line.set(3, xlaEntryVoucherEntry.get(row.getLong("fentryid")));
                line.moveToNextParamRow();
            }
        }
    }

    public static void saveTrackerData(BaseInsertSqlBuilder trackerHead, BaseInsertSqlBuilder trackerLine) {
        // Heads are inserted before lines, which refer to them.
        BaseFlexFieldDao.doInsert(trackerHead);
        BaseFlexFieldDao.doInsert(trackerLine);
    }

    /**
     * XLA是否都一比一生成了凭证（凭证id即XLA id）
     */
    public static boolean queryAndCheckOneToOneMerge(Set<Long> xlaIds) {
        // Counts the vouchers whose id equals an XLA id; an equal count means each XLA has a
        // voucher of its own id.
        return ids(new SqlBuilder().append("select fid from t_fah_vch_headers where").appendIn("fid", xlaIds)).size() == xlaIds.size();
    }
}
