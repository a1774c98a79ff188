/*
 * Submits the general ledger vouchers saved earlier in the batch, reports each failure against its
 * xla ids, and writes event tracker rows for what went through. doAction first reports interface
 * ids that were neither saved nor excluded from pushing. It then runs the submit and the tracker
 * writes in a new transaction. When a delete of failed vouchers itself fails, the context's
 * rollback flag is set. That rolls the transaction back and a second new transaction deletes every
 * saved voucher. A fully failed submit, or a failure touching merged data, clears allTaskStatus;
 * that deletes the submitted vouchers and makes createTrackerInfo write nothing.
 */
package kd.fi.v2.fah.voucherprocess.service.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.models.context.ITaskVoucherPushContext;
import kd.fi.v2.fah.sqlbuilder.CreateSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.voucherprocess.service.AbstractVoucherDataPushService;

/**
 * 【总账】生成凭证调用总账操作
 *
 */
public class GLPushVoucherDataService extends AbstractVoucherDataPushService {

    private static final Log logger = LogFactory.getLog(GLPushVoucherDataService.class);

    /**
     * The given service becomes the next step of the push chain held by the parent class.
     */
    public GLPushVoucherDataService(AbstractVoucherDataPushService next) {
        super(next);
    }

    public GLPushVoucherDataService() {

    }

    @Override
    public void doAction(ITaskVoucherPushContext context) {
        // The context must be a GLTaskVoucherPushContext, or this cast throws ClassCastException.
        GLTaskVoucherPushContext glContext = (GLTaskVoucherPushContext) context;
        // Maps each voucher id to the xla ids it was built from, so a voucher-level failure can be
        // reported against every source row.
        Map<Long, Set<Long>> voucherIdMap = glContext.getTracker().getVoucherIdAndXlaIdMap();
        // The early return below also skips taskToEnd at the end of the method.
        if (glContext.getHasSaveVoucherIds().isEmpty() && glContext.getNotPushVoucher().isEmpty()) {
            // 都未保存成功，全部报错
            glContext.getInterFaceTableIds().forEach(f -> glContext.getReportContext()
                    .genBatchErrorMessage(voucherIdMap.get(f), ""));
            return;
        } else {
            // Set only when this method marks the first transaction for rollback, so the cleanup
            // delete runs just after such a rollback.
            boolean hasRollBack = false;
            // Ids missing from both the saved set and the not-push list failed in an earlier step;
            // each gets an error with an empty message before any submit.
            glContext.getInterFaceTableIds().stream()
                    .filter(f -> !glContext.getHasSaveVoucherIds().contains(f) &&
                            !glContext.getNotPushVoucher().contains(f))
                    .forEach(f -> glContext.getReportContext().genBatchErrorMessage(voucherIdMap.get(f), ""));
            // 上面出现异常事务要回滚，隔离事务
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // Submit must come first: createTrackerInfo reads the submit result and
                    // allTaskStatus that operationAndVoucherDeal sets.
                    operationAndVoucherDeal(glContext);
                    createTrackerInfo(glContext);
                    // The flag is set by deleteFailVoucher or currBatchVoucherAllError when a
                    // delete operation reports failure; the submit and tracker writes are then
                    // discarded.
                    if (glContext.isTransactionNeedRollback()) {
                        h.markRollback();
                        hasRollBack = true;
                    }
                } catch (Exception e) {
                    // The exception is logged, reported and rolled back, then rethrown, so neither
                    // the cleanup delete nor taskToEnd runs.
                    logger.error("--GenMergeGLVoucherDataServiceImpl--Exception: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
                    glContext.getReportContext().genStackErrorMessage(e);
                    h.markRollback();
                    throw e;
                }
            }
            // 加一个判断,当指定事务需要回滚的时候，删除暂存的凭证
            if (glContext.isTransactionNeedRollback() && hasRollBack) {
                // The cleanup delete needs its own new transaction because the first one was
                // marked for rollback.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        OperateOption operateOption = BuildVoucherUtils.createDeleteVoucherOpt();
                        OperationServiceHelper
                                .executeOperate("delete", "gl_voucher",
                                        glContext.getHasSaveVoucherIds().toArray(),
                                        operateOption);
                    } catch (Exception e) {
                        // A failed cleanup delete is only logged, so taskToEnd below is still
                        // reached.
                        logger.info("--GenMergeGLVoucherDataServiceImpl--hasRollBackException: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
            }
        }
        glContext.getReportContext().taskToEnd();
    }

    /**
     * 创建追踪信息。
     * @param glContext
     */
    private void createTrackerInfo(GLTaskVoucherPushContext glContext) {
        // allTaskStatus is false when every submit failed or a failure touched merged data; no
        // tracker rows are then written.
        if (!glContext.isAllTaskStatus()) {
            return;
        }
        List<Object> successPkIds = glContext.getOpation().getSuccessPkIds();
        List<Long> notPushVoucher = glContext.getNotPushVoucher();
        // Submitted vouchers are tracked with isPostToGL true and vouchers excluded from pushing
        // with false.
        createEvtTracker(successPkIds, glContext, true);
        createEvtTracker(notPushVoucher, glContext, false);
    }

    /**
     * 创建过滤追踪信息。
     * @param successPkIds 需要创建追踪的id
     * @param glContext 上下文信息
     * @param isPostToGL 是否过账
     */
    private void createEvtTracker(Collection<?> successPkIds, GLTaskVoucherPushContext glContext, boolean isPostToGL) {
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        Map<Long, Set<Long>> voucherIdAndXlaIdMap = glContext.getTracker().getVoucherIdAndXlaIdMap();
        Set<Long> successXLAIds = new HashSet<>();
        // 生成凭证的xlaIds
        successPkIds.forEach(f -> successXLAIds.addAll(voucherIdAndXlaIdMap.get(f)));
        if (CollectionUtils.isEmpty(successXLAIds)) {
            return;
        }

        BaseInsertSqlBuilder trackerHead = CreateSqlBuilder.createFahTrackerHead();
        BaseInsertSqlBuilder trackerLine = CreateSqlBuilder.createFahTrackerLine();
        // Above 100000 xla ids the set is split into sets of 10000 that all append to the same two
        // builders, e.g. 250000 ids give 25 calls; otherwise one call.
        if (successXLAIds.size() > 100000) {
            //把id按照batchsize10000来进行切分
            List<Set<Long>> idsBatch = DapBuildVoucherCommonUtil
                    .splitSet(successXLAIds, 10000);
            idsBatch.forEach(f -> FahGroupMergeDataDao.createEvtTracker(trackerHead, trackerLine,
                    f, glContext, isPostToGL));
        } else {
            FahGroupMergeDataDao.createEvtTracker(trackerHead, trackerLine,
                    successXLAIds, glContext, isPostToGL);
        }
        // One save writes everything accumulated in the head and line builders.
        FahGroupMergeDataDao.saveTrackerData(trackerHead, trackerLine);
    }

    /**
     * Submitting is synchronous, so there is nothing to poll.
     */
    @Override
    public void pollingTask(ITaskVoucherPushContext context) {
        //不需要轮询
    }

    /**
     * 暂存凭证查询以及提交操作
     *
     * @param glContext 提交上下文对象
     */
    private void operationAndVoucherDeal(GLTaskVoucherPushContext glContext) {
        //暂存凭证查询
        Set<Long> hasSaveTempVoucherIds = glContext.getHasSaveVoucherIds();
        // With nothing saved, no submit runs and the context's operation result is left as it was.
        if (CollectionUtils.isEmpty(hasSaveTempVoucherIds)) {
            return;
        }
        // 提交操作
        OperateOption option = OperateOption.create();
        // 事件的凭证
        option.setVariableValue("isdap", "true");
        //首次操作
        option.setVariableValue("isFirstOperation", "true");
        long start = System.currentTimeMillis();
        OperationResult submitResult = OperationServiceHelper
                .executeOperate("submit", "gl_voucher",
                        hasSaveTempVoucherIds.toArray(),
                        option);
        // The submit result is kept on the context for createTrackerInfo and for
        // GLResultDealService, which splits ids by its success pks.
        glContext.setOpation(submitResult);
        long end = System.currentTimeMillis();
        // With DebugTrace enabled the whole result is logged, otherwise only the count of
        // successful pks.
        String msg = String.format("buildEventData_GLPushVoucherDataService_operationAndVoucherDeal cost: %d ms, hasSaveTempVoucherIds.size: %d, submitResult: %s",
                end - start, hasSaveTempVoucherIds.size(),
                DebugTrace.enable() ? submitResult : submitResult.getSuccessPkIds().size());
        addLogDetail(msg, logger, glContext);

        List<IOperateInfo> allErrorOrValidateInfo = submitResult.getAllErrorOrValidateInfo();
        //出现部分提交失败，先删除提交失败的凭证，再处理
        if (!allErrorOrValidateInfo.isEmpty()) {
            Map<Long, Set<Long>> voucherIdMap = glContext.getTracker()
                    .getVoucherIdAndXlaIdMap();
            // Failed vouchers are deleted first; each error is then reported against its voucher's
            // xla ids with the operation's message.
            deleteFailVoucher(glContext, submitResult);
            allErrorOrValidateInfo.forEach(f -> glContext.getReportContext()
                    .genBatchErrorMessage(voucherIdMap.get(f.getPkValue()), f.getMessage()));
            if (submitResult.getSuccessPkIds().isEmpty()) {
                //出现全部失败需要处理的数据，出现全部暂存失败
                glContext.setAllTaskStatus(false);
                currBatchVoucherAllError(glContext, submitResult);
                return;
            }

            // 检查提交失败的凭证是否涉及合并分录
            boolean hasMergeMatch = allErrorOrValidateInfo.stream()
                    .anyMatch(f -> voucherIdMap
                                       .get(f.getPkValue()).size() > 1);
            // 如果失败凭证范围未涉及合并，再直接检查失败的凭证是否为非一比一，发生幽灵合并或分组合并。(通过凭证号逻辑查)
            if (!hasMergeMatch) {
                Set<Long> srcIds = new HashSet<>(allErrorOrValidateInfo.size());
                allErrorOrValidateInfo.stream().forEach(f -> srcIds.addAll(voucherIdMap.get(f.getPkValue())));
                // The dao returns true when the source rows map one to one, so a false answer
                // means a merge was found.
                hasMergeMatch = !FahGroupMergeDataDao.queryAndCheckOneToOneMerge(srcIds);
            }

            // One merged failure fails the whole batch: if voucher A fails and carries two xla
            // ids, the vouchers that did submit are deleted as well.
            if (hasMergeMatch) {
                glContext.setAllTaskStatus(false);
                currBatchVoucherAllError(glContext, submitResult);
            }
        }
    }

    /**
     * 删除提交失败的凭证
     *
     * @param context
     * @param submitResult
     */
    private void deleteFailVoucher(GLTaskVoucherPushContext context, OperationResult submitResult) {
        List<Object> data = submitResult.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getPkValue)
                .collect(Collectors.toList());
        if (!data.isEmpty()) {
            OperateOption operateOption = BuildVoucherUtils.createDeleteVoucherOpt();
            // Unlike the cleanup delete in doAction, this delete also sets isFirstOperation to
            // true.
            operateOption.setVariableValue("isFirstOperation", "true");
            OperationResult operationResult =
                    OperationServiceHelper
                            .executeOperate("delete", "gl_voucher",
                                    data.toArray(), operateOption);
            // A failed delete does not throw; the rollback flag makes doAction roll back its
            // transaction and delete all saved vouchers.
            if (!operationResult.isSuccess()) {
                context.setTransactionNeedRollback(true);
            }
        }
    }

    /**
     * 当前批次凭证全部失败的时候需要删除凭证
     */
    private void currBatchVoucherAllError(GLTaskVoucherPushContext context, OperationResult submitResult) {
        // Only the vouchers that submitted are deleted here, since the failed ones were already
        // removed by deleteFailVoucher.
        if (!submitResult.getSuccessPkIds().isEmpty()) {
            OperateOption operateOption = BuildVoucherUtils.createDeleteVoucherOpt();
            operateOption.setVariableValue("isFirstOperation", "true");
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("delete",
                            "gl_voucher",
                            submitResult.getSuccessPkIds().toArray(),
                            operateOption);
            if (!operationResult.isSuccess()) {
                context.setTransactionNeedRollback(true);
            }
        }
    }
}
