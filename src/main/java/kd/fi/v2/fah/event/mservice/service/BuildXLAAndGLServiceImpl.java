/*
 * Runs the whole bill pipeline for one bill type: it builds business events, then business
 * vouchers and GL vouchers, and returns a JSON result. buildXLAAndGL parses the JSON parameters
 * into a submit-task input and runs the submit task to obtain a request id. That id is stored on
 * the input before the root task input is built from it, and it is also passed to the event job as
 * taskid. Events are built through JobManagerCenter3 before the root task runs. The class also
 * serves as the status listener given to every task it builds; its callbacks only return true or
 * do nothing. The JSON result always carries requestId, plus errorMsg after a caught failure.
 */
package kd.fi.v2.fah.event.mservice.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.logback.LogbackFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.service.IBuildXLAAndGLService;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.v2.fah.cache.common.SimpleDataDistributeCacheService;
import kd.fi.v2.fah.event.job.JobManagerCenter3;
import kd.fi.v2.fah.log.FahPoaFeatureMonitor;
import kd.fi.v2.fah.task.FahDataProcessTaskFactory;
import kd.fi.v2.fah.task.common.AbstractCommonDataWorkTask;
import kd.fi.v2.fah.task.common.IFahDataWorkTask;
import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.task.enums.FahTaskGrpTypeEnum;
import kd.fi.v2.fah.task.maintask.AbstractProcessBillTypeDataRootTask;
import kd.fi.v2.fah.task.maintask.SubmitProcessBillDataRequestTask;
import kd.fi.v2.fah.task.params.input.ProcessBillDataRootTaskInputParam;
import kd.fi.v2.fah.task.params.input.SubmitProcessBillDataRequestTaskInputParam;
import kd.fi.v2.fah.task.result.FahSimpleTaskResult;
import kd.fi.v2.fah.util.EventGenTaskUtils;
import kd.fi.v2.fah.utils.DateValueUtils;
import kd.fi.v2.fah.utils.FahSerializeHelper;

public class BuildXLAAndGLServiceImpl implements IBuildXLAAndGLService, ITaskStatusChangeListener {

    /**
     * Normal logger
     */
    private static final Log log = LogbackFactory.getLog(BuildXLAAndGLServiceImpl.class);

    private static final FahDataProcessTaskFactory factory = FahDataProcessTaskFactory.getInstance();

    private static final SimpleDataDistributeCacheService cacheService = SimpleDataDistributeCacheService.getInstance();

    public BuildXLAAndGLServiceImpl() {
        // The message template is formatted with its arguments only when info logging is enabled.
        this((msgTmplate, param) -> {
            if (log.isInfoEnabled()) {
                log.info(String.format(msgTmplate, param));
            }
        });
    }

    /**
     * @param outConsumer 日志输出（当前未使用）
     */
    protected BuildXLAAndGLServiceImpl(BiConsumer<String, Object[]> outConsumer) {
    }

    /**
     * 生成业务事件、生成业务凭证、生成财务总账凭证
     *
     * @param billType     单据标识
     * @param billIds      单据ID列表
     * @param paramStr     其他参数，JSON字符串
     * @return 返回JSON字符串，包含请求ID及错误信息；参数无可执行任务组时返回null
     */
    @Override
    public String buildXLAAndGL(String billType, Collection<Long> billIds, String paramStr) {
        // Gathers the JSON output fields: requestId, plus errorMsg after a caught exception.
        Map<String, Object> executionResultMap = new HashMap<>(8);
        // Stays null until the submit task returns, so results returned earlier carry a null
        // requestId.
        Long requestId_cache = null;
        SubmitProcessBillDataRequestTaskInputParam inputParam = parseInputParam(billType, billIds, paramStr);
        // A null input means includeTaskGrp parsed to no task groups, and the service then returns
        // null instead of JSON.
        if (inputParam == null) {
            return null;
        }
        SubmitProcessBillDataRequestTask submitTask = factory.buildTaskInstance(inputParam, this);
        if (submitTask == null) {
            return buildServiceResultValue(inputParam, null, executionResultMap, requestId_cache);
        }

        Throwable fatalException = null;
        try {
            FahSimpleTaskResult taskResult = submitTask.call();
            requestId_cache = taskResult.getRequestId();
            // The id must be set here, before the root task input is copied from inputParam.
            inputParam.setRequestId(requestId_cache);
            ProcessBillDataRootTaskInputParam rootTaskInputParam = new ProcessBillDataRootTaskInputParam(inputParam);

            AbstractProcessBillTypeDataRootTask rootTask = factory.buildTaskInstance(rootTaskInputParam, this);
            if (rootTask == null) {
                return buildServiceResultValue(inputParam, null, executionResultMap, requestId_cache);
            }
            //生成业务事件
            Map<String, Object> jobParamMap = new HashMap<>();
            Map<String, String> innerParamMap= new HashMap<>();
            String taskType = submitTask.getTaskType();
            innerParamMap.put("buildeventmode", taskType);
            // Takes the raw isPreview string from the source parameters, not the parsed boolean.
            innerParamMap.put("fispreview", inputParam.getSrcOperationParamMap().get("isPreview"));
            innerParamMap.put("taskid", requestId_cache.toString());
            jobParamMap.put("option", innerParamMap);
            JobManagerCenter3 jobManagerCenter3 = new JobManagerCenter3(jobParamMap);
            jobManagerCenter3.buildEvtV3(billType, billIds);
            //生成业务凭证、生成总账
            rootTask.call();
        } catch (Exception e) {
            // Any failure inside the pipeline is caught here; its trace is logged and its message
            // is returned. It is written to the request task record only when a request id was
            // already obtained.
            fatalException = e;
            String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            log.info(traceMessage);
            executionResultMap.put("errorMsg", e.getMessage());
            // 记录致命错误到任务表
            if (null != requestId_cache) {
                EventGenTaskUtils.updateFahRequestTask(requestId_cache, traceMessage);
            }
        }
        // Runs after success and after a caught exception, but not on the early null or no-task
        // returns.
        poaFeatureMonitor_output(billType, billIds.size());
        return buildServiceResultValue(inputParam, fatalException, executionResultMap, requestId_cache);
    }

    /**
     * Adds requestId to the map and serializes the map. The input and exception arguments do not
     * affect the output.
     */
    protected String buildServiceResultValue(SubmitProcessBillDataRequestTaskInputParam inputParam, Throwable exception, Map<String, Object> executionResultMap, Long requestId_cache) {
        executionResultMap.put("requestId", requestId_cache);
        return FahSerializeHelper.toJsonString(executionResultMap);
    }

    /**
     * A null paramStr yields a parameter holding only the bill type and ids. A parse failure goes
     * to onException and is rethrown.
     */
    protected SubmitProcessBillDataRequestTaskInputParam parseInputParam(String billType, Collection<Long> billIds, String paramStr) {
        SubmitProcessBillDataRequestTaskInputParam inputParam = new SubmitProcessBillDataRequestTaskInputParam();
        inputParam.setBillType(billType);
        inputParam.setSrcIds(billIds);
        if (paramStr != null) {
            try {
                Map<String, String> paramMap = FahSerializeHelper.fromJsonString(paramStr, Map.class);
                inputParam.setSrcOperationParamMap(paramMap);

                //提交参数
                String includeTaskGrp = paramMap.get("includeTaskGrp");
                // An empty result (no task groups) makes this method return null.
                FahTaskGrpTypeEnum[][] taskGrps = FahTaskGrpTypeEnum.parseTaskTypes(includeTaskGrp);
                if (taskGrps.length == 0) {
                    return null;
                }
                inputParam.setExecuteTaskGrp(taskGrps);
                // The bill type list holds only the single requested bill type.
                List<String> billTypes = new LinkedList<>();
                billTypes.add(billType);
                inputParam.setBillTypes(billTypes);

                String submitOrgs = paramMap.get("orgs");
                if (null != submitOrgs) {
                    // orgs arrives as a nested JSON string and is parsed separately into a
                    // collection.
                    Collection orgIds = FahSerializeHelper.fromJsonString(submitOrgs, Collection.class);
                    inputParam.setOrgIds(orgIds);
                }

                String startDateStr = paramMap.get("startDate");
                String endDateStr = paramMap.get("endDate");
                // The range is set only when both dates are present. A startDate without an
                // endDate is ignored.
                if ((null != startDateStr) && (null != endDateStr)) {
                    Date[] queryDateRangeArr = new Date[]{IDataValueUtil.getDate(startDateStr), IDataValueUtil.getDate(endDateStr)};
                    inputParam.setQueryDateRange(queryDateRangeArr);
                }
                String billStatus = paramMap.get("billstatus");
                // Passed as given, so an absent billstatus sets null.
                inputParam.setBillStatus(billStatus);

                inputParam.setPreviewMode(IDataValueUtil.getBoolean(paramMap.get("isPreview")));
            } catch (Exception e) {
                // The return value of onException is not checked here, because the exception is
                // rethrown in every case.
                onException(null, 0, String.format("Error on parse Input Parameter: billType=%s, billIds is empty, paramStr=%s",
                        billType, paramStr), paramStr, e);
                throw e;
            }
        }
        return inputParam;
    }

    /*---------------------------------------------------- 任务事件处理 ----------------------------------------------------*/
    @Override
    public void beforeTaskStart(IFahDataWorkTask srcWorkTask) {

    }

    /**
     * particularly handling execution error
     *
     * @param srcWorkTask
     * @param batchSeqNo   处理中的批次顺序号
     * @param errorMsg
     * @param errorDataParam
     * @param ex
     * @return true - skip current task(with failed)
     * false - stop current task
     */
    @Override
    public boolean onException(IFahDataWorkTask srcWorkTask, int batchSeqNo, String errorMsg, Object errorDataParam, Throwable ex) {
        // Always true, which per the contract above means the current task is skipped as failed
        // rather than stopped.
        return true;
    }

    @Override
    public boolean onBatchCompleted(IFahDataWorkTask srcWorkTask, int batchSeqNo, Object batchResult, boolean withError) {
        if (srcWorkTask instanceof AbstractCommonDataWorkTask) {
            AbstractCommonDataWorkTask baseTask = (AbstractCommonDataWorkTask) srcWorkTask;
        }
        // Always true, whatever the task or error flag.
        return true;
    }

    @Override
    public boolean onPartitionGrpCompleted(IFahDataWorkTask srcWorkTask) {
        return true;
    }

    @Override
    public void afterTaskCompleted(IFahDataWorkTask srcWorkTask, Object taskResult, boolean withError) {

    }

    private void poaFeatureMonitor_output(String billType, int dataCount) {
        Map<String, String> varMap = new HashMap<>(8);
        varMap.put("API", "buildXLAAndGL");

        long cost = DateValueUtils.cost();
        // Reports the API name, bill type, record count and the time elapsed from
        // DateValueUtils.cost() under the fixed feature code.
        FahPoaFeatureMonitor.output(log, "EAH-2023-ZT01-TX03", dataCount, cost, billType, varMap);
    }


}
