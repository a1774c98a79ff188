/*
 * Walks the request's bill types in list order and reports each type's failed bills to the
 * listener as one numbered batch. It then signals the partition group as done and returns the
 * request id with the total failure count.
 */
package kd.fi.v2.fah.task.maintask;

import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.task.common.AbstractCommonDataWorkTask;
import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.task.params.input.ProcessBillDataRootTaskInputParam;
import kd.fi.v2.fah.task.params.input.SubmitProcessBillDataRequestTaskInputParam;
import kd.fi.v2.fah.task.result.FahSimpleTaskResult;

/**
 * 请求的根任务：事件、XLA与总账凭证由 JobManagerCenter3 生成后，按单据类型逐批把请求的结果报告给监听：
 * 批次结果为跳过或失败的单据，有这样的单据时批次带错误
 */
public abstract class AbstractProcessBillTypeDataRootTask extends AbstractCommonDataWorkTask<ProcessBillDataRootTaskInputParam, FahSimpleTaskResult> {

    protected AbstractProcessBillTypeDataRootTask(ProcessBillDataRootTaskInputParam inputParam, ITaskStatusChangeListener listener) {
        super(inputParam, listener);
    }

    @Override
    protected FahSimpleTaskResult execute() {
        SubmitProcessBillDataRequestTaskInputParam request = inputParam.getRequestParam();
        int seq = 0;
        int failedCount = 0;
        for (String billType : request.getBillTypes()) {
            // A bill counts as failed when it has a fail-bill row or an event header with status
            // '3' for this request. The union removes duplicates, so a bill found in both is
            // counted once.
            List<Long> failedBillIds = FahGroupMergeDataDao.ids(new SqlBuilder().append("select distinct fbillid from t_fah_task_failbill where frequestid = ? and fbilltype = ?"
                    + " union select distinct fsrc_billid from t_fah_event_header where frequestid = ? and fsrc_billtype = ? and fstatus = '3'",
                    request.getRequestId(), billType, request.getRequestId(), billType));
            failedCount += failedBillIds.size();
            // Batch numbers start at 0 and follow bill type order. A false answer ends the loop,
            // but onPartitionGrpCompleted below still runs.
            if (!taskStatusChangeListener.onBatchCompleted(this, seq++, failedBillIds, !failedBillIds.isEmpty())) {
                break;
            }
        }
        taskStatusChangeListener.onPartitionGrpCompleted(this);
        return new FahSimpleTaskResult(request.getRequestId(), failedCount);
    }
}
