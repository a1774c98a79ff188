/*
 * Provides helpers for building and undoing accounting vouchers. They merge GL voucher entry rows
 * that share a group key, and remove the GL vouchers, biz vouchers and tracker records that a
 * build task created for given source bills since a start time. They also take mutex locks on
 * related bills per bill type and map the locked ids back to each main bill, and load the input
 * flex-field configs of a mapping, cached per thread. Removal first collects ids with queries,
 * then deletes through the voucher delete operation and direct SQL on the "gl" route, in chunks of
 * 1000 ids.
 */
package kd.fi.ai.mservice.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

public class BuildVoucherUtils {
    private static Log logger = LogFactory.getLog(BuildVoucherUtils.class);

    /**
     * 凭证分录维度重排：按分组键合并分录
     *
     * @param glVoucher 凭证
     * @param unionHelper 分录合并辅助类
     * @return 分组键与分录的对应关系
     */
    public static Map<GLVoucherEntryGroupKey, GLVoucherEntry> rebuildEntryGroupKey(GLVoucher glVoucher, UnionGLVoucherHelper unionHelper) {
        // The map is keyed by the helper's group key, and its values are the rows that survive the
        // merge.
        Map<GLVoucherEntryGroupKey, GLVoucherEntry> groupRows = new HashMap<GLVoucherEntryGroupKey, GLVoucherEntry>(glVoucher.getEntryRows().size());
        // The rows are copied before the voucher's own list is cleared, so the loop still sees
        // every original row while survivors are re-added in their first-seen order.
        List<GLVoucherEntry> entryRows = new ArrayList<GLVoucherEntry>(glVoucher.getEntryRows());
        glVoucher.getEntryRows().clear();
        for (GLVoucherEntry row : entryRows) {
            GLVoucherEntryGroupKey groupKey = unionHelper.CreateEntryGroupKey(glVoucher, row);
            // Only the first row for a key is kept; later rows are merged into it. For example,
            // rows A(k1), B(k2), C(k1) leave the voucher with [A, B], with C merged into A.
            if (groupRows.containsKey(groupKey)) {
                unionHelper.MergeVchEntryRow(glVoucher, groupRows.get(groupKey), row);
            } else {
                groupRows.put(groupKey, row);
                glVoucher.getEntryRows().add(row);
            }
        }
        return groupRows;
    }

    /**
     * Ids are gathered first: biz voucher headers by source bill and creation time, then tracker
     * ids plus the GL voucher ids those trackers point to.
     */
    public static void rebackCurrTaskBuildVoucherData(Set<Long> billids, Date start, String billtype) {
        Set<Long> bizvids = new HashSet<>(16);
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), "ai_bizvoucher", "id",
                new QFilter[]{new QFilter("sourcebillid", "in", billids), new QFilter("sourcebill", "=", billtype), new QFilter("createtime", ">=", start)}, null)) {
            for (Row row : queryDataSet) {
                bizvids.add(row.getLong("id"));
            }
        }
        Set<Long> vids = new HashSet<>(16);
        Set<Long> dapids = new HashSet<>(16);
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), "ai_daptracker", "id,voucherid",
                new QFilter[]{new QFilter("sourcebillid", "in", billids), new QFilter("billtype", "=", billtype),
                        new QFilter("createdate", ">=", start)}, null)) {
            for (Row row : queryDataSet) {
                dapids.add(row.getLong("id"));
                vids.add(row.getLong("voucherid"));
            }
        }
        // All deletions run in a new transaction, separate from the caller's. Any failure is
        // rolled back and wrapped with the bill ids, bill type and start time so it can be traced.
        try (TXHandle xc = TX.requiresNew()) {
            try {
                if (!vids.isEmpty()) {
                    // Deletes the GL vouchers through the standard delete operation with the
                    // options from createDeleteVoucherOpt. The fallback below runs only when that
                    // operation reports failure.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "gl_voucher", vids.toArray(), createDeleteVoucherOpt());
                    int size = operationResult.getSuccessPkIds().size();
                    if (!operationResult.isSuccess()) {
                        List<Object> successPkIds = operationResult.getSuccessPkIds();
                        if (successPkIds != null && !successPkIds.isEmpty()) {
                            // 移除已删除成功的凭证
                            for (Object successPkId : successPkIds) {
                                // Vouchers the operation already removed are dropped from the set,
                                // so the direct deletes below touch only the leftovers.
                                vids.remove(successPkId);
                            }
                        }
                        // 对剩余未删除的凭证直接删除
                        if (!vids.isEmpty()) {
                            // Leftover vouchers are removed directly, then their temp-voucher
                            // rows, then any biz voucher and tracker rows linked to them by
                            // voucher id, in batches of 1000.
                            size = DeleteServiceHelper.delete("gl_voucher", new QFilter("id", "in", vids).toArray());
                            TempVoucherService.deleteByIds(vids.toArray(new Long[0]));
                            List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(vids, 1000);
                            for (Set<Long> ids : splitSet) {
                                batchExcuteDelDataFromVid(ids);
                            }
                        }
                    }
                }

                // These deletions run whether or not the voucher delete succeeded. They cover the
                // rows found by source bill, which may include rows not linked to a deleted
                // voucher.
                if (!bizvids.isEmpty()) {
                    List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(bizvids, 1000);
                    for (Set<Long> ids : splitSet) {
                        batchExcuteDelData(ids, 1);
                    }
                }
                if (!dapids.isEmpty()) {
                    List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(dapids, 1000);
                    for (Set<Long> ids : splitSet) {
                        batchExcuteDelData(ids, 2);
                    }
                }
            } catch (Throwable t) {
                xc.markRollback();
                throw new DapException("rebackCurrTaskBuildVoucherData is error:sids:" + billids + ";billtype:" + billtype + ";start:" + start, t);
            }
        }
    }

    /**
     * Removes only biz vouchers, and only for bills that have no tracker record since the start
     * time. The caller's billids set is changed in place: bills with trackers are removed from it.
     */
    public static void rebackCurrTaskBizVoucherData(Set<Long> billids, Date start, String billtype) {
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), "ai_daptracker", "id,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", billids), new QFilter("billtype", "=", billtype),
                        new QFilter("createdate", ">=", start)}, null)) {
            for (Row row : queryDataSet) {
                // A bill with at least one tracker row is excluded. For example, with billids {1,
                // 2, 3} and a tracker for 2, only the biz vouchers of bills 1 and 3 are deleted.
                billids.remove(row.getLong("sourcebillid"));
            }
        }
        if (!billids.isEmpty()) {
            Set<Long> bizvids = new HashSet<>(16);
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(BuildVoucherUtils.class.getName(), "ai_bizvoucher", "id",
                    new QFilter[]{new QFilter("sourcebillid", "in", billids), new QFilter("sourcebill", "=", billtype), new QFilter("createtime", ">=", start)}, null)) {
                for (Row row : queryDataSet) {
                    bizvids.add(row.getLong("id"));
                }
            }
            if (!bizvids.isEmpty()) {
                // The ids go in chunks of 1000 so each IN list below stays bounded.
                List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(bizvids, 1000);
                for (Set<Long> ids : splitSet) {
                    batchExcuteDelData(ids, 1);
                }
            }
        }
    }

    /**
     * 根据ids删除数据：type为1删除bizvoucher表，type为2删除daptracker表
     *
     * @param ids 主键集合
     * @param type 表类型
     */
    private static void batchExcuteDelData(Set<Long> ids, int type) {
        // An empty set returns early, which avoids building an empty IN clause.
        if (ids.isEmpty()) {
            return;
        }
        // Type 1 targets the biz voucher tables and type 2 the tracker tables. Any other value
        // deletes nothing.
        if (type == 1) {
            // The placeholder list is built from the id count, and the ids are passed as statement
            // parameters rather than written into the SQL.
            String joinIds = QFilterBuilder.buildSQLParamHolder(ids.size());
            // Entry rows are deleted before their headers, using the same header ids.
            DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_bizvoucherentry where fid in " + joinIds,
                    ids.toArray());
            DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_bizvoucher where fid in " + joinIds,
                    ids.toArray());
        }
        if (type == 2) {
            String joinIds = QFilterBuilder.buildSQLParamHolder(ids.size());
            DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_daptrackerentry where fid in " + joinIds,
                    ids.toArray());
            DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_daptracker where fid in " + joinIds,
                    ids.toArray());
        }
    }

    /**
     * 根据vids删除bizvoucher表和daptracker数据
     *
     * @param vids 凭证id集合
     */
    private static void batchExcuteDelDataFromVid(Set<Long> vids) {
        // Same early exit for an empty set as in batchExcuteDelData.
        if (vids.isEmpty()) {
            return;
        }
        String joinIds = QFilterBuilder.buildSQLParamHolder(vids.size());
        // Child entries are deleted through a subquery on the header table, so they must go before
        // the headers. Once a header is gone, the subquery can no longer find its entries.
        DB.execute(DBRoute.of("gl"),
                "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in " + joinIds + ")",
                vids.toArray());
        DB.execute(DBRoute.of("gl"),
                "delete from t_ai_bizvoucher where fglvoucherid in " + joinIds,
                vids.toArray());
        // The tracker tables follow the same entries-then-header order, matched on the tracker's
        // voucher id column.
        DB.execute(DBRoute.of("gl"),
                "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in " + joinIds + ")",
                vids.toArray());
        DB.execute(DBRoute.of("gl"),
                "delete from t_ai_daptracker where fvoucherid in " + joinIds,
                vids.toArray());
    }

    /**
     * 返回每个主单据id对应的加锁成功的ids集合
     *
     * @param taskContext 任务上下文
     * @param secondBillId 主单据id与关联单据ids的对照关系
     * @param multiRelationGroupMap 单据类型与关联单据ids的对照关系
     * @return 主单据id与加锁成功的ids的对照关系
     */
    public static Map<Long, Set<Long>> batchRequireLockData_mutext(ISingleTaskContext taskContext, Map<Object, List<Long>> secondBillId, Map<String, Set<Long>> multiRelationGroupMap) {
        Map<Long, Set<Long>> result = new HashMap<>(secondBillId.size());
        // When no bill type has related ids, nothing is locked and every main bill is absent from
        // the result.
        if (multiRelationGroupMap.isEmpty()) {
            return result;
        }
        Iterator<Entry<Object, List<Long>>> reiterator = secondBillId.entrySet().iterator();
        /**
         * 此map 为 billtype reBillIds 的对照关系
         */
        Map<String, List<Long>> netGroupRebillMap = new HashMap<>(16);
        while (reiterator.hasNext()) {
            Entry<Object, List<Long>> billAndRebill = reiterator.next();
            List<Long> reIds = billAndRebill.getValue();
            // Each related id is added to the list of every bill type whose id set contains it, so
            // one id can be locked under several types. An id under no type is never locked.
            reIds.stream().forEach(v -> {
                List<String> billTypes = multiRelationGroupMap.entrySet().stream().filter(c -> c.getValue().contains(v)).map(Map.Entry::getKey).collect(Collectors.toList());
                for (String billType : billTypes) {
                    netGroupRebillMap.computeIfAbsent(billType, b -> new ArrayList<>(16)).add(v);
                }
            });
        }
        Set<Long> lockSuccessBillIds = new HashSet<>(16);
        Iterator<Entry<String, List<Long>>> iterator = netGroupRebillMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, List<Long>> next = iterator.next();
            String billtype = next.getKey();
            List<Long> ids = next.getValue();
            if (taskContext.getShowInfo()) {
                logger.info("--DAP--batchTryLockData:begin------oldIds:" + ids + ";billtype:" + billtype);
            }
            // The lock request is sent once per bill type. The ids returned as locked are also
            // added to the task context's lock list, which the context keeps beyond this call.
            Set<Long> lockId = MutexRequireUtil.requireMutexBatch(billtype, new HashSet<>(ids));
            lockSuccessBillIds.addAll(lockId);
            taskContext.getReBillLockFormMutexL().addAll(lockId);
            if (taskContext.getShowInfo()) {
                logger.info("--DAP--batchTryLockData:end------getLockIds:" + lockId);
            }
        }

        for (Entry<Object, List<Long>> row : secondBillId.entrySet()) {
            Object mainId = row.getKey();
            // Each main bill keeps only its related ids that were locked.
            Set<Long> ids = row.getValue().stream().filter(v -> lockSuccessBillIds.contains(v)).collect(Collectors.toSet());
            // Claimed ids are removed so that an id shared by two main bills goes only to
            // whichever the map's iteration visits first. With main 1→[10, 11], main 2→[11, 12]
            // and locked {10, 11}, main 1 gets {10, 11} and main 2 gets {}.
            lockSuccessBillIds.removeAll(ids);
            // The main bill key is parsed from its text form, so it must be numeric text.
            result.put(Long.parseLong(mainId.toString()), ids);
        }
        return result;
    }

    /**
     * Returns the mapping's input flex-field configs keyed by config id.
     */
    public static Map<Long, FlexFieldCfg> getInputFlexProp(Long flexMappingId) {
        Map<Long, FlexFieldCfg> result = new HashMap<>();
        // An id of 0 yields an empty map and is not cached.
        if (flexMappingId.longValue() == 0l) {
            return result;
        }
        // The cache key includes the mapping id, so each mapping has its own entry in the thread
        // cache.
        final String key = "BuildVoucherUtils_getInputFlexProp" + flexMappingId;
        if (ThreadCache.exists(key)) {
            return (Map<Long, FlexFieldCfg>) ThreadCache.get(key);
        }
        DynamicObject valmapdata = BusinessDataServiceHelper.loadSingleFromCache(flexMappingId, "fah_valmap_typenew");
        // When the mapping record is missing, an empty map is returned and nothing is cached, so a
        // later call on the same thread loads it again.
        if (valmapdata != null) {
            // The structure id from the mapping record selects which flex-field group metadata to
            // load. Only its input parameter group is read.
            MappingStructureMeta mappingStructureMeta = BaseFlexFieldDao.loadFlexFieldGrpCfgByMappingType(new QFilter("id", "=", valmapdata.getLong("struc.id")));
            FlexFieldGrpCfg flexFieldGrpCfg = mappingStructureMeta.getInputParamMeta();
            Iterator<FlexFieldCfg> iterator = flexFieldGrpCfg.iterator();
            while (iterator.hasNext()) {
                FlexFieldCfg data = iterator.next();
                result.put(data.getId(), data);
            }

            ThreadCache.put(key, result);
        }

        return result;
    }

    /**
     * 删除凭证的操作参数
     */
    public static OperateOption createDeleteVoucherOpt() {
        // Sets three operation variables, each to the text "true"; rebackCurrTaskBuildVoucherData
        // passes these options to its voucher delete operation.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isTcc", "true");
        operateOption.setVariableValue("mechanism", "true");
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        return operateOption;
    }
}
