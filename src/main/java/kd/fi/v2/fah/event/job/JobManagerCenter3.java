/*
 * Runs one event-generation request from start to end. The constructor reads the request options
 * and sets the stage flags. buildEvtV3 then walks the bill batches from an iterator. Each batch is
 * validated and locked, recorded as a task batch, cleared of leftover events, marked as processing
 * and passed to rule matching, whose callbacks build event heads, then lines, then XLA data. After
 * all batches, XLA is copied to formal outside preview, GL is pushed when enabled, bill voucher
 * status is written back, business dimension data is built, and the request is finalized.
 * lockedBillsMap, processingBillsMap, totalBillCnt and fahJobContext carry state across these
 * steps.
 */
package kd.fi.v2.fah.event.job;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.service.IMatchEventRuleService;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventHeadStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventStageEnum;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.FahGenerateXLADataDao;
import kd.fi.v2.fah.event.EventGenerateParam;
import kd.fi.v2.fah.event.FahEvtTaskParam;
import kd.fi.v2.fah.event.mservice.service.BuildEventBizDataServiceImpl3;
import kd.fi.v2.fah.event.mservice.service.BuildEvtDataServiceImpl3;
import kd.fi.v2.fah.event.mservice.service.BuildXLADataServiceImpl;
import kd.fi.v2.fah.event.mservice.service.MatchEventRuleServiceImpl2;
import kd.fi.v2.fah.event.mservice.service.VoucherGroupMergePushService;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.log.FahBgTaskLogger;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.util.BuildEvtDataUtil;
import kd.fi.v2.fah.util.EventGenTaskUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * One instance serves a single request id, and its maps, counters and context build up across
 * every bill-type batch without being reset, so an instance should not be reused for a second
 * request.
 */
public class JobManagerCenter3 {
    private static final Log logger = LogFactory.getLog(JobManagerCenter3.class);

    /**
     * Rows per SQL batch passed to the delete of temporary or unfinished events. It comes from a
     * system parameter with default 2000, and a non-numeric value makes the constructor throw
     * NumberFormatException.
     */
    private final int sqlExecuteBatchSize;
    /**
     * Threshold on totalBillCnt that chooses inline or thread-pool building of business data: with
     * default 1000, 1000 bills run inline and 1001 run on the pool.
     */
    private final int createBizDataSyncMaxSize;

    /**
     * Must hold an "option" map with "taskid" and "buildeventmode"; the whole map is also passed
     * on to split the bills into batches.
     */
    private final Map<String, Object> params;

    /**
     * 本次请求的总单据数量
     */
    private int totalBillCnt;
    /**
     * Taken from option "taskid" and used as the key for every task row, event header query, XLA
     * step and log entry in this class.
     */
    private final long requestId;
    /**
     * Batch number given to each recorded task batch, starting at 0 and rising by one per
     * saveFahTaskBatch call, even when the validated batch is empty.
     */
    private final AtomicInteger taskBatchSeq = new AtomicInteger();
    /**
     * In preview mode no task batches are recorded and XLA is not copied to formal; the flag is
     * also handed to the context and to XLA generation.
     */
    private final boolean fisPreview;
    /**
     * 生成事件类型
     */
    private final FahEventGenOprEnum eventGenOprEnum;
    /**
     * The four stage flags below are fixed once by the constructor switch and decide whether
     * events are built, whether GL is pushed and whether building is skipped entirely.
     */
    private final boolean toGL;
    private final boolean onlyToGL;
    private final boolean createEvt;
    private final boolean createTmpEvt;
    private final FahJobContext fahJobContext;
    private static final String EVENT_STATUS = "event_status";
    /**
     * Bills that locked in doValidateBillIds, by bill type, including bills rejected by later
     * checks; buildEvtV3 releases all of them in its finally block.
     */
    private final Map<String, Set<Long>> lockedBillsMap = new HashMap<>(16);
    /**
     * Bills marked as processing, by bill type, filled only by buildEvtV3Inner and handed to the
     * voucher-status write-back.
     */
    private final Map<String, Set<Long>> processingBillsMap = new HashMap<>(16);
    /**
     * Builds event heads for each dispatched task; the constructor registers
     * buildEvtLineByTaskAndEvtHeadIds as its function for the line and XLA stage.
     */
    private final BuildEvtDataServiceImpl3 buildEvtDataServiceImpl3;

    /**
     * Option "taskid" and "buildeventmode" must be present, or toString throws
     * NullPointerException; "fispreview" defaults to false when absent.
     */
    public JobManagerCenter3(Map<String, Object> params) {
        this.sqlExecuteBatchSize = Integer.parseInt(SysParamConfig.get("fah.evt.sqlExecuteBatchSize", "2000"));
        this.createBizDataSyncMaxSize = Integer.parseInt(SysParamConfig.get("fah.evt.createBizDataSyncMaxSize", "1000"));
        this.params = params;
        Map<String, Object> option = (Map<String, Object>) params.get("option");

        this.requestId = Long.parseLong(option.get("taskid").toString());
        // Boolean.parseBoolean gives true only for "true" in any letter case; null and any other
        // text give false.
        this.fisPreview = Boolean.parseBoolean(null == option.get("fispreview") ? "false" : option.get("fispreview").toString());
        String buildEventMode = option.get("buildeventmode").toString();
        this.eventGenOprEnum = FahEventGenOprEnum.byCode(buildEventMode);
        // Mode table: CREATE_EVENT builds events only; CREATE_EVENT_DELIVER_GL builds events and
        // pushes GL; DELIVER_GL skips building and only pushes GL (onlyToGL); CREATE_TMP_EVENT
        // builds temporary events with no GL. Any other mode is rejected.
        switch (this.eventGenOprEnum) {
            case CREATE_EVENT:
                createEvt = true;
                createTmpEvt = false;
                toGL = false;
                onlyToGL = false;
                break;
            case CREATE_EVENT_DELIVER_GL:
                createEvt = true;
                createTmpEvt = false;
                toGL = true;
                onlyToGL = false;
                break;
            case DELIVER_GL:
                createEvt = false;
                createTmpEvt = false;
                toGL = true;
                onlyToGL = true;
                break;
            case CREATE_TMP_EVENT:
                createEvt = true;
                createTmpEvt = true;
                toGL = false;
                onlyToGL = false;
                break;
            default:
                throw new IllegalArgumentException("not define buildEventMode: " + buildEventMode);
        }
        // One context is shared by every stage of this request, and its partition group counter
        // starts at 0.
        this.fahJobContext = new FahJobContext();
        this.fahJobContext.setRequestId(this.requestId);
        this.fahJobContext.setPartitionGrpCode(new AtomicInteger());
        this.fahJobContext.setFisPreview(this.fisPreview);
        this.fahJobContext.setBigEntrySizeConfig(FahOptimizeControlPanel.getBigEntrySize());
        this.fahJobContext.setFahBgTaskLogger(new FahBgTaskLogger(this.requestId, BackgroundTaskTypeEnum.Common_Create_Event));
        // The background task is created here, before any detail entry is added to it by the later
        // steps.
        this.fahJobContext.getFahBgTaskLogger().createNewTask();
        this.buildEvtDataServiceImpl3 = new BuildEvtDataServiceImpl3(requestId, eventGenOprEnum);
        // The service receives this method as the function to run with a task parameter and a list
        // of event head ids, which is how line building and XLA generation are reached.
        this.buildEvtDataServiceImpl3.setExecuteFunctions(this::buildEvtLineByTaskAndEvtHeadIds);
        this.fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_JobManagerCenter.init, requestId: %1$d, eventGenOprEnum: %2$s, toGL: %3$b, createEvent: %4$b, createTmpEvent: %5$b, params: %6$s", requestId, eventGenOprEnum.name(), toGL, createEvt, createTmpEvt, params));
        logger.info("buildEventData_JobManagerCenter.init, requestId: {}, toGL: {}, createEvent: {}, createTmpEvent: {}, params: {}", requestId, toGL, createEvt, createTmpEvt, params);
    }

    /**
     * Builds events for one bill type by dispatching scheme event rules. An empty bill id
     * collection logs a localized error and returns. Any dispatch failure is logged and rethrown
     * to the caller.
     */
    public void buildEvt(String billType, Collection<Long> billIds) {
        logger.info("buildEventData_buildEvt, billType: {}, params: {}, billIds: {}", billType, params, FahBgTaskLogger.logSizeOrDetail(billIds));
        if (CollectionUtils.isEmpty(billIds)) {
            String noEvtMsg = ResManager.loadKDString("本批次没有可创建事件的单据，请检查单据是否已创建最终事件、已生成凭证，或加锁失败。", "JobManagerCenter3_0", "fi-ai-mservice");
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr(noEvtMsg);
            return;
        }
        // An empty bill type skips dispatch without any log entry.
        if (!StringUtils.isEmpty(billType) && !CollectionUtils.isEmpty(billIds)) {
            fahJobContext.addDetailEntry(billType, billIds.size());
            fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvt start, billType: %1$s, billIds: %2$s", billType, FahBgTaskLogger.logSizeOrDetail(billIds)));
            // A new rule matcher is created on each call, using the mode of this request.
            IMatchEventRuleService matchEventRuleService = new MatchEventRuleServiceImpl2(eventGenOprEnum);
            try {
                long start = System.currentTimeMillis();
                // Each task the matcher produces is passed back to buildEvtDataHead.
                matchEventRuleService.dispatchSchemeEvtRules(billType, billIds, fahJobContext, this::buildEvtDataHead);
                long end = System.currentTimeMillis();
                fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_dispatchSchemeEvtRules end, billType: %1$s, cost: %2$d ms, billIds: %3$s", billType, end - start, FahBgTaskLogger.logSizeOrDetail(billIds)));
            } catch (Exception e) {
                fahJobContext.getFahBgTaskLogger().addDetailEntryErr("buildEventData_dispatchSchemeEvtRules err: " + e.getMessage());
                logger.error("buildEventData_matchEventRule, requestId: {}", requestId, e);
                throw e;
            }
        }
    }


    /**
     * Callback for one dispatched task: builds that task's event data through the shared service
     * and logs the time it took; any exception goes back up to the dispatcher.
     */
    private void buildEvtDataHead(EventGenerateParam task) {
        fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvtDataHead start, requestId: %1$d, BillType: %2$s, RuleId: %3$d, billIds: %4$s", requestId, task.getBillType(), task.getRuleId(), FahBgTaskLogger.logSizeOrDetail(task.getBillIds())));
        long start = System.currentTimeMillis();
        buildEvtDataServiceImpl3.buildEvtData(task, fahJobContext);
        long end = System.currentTimeMillis();
        fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvtDataHead end, requestId: %1$d, evt head & line & xla cost: %2$d ms, billIds: %3$s", requestId, end - start, FahBgTaskLogger.logSizeOrDetail(task.getBillIds())));

    }

    /**
     * Finalizes the request row with totalBillCnt. Errors are logged and swallowed, so a failure
     * here does not fail a request whose earlier steps succeeded.
     */
    private void updateFahRequestFinal(long requestId) {
        try {
            BuildEvtDataUtil.updateFahRequestFinal(requestId, totalBillCnt);
        } catch (Exception e) {
            logger.error("buildEventData_updateFahRequestFinal async err, requestId: {}, ", requestId, e);
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr("buildEventData_updateFahRequestFinal, err:" + e.getMessage());
        }
    }

    /**
     * Builds event lines for a group of heads, saves the heads that failed, and sends on to XLA
     * only the successful heads flagged true in the account map.
     */
    private void buildEvtLineByTaskAndEvtHeadIds(FahEvtTaskParam fahEvtTaskParam, List<Long> evtHeadIds) {
        logger.info("buildEventData_buildEvtLineByTaskAndEvtHeadIds start, requestId: {}, evtHeadIds.size: {}", requestId, evtHeadIds.size());
        fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvtLineByTaskAndEvtHeadIds start, requestId: %1$d, evtHeadIds.size: %2$d", requestId, evtHeadIds.size()));
        long start = System.currentTimeMillis();
        Collection<Long> successEvtHeadIds = buildEvtDataServiceImpl3.buildEvtLineByRequest(evtHeadIds, requestId, fahJobContext);
        Set<Long> evtHeadIdsFailedSet = new HashSet<>(evtHeadIds);
        // Failed heads are the input minus the successes: input {1,2,3} with successes {1,3} gives
        // {2}, which is saved under EVT_HAS_FAILED.
        evtHeadIdsFailedSet.removeAll(successEvtHeadIds);
        // The account map is queried only for successful heads, so a failed head can never reach
        // XLA generation.
        Map<Long, Boolean> evtHeadAccountMap = BuildEvtDataUtil.queryEvtHeadAccountMap(successEvtHeadIds);
        BuildEvtDataUtil.saveFailBillsByEvtIds(requestId, fahEvtTaskParam, evtHeadIdsFailedSet, BillDataProcessErrorCategoryEnum.EVT_HAS_FAILED);
        long end = System.currentTimeMillis();
        logger.info("buildEventData_buildEvtLineByTaskAndEvtHeadIds end, requestId: {}, evt line cost: {} ms, successEvtHeadIds.size: {}", requestId, end - start, successEvtHeadIds.size());
        fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvtLineByTaskAndEvtHeadIds end, requestId: %1$d, evt line cost: %2$d ms, successEvtHeadIds.size: %3$d", requestId, end - start, successEvtHeadIds.size()));
        // Keeps only the heads whose map value is true: {1:true, 3:false} sends only {1} to XLA.
        Set<Long> accountSuccessEvtHeadIds = evtHeadAccountMap.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        createXLAData(accountSuccessEvtHeadIds, fahEvtTaskParam);
        long end2 = System.currentTimeMillis();
        logger.info("buildEventData_buildEvtLineByTaskAndEvtHeadIds end, requestId: {}, evt line & xla cost: {} ms, evtHeadIds.size: {}", requestId, end2 - start, evtHeadIds.size());
        fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvtLineByTaskAndEvtHeadIds end, requestId: %1$d, evt line & xla cost: %2$d ms, evtHeadIds.size: %3$d", requestId, end2 - start, evtHeadIds.size()));
    }


    /**
     * Skips XLA generation when no head qualified.
     */
    private void createXLAData(Collection<Long> successEvtHeadIds, FahEvtTaskParam fahEvtTaskParam) {
        if (CollectionUtils.isEmpty(successEvtHeadIds)) {
            return;
        }
        //生成XLA数据
        buildEvtXlaByTaskAndEvtHeadIds(requestId, fahEvtTaskParam, successEvtHeadIds);
    }

    /**
     * Generates XLA data for the given heads. Heads that did not succeed are counted only in the
     * logs and are not saved as failed bills here.
     */
    private void buildEvtXlaByTaskAndEvtHeadIds(Long requestId, FahEvtTaskParam fahEvtTaskParam, Collection<Long> evtHeadIds) {
        logger.info("buildEventData_buildEvtXlaByTaskAndEvtHeadIds start, requestId: {}, evtHeadIds.size: {}", requestId, evtHeadIds.size());
        fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvtXlaByTaskAndEvtHeadIds start, requestId: %1$d, evtHeadIds.size: %2$d", requestId, evtHeadIds.size()));
        long start = System.currentTimeMillis();
        if (CollectionUtils.isEmpty(evtHeadIds)) {
            return;
        }
        Collection<Long> successEvtHeadIds = new BuildXLADataServiceImpl(requestId, fisPreview, eventGenOprEnum).generateXLAData(evtHeadIds);
        Set<Long> evtHeadIdsFailedSet = new HashSet<>(evtHeadIds);
        evtHeadIdsFailedSet.removeAll(successEvtHeadIds);
        long end = System.currentTimeMillis();
        logger.info("buildEventData_buildEvtXlaByTaskAndEvtHeadIds end, requestId: {}, evtHeadIds.size: {}, evtHeadIdsFailedSet.size: {}, cost: {} ms", requestId, evtHeadIds.size(), evtHeadIdsFailedSet.size(), end - start);
        fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvtXlaByTaskAndEvtHeadIds end, requestId: %1$d, evtHeadIds.size: %2$d,, evtHeadIdsFailedSet.size: %3$d, cost: %4$d ms", requestId, evtHeadIds.size(), evtHeadIdsFailedSet.size(), end - start));
    }

    /**
     * Wraps business data building outside any transaction (TX.notSupported) and marks the task
     * row as running before the build and as ended after it. A failure stores the stack trace on
     * the task row instead of rethrowing, so nothing escapes from a thread-pool run.
     */
    private void buildEvtBizDataByTaskWithTryCatch(Long requestId) {
        try (TXHandle h = TX.notSupported()) {
            BuildEvtDataUtil.updateFahRequestTaskStatusToBizDataRunning(requestId);
            buildEvtBizDataByTask(requestId);
            BuildEvtDataUtil.updateFahRequestTaskStatusToBizDataEnd(requestId);
        } catch (Exception e) {
            logger.error("buildEventData_buildEvtBizDataByTask err, requestId: {}, ", requestId, e);
            String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr(String.format("buildEventData_buildEvtBizDataByTask err, %s", traceMessage));
            EventGenTaskUtils.updateFahRequestTaskWithBizDataErr(requestId, traceMessage);
        } finally {
            // Clears the business-data flag before closing the context, just as buildEvtV3 clears
            // the main-task flag before its own close.
            fahJobContext.setBizDataTaskUsing(false);
            fahJobContext.close();
        }
    }

    /**
     * Finds the distinct partition groups of this request's headers that are still in temporary
     * storage and in the SL or GL creating stage, builds business dimension data for each group in
     * ascending order, and adds up the event counts for the log.
     */
    private void buildEvtBizDataByTask(Long requestId) {
        long start = System.currentTimeMillis();
        int totalEvtCnt = 0;
        logger.info("buildEventData_buildEvtBizDataByTask_async start, requestId: {}", requestId);
        fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvtBizDataByTask_async start, requestId: %1$d", requestId));
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fpartitiongrpcode from t_fah_event_header a", new Object[0]);
        sqlBuilder.append("where a.frequestid = ?", new Object[]{requestId});
        sqlBuilder.append("and a.fstatus = ?", new Object[]{FahEventHeadStatusEnum.TEMPORARY_STORAGE.getCode()});
        sqlBuilder.appendIn("and a.fcreatestage", new Object[]{FahEventStageEnum.CREATING_SL.getStage(), FahEventStageEnum.CREATING_GL.getStage()});
        sqlBuilder.append(" group by a.fpartitiongrpcode order by a.fpartitiongrpcode", new Object[0]);
        // Try-with-resources closes the DataSet after the last group, and also when a group fails.
        try (DataSet dataSet = DB.queryDataSet("buildEvtLineByTask", FAHCommonConstant.AI, sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long partitionGrpCode = row.getLong("fpartitiongrpcode");
                fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEventBizDimDataByGrp start, requestId: %1$d, partitionGrpCode: %2$d", requestId, partitionGrpCode));
                // Each group gets a new service with a fresh OperationResult, so results from one
                // group never carry over to the next.
                int evtCnt = new BuildEventBizDataServiceImpl3(new OperationResult()).buildEventBizDimDataByGrp(requestId, partitionGrpCode);
                totalEvtCnt += evtCnt;
            }
        }
        long end = System.currentTimeMillis();
        logger.info("buildEventData_buildEvtBizDataByTask_async end, requestId: {}, cost: {} ms, totalEvtCnt: {}", requestId, end - start, totalEvtCnt);
        fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvtBizDataByTask_async end, requestId: %1$d, cost: %2$d ms, totalEvtCnt: %3$d", requestId, end - start, totalEvtCnt));
    }

    /**
     * Public entry point for the request. On failure it records the trace on the request task,
     * writes back voucher status in exception mode and rethrows. On both success and failure it
     * releases locks, writes the end log and closes the context.
     */
    public String buildEvtV3(String billType, Collection<Long> billIds) {
        try {
            fahJobContext.addDetailEntry(billType, billIds.size());
            return buildEvtV3WithTryCatch(billType, billIds);
        } catch (Exception e) {
            logger.error("buildEventData_buildEvtV3 err, requestId: {}, ", requestId, e);
            String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            EventGenTaskUtils.updateFahRequestTask(requestId, traceMessage);
            // Write-back covers only the bills already put in processingBillsMap before the
            // failure.
            writeBackBillVchStatus(requestId, true);
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr(String.format("buildEventData_buildEvtV3 err: %s", traceMessage));
            throw e;
        } finally {
            // Runs in finally so every bill locked during validation is unlocked whatever
            // happened.
            BuildEvtDataUtil.releaseLock(lockedBillsMap);
            fahJobContext.addEndLog();
            fahJobContext.setMainTaskUsing(false);
            fahJobContext.close();
        }
    }

    /**
     * Writes bill voucher status back for the processing bills. Errors are logged and swallowed,
     * and the write-back flag is cleared only on that path, so the remaining steps still run.
     */
    private void writeBackBillVchStatus(long requestId, boolean isException) {
        try {
            fahJobContext.setWriteBackTaskUsing(true);
            BuildEvtDataUtil.writeBackBillVchStatus(requestId, isException, processingBillsMap, eventGenOprEnum, fahJobContext);
            fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_updateBillEventStatus end, requestId: %1$d, writeBack: %2$b", requestId, Boolean.TRUE));
        } catch (Exception e) {
            logger.error("buildEventData_updateBillEventStatus err, requestId: {}, ", requestId, e);
            String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr("buildEventData_updateBillEventStatus,err:" + traceMessage);
            fahJobContext.setWriteBackTaskUsing(false);
        }
    }

    /**
     * The order matters: the request is marked running, all batches are built or validated, XLA is
     * copied to formal, GL is pushed, write-back runs, business data is built, and the request is
     * finalized. A failure in the batch loop or the formal copy stops everything after it.
     */
    public String buildEvtV3WithTryCatch(String billType, Collection<Long> billIds) {
        BuildEvtDataUtil.updateFahRequestTaskStatusToRunning(requestId);
        Iterator<PairTuple<String, Collection<Long>>> billIdsIterator = getBillIdsIterator(billType, billIds);
        try {
            while (billIdsIterator.hasNext()) {
                PairTuple<String, Collection<Long>> billTypeAndBillIds = billIdsIterator.next();
                // Empty batches are skipped and not counted.
                if (CollectionUtils.isEmpty(billTypeAndBillIds.getValue())) {
                    continue;
                }
                // Counts bills before validation, so locked-out or rejected bills are included:
                // batches of 600 and 500 give 1100, which is above the default 1000, so business
                // data runs on the pool.
                totalBillCnt += billTypeAndBillIds.getValue().size();
                fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_billIdsIterator, totalBillCnt: %1$d, billType: %2$s, billIds: %3$s", totalBillCnt, billTypeAndBillIds.getKey(), FahBgTaskLogger.logSizeOrDetail(billTypeAndBillIds.getValue())));
                // GL-only mode validates and records batches but builds no events.
                if (onlyToGL) {
                    beforeOnlyToGL(billTypeAndBillIds.getKey(), billTypeAndBillIds.getValue());
                } else {
                    buildEvtV3Inner(billTypeAndBillIds.getKey(), billTypeAndBillIds.getValue());
                }
            }
        } catch (Exception e) {
            logger.error("buildEventData_buildEvtV3WithTryCatch, before to gl err: {}", e.getMessage());
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr("buildEventData_buildEvtV3WithTryCatch, before to gl err:" + e.getMessage());
            throw e;
        }

        // XLA data is copied to formal in its own new transaction, and only outside preview mode.
        // A failure is rolled back, logged and rethrown, so GL push, write-back and biz data are not reached.
        try (TXHandle h = TX.requiresNew()) {
            try {
                if (!fisPreview) {
                    fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_FahGenerateXLADataDao.fullCoverageFormal start, requestId: %1$d", requestId));
                    FahGenerateXLADataDao.fullCoverageFormal(requestId);
                    fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_FahGenerateXLADataDao.fullCoverageFormal end, requestId: %1$d", requestId));
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("buildEventData_buildEvtV3WithTryCatch, fullCoverageFormal err: {}", e.getMessage());
                fahJobContext.getFahBgTaskLogger().addDetailEntryErr("buildEventData_buildEvtV3WithTryCatch, fullCoverageFormal err:" + e.getMessage());
                throw e;
            }
        }

        // True for CREATE_EVENT_DELIVER_GL and DELIVER_GL, so only those modes push vouchers.
        if (toGL) {
            fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_VoucherGroupMergePushService start, requestId: %1$d", requestId));
            new VoucherGroupMergePushService(requestId, EventReverseStatusEnum.DEFAULT).doExecute();
            fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_VoucherGroupMergePushService end, requestId: %1$d", requestId));
        }

        // Reached only when the formal copy did not throw; write-back runs in normal,
        // non-exception mode.
        writeBackBillVchStatus(requestId, false);
        try {
            // Set before the branch; buildEvtBizDataByTaskWithTryCatch clears it in its finally,
            // and the catch below clears it only if scheduling itself fails.
            fahJobContext.setBizDataTaskUsing(true);
            if (totalBillCnt > createBizDataSyncMaxSize) {
                // executeOnce hands the work to a pool thread and returns, so errors raised inside
                // that work are handled by the wrapper and never reach this catch.
                ThreadPools.executeOnce("buildEvtBizDataByTask", () -> buildEvtBizDataByTaskWithTryCatch(requestId));
            } else {
                buildEvtBizDataByTaskWithTryCatch(requestId);
            }
        } catch (Exception e) {
            logger.error("buildEventData_buildEvtBizDataByTask async err, requestId: {}, ", requestId, e);
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr("buildEventData_buildEvtBizDataByTask_async, err:" + e.getMessage());
            fahJobContext.setBizDataTaskUsing(false);
        }
        // With the pool path, this final update can run while business data is still being built.
        updateFahRequestFinal(requestId);
        return "";
    }

    /**
     * Returns "1" for every input; neither argument is read.
     */
    private String transStatus(String createStage, String createStatus) {
        return "1";
    }

    /**
     * 写入事件批次记录
     */
    private void saveFahTaskBatch(String billType, Collection<Long> billIds) {
        // Each call takes the next batch number and commits in its own new transaction, separate
        // from any outer one; a failure rolls back only this insert and is rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                BuildEvtDataUtil.saveFahTaskBatch(requestId, taskBatchSeq.getAndIncrement(), billType, billIds);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * The GL-only mode validates and locks, and records the bills that pass: the GL push takes
     * their ready XLA, whichever request built them. It deletes no events and builds nothing before
     * the GL push.
     */
    private void beforeOnlyToGL(String billType, Collection<Long> billIds) {
        // No events are deleted, no bills are marked processing and processingBillsMap is not
        // filled, so write-back receives no entries from this mode.
        Collection<Long> validateBillIds = doValidateBillIds(billType, billIds);
        if (!fisPreview) {
            saveFahTaskBatch(billType, validateBillIds);
        }
    }

    /**
     * How the bills are split into bill-type batches is decided by the helper from params together
     * with the given type and ids.
     */
    private Iterator<PairTuple<String, Collection<Long>>> getBillIdsIterator(String billType, Collection<Long> billIds) {
        return BuildEvtDataUtil.getBillIdsIterator(params, billType, billIds);
    }

    /**
     * Order per batch: validate and lock, record the batch, delete temporary or unfinished events,
     * mark bills processing, then build. Deletion comes before building so events left by earlier
     * runs are removed before the new ones are created.
     */
    private void buildEvtV3Inner(String billType, Collection<Long> billIds) {
        //参数校验
        Collection<Long> validateBillIds = doValidateBillIds(billType, billIds);
        // The GL push also takes the ready XLA that earlier requests built for these bills; a preview pushes nothing.
        if (!fisPreview) {
            saveFahTaskBatch(billType, validateBillIds);
        }
        //先删除临时事件和未创建完事件的单据的事件
        deleteTmpEvtOrFailedEvt(billType, validateBillIds);
        //将单据生成状态更新为处理中
        BuildEvtDataUtil.updateBillVchStatusProcessing(billType, validateBillIds);
        // Only validated bills are added; the set's initial size is taken from the unvalidated
        // input.
        processingBillsMap.computeIfAbsent(billType, k -> new HashSet<>(billIds.size())).addAll(validateBillIds);
        //根据单据类型进行事件数据构建
        buildEvt(billType, validateBillIds);

    }

    /**
     * Deletes temporary or unfinished events for the given bills in its own new transaction, in
     * batches of sqlExecuteBatchSize. An empty type or bill list does nothing, and a failure rolls
     * back and is rethrown.
     */
    private void deleteTmpEvtOrFailedEvt(String billType, Collection<Long> billIds) {
        if (StringUtils.isEmpty(billType) || CollectionUtils.isEmpty(billIds)) {
            return;
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                BuildEvtDataUtil.deleteTmpEvtOrFailedEvt(billType, billIds, this.sqlExecuteBatchSize);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 对某个单据类型的单据，进行共性校验，校验加锁、单据状态、创建事件、生成凭证状态。
     *
     * @return 通过共性校验的单据
     */
    private Collection<Long> doValidateBillIds(String billType, Collection<Long> billIds) {
        // Each check gets only the bills that passed the previous one, and each category key is
        // added even when it holds no bills. For example, 10 bills with 2 lock failures, 1 bad
        // status and 3 with vouchers already made return 4, with skip counts 2, 1 and 3.
        Map<BillDataProcessErrorCategoryEnum, Collection<Long>> skipBillIdsMap = new HashMap<>(4);
        //加锁
        PairTuple<Set<Long>, Set<Long>> lockedAndUnlockedBillIds = BuildEvtDataUtil.lockBillIds(billType, billIds);
        skipBillIdsMap.computeIfAbsent(BillDataProcessErrorCategoryEnum.LOCK_FAILED, k -> new LinkedList<>()).addAll(lockedAndUnlockedBillIds.getValue());
        // Locked bills are recorded before the later checks, so a bill that fails status or
        // voucher checks is still unlocked in buildEvtV3's finally block.
        lockedBillsMap.computeIfAbsent(billType, k -> new HashSet<>(billIds.size())).addAll(lockedAndUnlockedBillIds.getKey());
        //校验单据状态
        PairTuple<Collection<Long>, Collection<Long>> statusPassOrNotIds;
        // Temporary-event mode skips the bill status check, so every locked bill moves on to the
        // event and voucher check.
        if (eventGenOprEnum == FahEventGenOprEnum.CREATE_TMP_EVENT) {
            statusPassOrNotIds = new PairTuple<>(lockedAndUnlockedBillIds.getKey(), Collections.EMPTY_LIST);
        } else {
            statusPassOrNotIds = BuildEvtDataUtil.checkBillStatus(billType, lockedAndUnlockedBillIds.getKey());
        }
        skipBillIdsMap.computeIfAbsent(BillDataProcessErrorCategoryEnum.BILL_STATUS_ERROR, k -> new LinkedList<>()).addAll(statusPassOrNotIds.getValue());

        //校验单据的事件状态、凭证状态
        PairTuple<Collection<Long>, Collection<Long>> evtAndVchStatusBillIds = BuildEvtDataUtil.checkBillEvtAndVchStatus(billType, statusPassOrNotIds.getKey());
        Collection<Long> resultBillIds = evtAndVchStatusBillIds.getKey();
        skipBillIdsMap.computeIfAbsent(BillDataProcessErrorCategoryEnum.VCH_CREATED, k -> new LinkedList<>()).addAll(evtAndVchStatusBillIds.getValue());

        //保存跳过的单据
        BuildEvtDataUtil.saveSkipBills(requestId, billType, skipBillIdsMap);
        // The skipped bills of all three categories have been saved under this request before the
        // passing bills are returned.
        return resultBillIds;
    }

}
