/*
 * Reverses the general-ledger vouchers and accounting-engine postings of a set of bills as one
 * tracked request, and returns the outcome as a JSON string. reverseGLAndAcctJE drives the
 * sequence. parseInputParam builds the request parameters, a submit task creates the request and
 * yields its id, checkReverseGlAndAcctData splits the bills into rejected and valid ones, and a
 * root reverse task does the processing. Errors the root task reports go through the listener
 * attached by getTaskErrors. Those errors, or any exception thrown along the way, roll back the
 * request's data and record the trace on the request, and buildServiceResultValue serialises the
 * shared result map with the request id.
 */
package kd.fi.v2.fah.event.mservice.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.logback.LogbackFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.service.IReverseGLAndAcctJEService;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.dao.engine.reverse.ReverseBillDataTaskDaoImpl;
import kd.fi.v2.fah.task.FahDataProcessTaskFactory;
import kd.fi.v2.fah.task.common.IFahDataWorkTask;
import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.task.enums.FahTaskGrpTypeEnum;
import kd.fi.v2.fah.task.maintask.ProcessReverseDataRootTask;
import kd.fi.v2.fah.task.maintask.SubmitProcessBillDataRequestTask;
import kd.fi.v2.fah.task.params.input.ReverseBillDataRootTaskInputParam;
import kd.fi.v2.fah.task.params.input.SubmitProcessBillDataRequestTaskInputParam;
import kd.fi.v2.fah.task.result.FahSimpleTaskResult;
import kd.fi.v2.fah.util.BuildEvtDataUtil;
import kd.fi.v2.fah.util.EventGenTaskUtils;
import kd.fi.v2.fah.utils.FahSerializeHelper;

/**
 * 反写凭证以及过账会计引擎
 */
public class ReverseGLAndAcctJEServiceImpl implements IReverseGLAndAcctJEService, ITaskStatusChangeListener
{
    private static final Log log = LogbackFactory.getLog(ReverseGLAndAcctJEServiceImpl.class);
    /**
     * Singleton factory that builds both the submit task and the root reverse task, each with this
     * instance passed as its listener.
     */
    private static final FahDataProcessTaskFactory factory = FahDataProcessTaskFactory.getInstance();

    public ReverseGLAndAcctJEServiceImpl()
    {
    }

    /**
     * 反写凭证以及过账会计引擎
     *
     * @param billNumber    单据标识
     * @param billIds       待反写单据id
     * @param additionalArg 执行任务组参数，为 null 时不指定任务组
     * @return 包含请求id及错误信息的 json 字符串
     */
    public String reverseGLAndAcctJE(String billNumber, Collection<Long> billIds, String additionalArg)
    {
        log.info("xxx reverse start :{}", additionalArg);
        Map<String, Object> executionResultMap = new HashMap<>(8);
        // Stays null until the submit task returns. The catch block relies on that null to skip
        // rollback and recording when no request exists yet.
        Long requestId_cache = null;

        SubmitProcessBillDataRequestTaskInputParam inputParam = parseInputParam(billNumber, billIds, additionalArg);
        // Null only when additionalArg was given but parsed to no task groups, so the caller then
        // gets null instead of a JSON string.
        if (inputParam == null) {
            return null;
        }
        SubmitProcessBillDataRequestTask submitTask = factory.buildTaskInstance(inputParam, this);
        // Without a submit task no request exists, so the reply carries a null requestId and no
        // error message.
        if (submitTask == null) {
            return buildServiceResultValue(inputParam, null, executionResultMap, requestId_cache);
        }

        // Becomes true only after the data check has marked valid bills as processing. The catch
        // block writes bill statuses back only in that case, since earlier failures never touched
        // them.
        boolean isBillProcessing = false;
        try {
            FahSimpleTaskResult taskResult = submitTask.call();
            requestId_cache = taskResult.getRequestId();
            // The request id is copied into the parameters, which the root task's input parameter
            // is built from.
            inputParam.setRequestId(requestId_cache);

            BuildEvtDataUtil.updateFahRequestTaskStatusToRunning(requestId_cache);

            // 数据校验
            checkReverseGlAndAcctData(billNumber, billIds, requestId_cache);
            isBillProcessing = true;

            // 业务数据处理
            ReverseBillDataRootTaskInputParam rootTaskInputParam = new ReverseBillDataRootTaskInputParam(inputParam);
            ProcessReverseDataRootTask rootTask = factory.buildTaskInstance(rootTaskInputParam, this);
            if (rootTask == null) {
                // The catch block below rolls back, fails the request and writes back the bill statuses.
                throw new KDBizException(ResManager.loadKDString("未能创建冲销任务。", "ReverseGLAndAcctJEServiceImpl_0", "fi-ai-mservice"));
            }

            // The error list is attached before call(), so every exception the root task reports
            // through onException is added to it during the run.
            List<PairTuple<String, Exception>> rootTaskErrors = getTaskErrors(rootTask);
            rootTask.call();
            // Errors reported to the listener are not thrown, so this branch, not the catch block,
            // rolls back such a run.
            if (!rootTaskErrors.isEmpty())
            {
                // 汇总错误信息，回退当前任务数据并还原单据状态
                int errorIndex = 1;
                StringBuilder builder = new StringBuilder();
                for (PairTuple<String, Exception> error : rootTaskErrors) {
                    // Each error becomes a numbered banner, then a newline, its stack trace and
                    // another newline. For example, two errors give banners [1] and [2].
                    builder.append(String.format(" ----------------------- Error [%d] ----------------------- ", errorIndex));
                    builder.append('\n').append(ExceptionUtils.getExceptionStackTraceMessage(error.getValue()));
                    builder.append('\n');
                    ++errorIndex;
                }
                String traceMessage = builder.toString();
                builder.setLength(0);

                // Rolls back the data written under this request, then writes the bills' voucher
                // status back for the reverse operation.
                ReverseBillDataTaskDaoImpl.reBackCurrentTaskData(requestId_cache);
                BuildEvtDataUtil.writeBackBillVchStatus(requestId_cache, false, null,
                        FahEventGenOprEnum.REVERSE_GL_XLA_EVENT, null);

                // 记录生成请求的结果
                EventGenTaskUtils.updateFahRequestTask(requestId_cache, traceMessage);
                executionResultMap.put("errorMsg", traceMessage);
            }
            else
            {
                // 更新请求信息的状态
                BuildEvtDataUtil.updateFahRequestFinal(requestId_cache, billIds.size());
                // 更新任务状态为反写结束
                BuildEvtDataUtil.updateFahRequestTaskStatusToBizDataEnd(requestId_cache);
            }
        }
        catch (Exception fatalError)
        {
            // Any exception from the submit call onward lands here. The full trace goes to the log
            // and the request record, while the reply gets only the message.
            String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(fatalError);
            log.info(traceMessage);

            executionResultMap.put("errorMsg", fatalError.getMessage());

            // 记录生成请求的结果
            if (null != requestId_cache) {
                ReverseBillDataTaskDaoImpl.reBackCurrentTaskData(requestId_cache);
                EventGenTaskUtils.updateFahRequestTask(requestId_cache, traceMessage);
                if (isBillProcessing) {
                    BuildEvtDataUtil.writeBackBillVchStatus(requestId_cache, false, null,
                            FahEventGenOprEnum.REVERSE_GL_XLA_EVENT, null);
                }
            }
        }

        return buildServiceResultValue(inputParam, null, executionResultMap, requestId_cache);
    }

    /**
     * Installs a listener on the root task that only records exceptions, and returns the list it
     * fills. The list is empty on return and grows while the task runs. onException wraps each
     * throwable in a new Exception, pairs it with the error message and returns false. The other
     * callbacks do nothing, and the two boolean ones return true.
     */
    private static List<PairTuple<String, Exception>> getTaskErrors(ProcessReverseDataRootTask rootTask)
    {
        List<PairTuple<String, Exception>> rootTaskErrors = new LinkedList<>();
        rootTask.setTaskStatusChangeListener(new ITaskStatusChangeListener() {
            @Override
            public void beforeTaskStart(IFahDataWorkTask fahDataWorkTask)
            {
                // not used
            }
            @Override
            public boolean onException(IFahDataWorkTask fahDataWorkTask, int batchSequence, String errorMsg,
                                       Object errorData, Throwable throwable) {
                Exception ex = new Exception(throwable);
                rootTaskErrors.add(new PairTuple<>(errorMsg, ex));
                return false;
            }

            @Override
            public boolean onBatchCompleted(IFahDataWorkTask fahDataWorkTask, int batchSequence, Object batchResult,
                                            boolean hasError)
            {
                // not used
                return true;
            }

            @Override
            public boolean onPartitionGrpCompleted(IFahDataWorkTask srcWorkTask)
            {
                // not used
                return true;
            }

            @Override
            public void afterTaskCompleted(IFahDataWorkTask srcWorkTask, Object task_result, boolean hasError) {
                // not used
            }
        });
        return rootTaskErrors;
    }

    /**
     * Has the DAO split the bill ids, deduplicated through a HashSet, into sets under the keys
     * ERROR and SUCCESS. ERROR ids are saved as skipped bills under BILL_NOT_SATISFIED_REVERSE.
     * SUCCESS ids are marked as processing, the state the caller's failure paths write back.
     */
    protected void checkReverseGlAndAcctData(String billNumber, Collection<Long> billIds, Long requestId_cache) {

        Map<String, Set<Long>> checkBillIdsMap = ReverseBillDataTaskDaoImpl.getCheckBillIds(new HashSet<>(billIds), requestId_cache);

        Set<Long> errorBillIds = checkBillIdsMap.get("ERROR");
        if (!errorBillIds.isEmpty()) {
            Map<BillDataProcessErrorCategoryEnum, Collection<Long>> skipBillIdsMap = new HashMap<>(1);
            skipBillIdsMap.put(BillDataProcessErrorCategoryEnum.BILL_NOT_SATISFIED_REVERSE, errorBillIds);
            BuildEvtDataUtil.saveSkipBills(requestId_cache, billNumber, skipBillIdsMap);
        }

        Set<Long> validateRevBillIds = checkBillIdsMap.get("SUCCESS");
        // 更新单据的处理状态
        BuildEvtDataUtil.updateBillVchStatusProcessing(billNumber, validateRevBillIds);
    }

    /**
     * Builds parameters for a single bill type, so billNumber is both the bill type and the only
     * entry of the bill-type list. A null additionalArg leaves the task groups unset. A non-null
     * one that parses to zero groups makes the method return null.
     */
    protected SubmitProcessBillDataRequestTaskInputParam parseInputParam(
            String billNumber, Collection<Long> billIds, String additionalArg)
    {
        SubmitProcessBillDataRequestTaskInputParam inputParam = new SubmitProcessBillDataRequestTaskInputParam();
        inputParam.setBillType(billNumber);
        inputParam.setSrcIds(billIds);
        List<String> billTypes = new LinkedList<>();
        billTypes.add(billNumber);
        inputParam.setBillTypes(billTypes);

        if( additionalArg != null ) {
            FahTaskGrpTypeEnum[][] taskGrps = FahTaskGrpTypeEnum.parseTaskTypes(additionalArg);
            if( taskGrps.length == 0 ){
                return null;
            }
            inputParam.setExecuteTaskGrp(taskGrps);
        }

        return inputParam;
    }
    /**
     * Adds the request id, possibly null, to the shared result map and serialises the map;
     * inputParam and exception are not read. A failed run thus carries errorMsg and requestId
     * keys, and a clean run only requestId.
     */
    protected String buildServiceResultValue(SubmitProcessBillDataRequestTaskInputParam inputParam,
                                             Throwable exception, Map<String, Object> executionResultMap, Long requestId_cache)
    {
        executionResultMap.put("requestId", requestId_cache);
        return FahSerializeHelper.toJsonString(executionResultMap);
    }

    /**
     * Listener callbacks for the tasks built with this instance: they take no action, and the
     * boolean ones return false.
     */
    @Override
    public void beforeTaskStart(IFahDataWorkTask fahDataWorkTask) {

    }

    @Override
    public boolean onException(IFahDataWorkTask fahDataWorkTask, int batchSeqNo, String errorMsg, Object errorDataParam, Throwable throwable) {
        return false;
    }

    @Override
    public boolean onBatchCompleted(IFahDataWorkTask fahDataWorkTask, int batchSeqNo, Object batchResult, boolean withError) {
        return false;
    }

    @Override
    public boolean onPartitionGrpCompleted(IFahDataWorkTask fahDataWorkTask) {
        return false;
    }

    @Override
    public void afterTaskCompleted(IFahDataWorkTask fahDataWorkTask, Object taskResult, boolean withError) {

    }
}
