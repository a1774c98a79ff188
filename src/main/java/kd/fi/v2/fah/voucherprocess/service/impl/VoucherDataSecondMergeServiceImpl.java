/*
 * For each merge-rule id in the tracker, loads the listed voucher heads, groups them by the rule's
 * voucher key and collapses every group of two or more into its first voucher. The kept voucher
 * gets summed local debit and credit amounts, rebuilt creator, attachment and dates, and the union
 * of the group's XLA ids. The entry lines of the merged vouchers are then loaded in size-limited
 * batches, grouped by the rule's entry key, merged into one line per group and buffered into an
 * insert builder. The builder is flushed through the DAO with deletions and update parameters, and
 * any failure is reported to the report context and rethrown.
 */
package kd.fi.v2.fah.voucherprocess.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.v2.fah.cache.cacheservice.XLARuleThreadCache;
import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.event.mservice.context.GroupMergeDataContext;
import kd.fi.v2.fah.models.context.FahVoucherTrackerContext;
import kd.fi.v2.fah.models.groupmerge.FahVoucherEntryGroupKey;
import kd.fi.v2.fah.models.groupmerge.FahVoucherGroupKey;
import kd.fi.v2.fah.models.groupmerge.GroupAndMergeRuleModel;
import kd.fi.v2.fah.models.groupmerge.RebuildFieldHandle;
import kd.fi.v2.fah.models.voucher.FahGLVoucher;
import kd.fi.v2.fah.models.voucher.FahGLVoucherEntry;
import kd.fi.v2.fah.sqlbuilder.CreateSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;
import kd.fi.v2.fah.voucherprocess.service.IVoucherDataMergeService;
import kd.fi.v2.fah.voucherprocess.util.VoucherDataProcessUtil;

public class VoucherDataSecondMergeServiceImpl implements IVoucherDataMergeService {

    private static final Log logger = LogFactory.getLog(VoucherDataSecondMergeServiceImpl.class);

    /**
     * Shared tracker: its merge-id-to-voucher-ids map drives the loop, and its voucher-to-XLA-id
     * map is rewritten as vouchers are merged.
     */
    private FahVoucherTrackerContext tracker;

    private BuildVoucherReportInfoContext reportContext;


    public VoucherDataSecondMergeServiceImpl(FahVoucherTrackerContext tracker, BuildVoucherReportInfoContext reportContext) {
        this.tracker = tracker;
        this.reportContext = reportContext;
    }

    /**
     * Processes every rule entry in turn; it returns true whenever no exception escapes, because
     * failures propagate rather than producing false.
     */
    @Override
    public Boolean doMerge() {
        logger.info("----FAH----VoucherDataSecondMergeServiceImpl--MergeIdAndVoucherIdMap:" + tracker.getMergeIdAndVoucherIdMap());
        Iterator<Map.Entry<Long, List<Long>>> iterator = tracker.getMergeIdAndVoucherIdMap().entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Long, List<Long>> data = iterator.next();
            mergeOneRuleModelData(data.getKey(), data.getValue());
        }
        return true;
    }

    private void mergeOneRuleModelData(Long mergeId, List<Long> fahVoucherIds) {
        // Filled by loadFahVoucherHead and later handed to the entry-merge context, so the entry
        // pass reuses head values without reloading them.
        Map<Long, Object[]> headKeyValueCache = new HashMap<>(fahVoucherIds.size());
        try {
            GroupAndMergeRuleModel model = XLARuleThreadCache.getGroupAndMergeRuleModelCached(mergeId);
            // No cached rule model means the vouchers under this id are left unmerged.
            if (model == null) {
                return;
            }
            // 获取需要参与的凭证主表数据
            List<FahGLVoucher> fahVoucher = FahGroupMergeDataDao.loadFahVoucherHead(fahVoucherIds, headKeyValueCache);
            //合并凭证数据
            Map<FahVoucherGroupKey, List<FahGLVoucher>> groupVoucherData = new HashMap<>(16);
            for (FahGLVoucher vch : fahVoucher) {
                FahVoucherGroupKey groupKey = new FahVoucherGroupKey(model, vch);
                // Vouchers whose group keys are equal under this model land in the same list; each
                // list becomes one merged voucher.
                groupVoucherData.computeIfAbsent(groupKey, v -> new ArrayList<>()).add(vch);
            }
            List<Object[]> update_params = new ArrayList<>(groupVoucherData.size());
            Map<Long, List<Long>> needMergeIds = new HashMap<>(8);
            for (List<FahGLVoucher> currBatch : groupVoucherData.values()) {
                //只有一张不用合并
                if (currBatch.size() == 1) {
                    continue;
                }
                // The result holds debit sum, credit sum, creator, attachment, booked date, biz
                // date and kept id, in that order.
                Object[] mergeResult = doMerge(currBatch, model);
                // index 6 holds the id of the voucher kept as the merge target
                needMergeIds.put(Long.parseLong(mergeResult[6].toString()), currBatch.stream().map(FahGLVoucher::getId).collect(Collectors.toList()));
                update_params.add(mergeResult);
            }
            BaseInsertSqlBuilder FahVoucherLine = CreateSqlBuilder.createFahVoucherLine();
            Set<Long> delete_Ids = new HashSet<>(8);
            List<Object[]> updateEntryParam = new ArrayList<>();
            doMergeEntry(model, needMergeIds, FahVoucherLine, delete_Ids, updateEntryParam, headKeyValueCache);
            // Writes the lines still buffered after doMergeEntry, plus the header updates
            // collected above.
            FahGroupMergeDataDao.updateBatchData(FahVoucherLine, delete_Ids, update_params, updateEntryParam);
        } catch (Exception e) {
            reportContext.genStackErrorMessage(e);
            logger.error("----FAH----VoucherDataSecondMergeServiceImpl--Exception: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
            // Rethrown after reporting, so the caller's loop in doMerge stops at the first failing
            // rule.
            throw e;
        }
    }

    private void doMergeEntry(GroupAndMergeRuleModel model, Map<Long, List<Long>> needMergeIds, BaseInsertSqlBuilder fahVoucherLine, Set<Long> delete_Ids, List<Object[]> updateParam, Map<Long, Object[]> headKeyValueCache) {
        if (needMergeIds.isEmpty()) {
            return;
        }
        Map<Long, Integer> entrySize = FahGroupMergeDataDao.getIntertableEntrySize(needMergeIds);
        // Splits the vouchers to merge into batches bounded by the 50000 limit, using each
        // voucher's entry count.
        List<List<Long>> batchTask = VoucherDataProcessUtil.intelligentBatchTask(entrySize, needMergeIds, 50000, updateParam);

        // Inverts needMergeIds so every source voucher id points to its kept voucher; the kept id
        // maps to itself because it is also in its own group.
        Map<Long, Long> srcVchIdAndMergeVchIdMap = new HashMap<>(16);
        needMergeIds.entrySet().stream().forEach(f -> {
            for (Long v : f.getValue()) {
                srcVchIdAndMergeVchIdMap.put(v, f.getKey());
            }
        });

        GroupMergeDataContext context = new GroupMergeDataContext(srcVchIdAndMergeVchIdMap.keySet().stream().collect(Collectors.toList()), tracker, reportContext);
        context.setHeadKeyValueCache(headKeyValueCache);
        for (List<Long> currBatch : batchTask) {
            List<FahGLVoucherEntry> voucherEntry = FahGroupMergeDataDao.loadFahVoucherEntry(currBatch);
            Map<FahVoucherEntryGroupKey, List<FahGLVoucherEntry>> groupEntryMap = new HashMap<>(16);
            voucherEntry.stream().forEach(f -> groupEntryMap.computeIfAbsent(new FahVoucherEntryGroupKey(model, f),
                    v -> new ArrayList<>()).add(f));
            for (List<FahGLVoucherEntry> data : groupEntryMap.values()) {
                // Uses the first entry of the group to find which kept voucher the merged line
                // belongs to.
                Long mergeId = srcVchIdAndMergeVchIdMap.get(data.get(0).getId());
                FahGLVoucherEntry fahVoucherEntry = VoucherDataProcessUtil.mergeFahVoucherEntry(data, model, context, mergeId);
                fahVoucherEntry.appendVoucherData(fahVoucherLine);
                // The kept voucher's id is collected so the DAO write can act on it together with
                // the new merged lines.
                delete_Ids.add(mergeId);
            }
            // flush buffered rows once the buffer grows large
            if (fahVoucherLine.getSqlParamBuffer().size() > 100000) {
                // Header updates are passed as an empty list here because they are written once at
                // the end; the three collections are cleared afterwards so the final write does
                // not repeat these rows.
                FahGroupMergeDataDao.updateBatchData(fahVoucherLine, delete_Ids, new ArrayList<>(), updateParam);
                delete_Ids.clear();
                updateParam.clear();
                fahVoucherLine.getSqlParamBuffer().clear();
            }
        }
    }

    private Object[] doMerge(List<FahGLVoucher> currBatch, GroupAndMergeRuleModel model) {
        // Sums start at zero; for two vouchers with debits 100 and 50, debitSum ends at 150.
        BigDecimal creditSum = new BigDecimal(0), debitSum = new BigDecimal(0);
        RebuildFieldHandle handle = new RebuildFieldHandle(model.getParam());
        Set<Long> newIds = new HashSet<>();
        for (FahGLVoucher data : currBatch) {
            //计算金额
            creditSum = creditSum.add(data.getCreditlocamount());
            debitSum = debitSum.add(data.getDebitlocamount());
            // The handle accumulates across the whole batch and decides afterwards whether each
            // field needs a rebuilt value.
            handle.rebuildCreator(data.getCreatorId());
            handle.rebuildAttment(data.getAttachment(), data.getSourceBillId(), null);
            handle.rebuildBookedDate(data.getBookedDate(), data.getPeriodId());
            handle.rebuildBizDate(data.getBizDate(), data.getPeriodId());
            //处理凭证、XLA映射关系
            Set<Long> currIds = tracker.getVoucherIdAndXlaIdMap().get(data.getId());
            newIds.addAll(currIds);
            //从map中删除旧数据
            tracker.getVoucherIdAndXlaIdMap().remove(data.getId());
        }
        // The first voucher of the group is the one kept; its id is the merge target in the update
        // parameters.
        Long vid = currBatch.get(0).getId();
        // Without a rebuild, each field falls back to the first voucher's value.
        Long creator = handle.isRebuildCreator() ? handle.getCreatorId() : currBatch.get(0).getCreatorId();
        int attachment = handle.isRebuildattment() ? handle.getAttachment() : currBatch.get(0).getAttachment();
        Date bookedDate = handle.isRebuildBookedDate() ? handle.getBookedDate() : currBatch.get(0).getBookedDate();
        Date bizDate = handle.isRebuildBizDate() ? handle.getBizDate() : currBatch.get(0).getBizDate();
        Object[] param = {debitSum, creditSum, creator, attachment, bookedDate, bizDate, vid};
        //添加新的键值对，保证凭证和xla表的关系
        tracker.getVoucherIdAndXlaIdMap().put(vid, newIds);
        return param;
    }
}
