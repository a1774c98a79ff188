/*
 * Merges the XLA records of one request into vouchers grouped by merge rule, then pushes those
 * vouchers to the general ledger. The constructor fixes the request, its reverse status, its job
 * context and the big-entry threshold. doExecute loads the request's XLA ids and batches them. It
 * runs one merge service per batch, plus a second merge for each rule with several batches. It
 * then hands every voucher id collected in the shared tracker to the push service. addLogDetail
 * copies each progress message into the background task log when a job context exists.
 */
package kd.fi.v2.fah.event.mservice.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.job.IFahJobContext;
import kd.fi.v2.fah.log.FahBgTaskLogger;
import kd.fi.v2.fah.models.context.FahVoucherTrackerContext;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;
import kd.fi.v2.fah.voucherprocess.service.VoucherDataProcessFactory;
import kd.fi.v2.fah.voucherprocess.util.VoucherDataProcessUtil;

/**
 * 凭证合并并推送总账
 */
public class VoucherGroupMergePushService
{
    private static final Log logger = LogFactory.getLog(VoucherGroupMergePushService.class);
    private final Long requestId;
    private final EventReverseStatusEnum reverseStatusEnum;
    private final IFahJobContext fahJobContext;
    /**
     * Threshold read once at construction and passed to the batching step, which uses it to pick
     * out big entries.
     */
    private final int bigEntrySize;

    public VoucherGroupMergePushService(Long requestId, EventReverseStatusEnum reverseStatusEnum){
        this.requestId = requestId;
        this.reverseStatusEnum = reverseStatusEnum;
        // May be null, which is why addLogDetail checks it before writing to the task log.
        fahJobContext = FahJobContext.getIFahJobContext(this.requestId);
        bigEntrySize = FahOptimizeControlPanel.getBigEntrySize();
    }

    public void doExecute() {
        addLogDetail(getClass().getName() + ": doExecute start");
        List<Long> xlaIds = FahGroupMergeDataDao.getCurrRequestXLAData(requestId, true, reverseStatusEnum);
        BuildVoucherReportInfoContext reportContext = new BuildVoucherReportInfoContext(requestId, "", BuildVoucherReportInfoContext.ReportBuildType.GROUPMERGEVOUCHER);
        String xlaIdsMsg = String.format("----FAH----VoucherGroupMergePushService---requestId: %d;xlaIds.size : %d;xlaIds: %s",requestId ,xlaIds.size(), FahBgTaskLogger.logSizeOrDetail(xlaIds));
        addLogDetail(xlaIdsMsg);
        //没有可合并的数据，直接返回
        if (xlaIds.isEmpty()) {
            // With no XLA ids, nothing is merged or pushed, and no tracker or push context is
            // created.
            return;
        }
        List<Long> bigEntryIds = new ArrayList<>();
        // Returns batches keyed by merge rule id, and fills bigEntryIds as an output list with the
        // ids it treats as big entries under bigEntrySize.
        Map<Long, List<List<Long>>> batchTask = VoucherDataProcessUtil.intelligentBatchTask(xlaIds, bigEntryIds, bigEntrySize);
        String batchTaskMsg = String.format("----FAH----batchTask.size:%d, mergeRules: %s, bigEntryIds:%s;",batchTask.size(), batchTask.keySet(), FahBgTaskLogger.logSizeOrDetail(bigEntryIds));
        addLogDetail(batchTaskMsg);
        // One tracker is shared by every merge call, and the voucher ids it collects are what gets
        // pushed at the end.
        FahVoucherTrackerContext tracker = new FahVoucherTrackerContext(requestId);
        // Only the REVERSED status turns on reverse handling in the merge services; any other
        // status merges normally.
        boolean isReverse = reverseStatusEnum == EventReverseStatusEnum.REVERSED;
        try
        {
            Set<Long> bigEntryIdSet = new HashSet<>(bigEntryIds);
            boolean isBigEntry;
            boolean mergeVoucher;
            int totalMergeServiceCount = 0;
            long mergeStart = System.currentTimeMillis();
            for (Map.Entry<Long, List<List<Long>>> entry : batchTask.entrySet()) {
                Long mergeRuleId = entry.getKey();
                List<List<Long>> splitData = entry.getValue();
                long start = System.currentTimeMillis();
                String mergeMsgStart = String.format("----FAH----mergeRuleId:%d, splitData:%s;", mergeRuleId, FahBgTaskLogger.logSizeOrDetail(splitData));
                addLogDetail(mergeMsgStart);
                int batch = 0;
                for (List<Long> batchData : splitData) {
                    ++batch;
                    // Counts every merge service call across all rules, second merges included.
                    // For example, rules with 3 and 1 batches give 3 + 1 (second merge) + 1 = 5.
                    ++totalMergeServiceCount;
                    long oneBatchStart = System.currentTimeMillis();
                    // A batch counts as a big entry only when it holds exactly one id that the
                    // batching step reported. A single ordinary id does not qualify.
                    isBigEntry = batchData.size() == 1 && bigEntryIdSet.contains(batchData.get(0));
                    // 1、先合并: 按合并规则，在合并交易级异步生成的凭证，可以执行合并动作（正常性数据）
                    mergeVoucher = VoucherDataProcessFactory.getVoucherMergeService(false, tracker,
                            isBigEntry, mergeRuleId, batchData, reportContext, isReverse).doMerge();
                    long oneBatchEnd = System.currentTimeMillis();
                    String mergeMsgOneBatch = String.format("----FAH----mergeRuleId: %d, isBigEntry: %b,mergeVoucher: %b, batch: %d , MergeServiceCount: %d , cost: %d ms batchData: %s;", mergeRuleId, isBigEntry, mergeVoucher, batch, totalMergeServiceCount, (oneBatchEnd - oneBatchStart), isBigEntry ? batchData: FahBgTaskLogger.logSizeOrDetail(batchData) );
                    addLogDetail(mergeMsgOneBatch);
                }
                // 2、再合并: 对于交易级异步生成的大分录进行不按合并规则做合并
                if(splitData.size() > 1){
                    ++totalMergeServiceCount;
                    String secondMergeMsg = String.format("----FAH----secondMerge, mergeRuleId: %d, splitData.size: %d,MergeServiceCount: %d;", mergeRuleId, splitData.size(), totalMergeServiceCount);
                    addLogDetail(secondMergeMsg);
                    VoucherDataProcessFactory.getVoucherMergeService(true, tracker,
                        true, 0L, null, reportContext, isReverse).doMerge();
                }

                long end = System.currentTimeMillis();
                String mergeMsgEnd = String.format("----FAH----mergeRuleId:%d, cost:%d ms;", mergeRuleId, (end - start) );
                addLogDetail(mergeMsgEnd);
            }
            long mergeEnd = System.currentTimeMillis();

            String beforePushVoucherMsg = String.format("----FAH----before pushTracker:%d, totalMergeServiceCount: %d, cost: %d ms", tracker.getVoucherIdAndXlaIdMap().size(), totalMergeServiceCount, (mergeEnd - mergeStart) );
            addLogDetail(beforePushVoucherMsg);

            // All tracker voucher ids go to a single push call, bounded by the optimizer's voucher
            // size and pre-save entry limits.
            GLTaskVoucherPushContext context = new GLTaskVoucherPushContext(new ArrayList<>(tracker.getVoucherIdAndXlaIdMap().keySet()), reverseStatusEnum,
                    FahOptimizeControlPanel.putVoucherMaxSizeData(), fahJobContext);
            context.setTracker(tracker);
            context.setReportContext(new BuildVoucherReportInfoContext(requestId,"", BuildVoucherReportInfoContext.ReportBuildType.PUSHGLVOUCHER));
            context.setPreSaveMaxSize(FahOptimizeControlPanel.preSaveDBEntrySize());
            VoucherDataProcessFactory.getVoucherPushService(context).pushVoucher();
        }catch (Exception e){
            logger.error("----FAH----VoucherGroupMergePushService:--error--: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
            reportContext.genStackErrorMessage(e);
            throw e;
        }


    }

    /**
     * Always logs at info level, and also adds the message as a detail entry of the background
     * task log when a job context exists.
     */
    private void addLogDetail(String msg){
        logger.info(msg);
        if (null != fahJobContext) {
            fahJobContext.getFahBgTaskLogger().addDetailEntry(msg);
        }
    }
}
