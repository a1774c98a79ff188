/*
 * Registers a new request. It draws a fresh id and inserts a SUBMITTED row into t_fah_request_task
 * with the bill type, the operation derived from the task groups and the bill count, then returns
 * that id and count.
 */
package kd.fi.v2.fah.task.maintask;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.task.common.AbstractCommonDataWorkTask;
import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.task.enums.FahTaskGrpTypeEnum;
import kd.fi.v2.fah.task.params.input.SubmitProcessBillDataRequestTaskInputParam;
import kd.fi.v2.fah.task.result.FahSimpleTaskResult;

/**
 * 提交请求：新建一条事件生成请求（t_fah_request_task），其操作由任务组决定
 */
public class SubmitProcessBillDataRequestTask extends AbstractCommonDataWorkTask<SubmitProcessBillDataRequestTaskInputParam, FahSimpleTaskResult> {

    public SubmitProcessBillDataRequestTask(SubmitProcessBillDataRequestTaskInputParam inputParam, ITaskStatusChangeListener listener) {
        super(inputParam, listener);
    }

    @Override
    protected FahSimpleTaskResult execute() {
        // The id is not written back into inputParam; it reaches the caller through the returned
        // result.
        long requestId = DB.genLongId("t_fah_request_task");
        // A null id collection counts as zero bills.
        int billCount = null == inputParam.getSrcIds() ? 0 : inputParam.getSrcIds().size();
        DB.update(FAHCommonConstant.AI, "insert into t_fah_request_task (fid, fstatus, fbilltype, ftasktype, fbillcount, fmodifytime) values (?,?,?,?,?,?)",
                new Object[]{requestId, "SUBMITTED", inputParam.getBillType(), getTaskType(), billCount, new Date()});
        return new FahSimpleTaskResult(requestId, billCount);
    }

    /**
     * 事件生成操作（FahEventGenOprEnum 的编码）：有推送总账的任务时为创建事件并推送总账（没有生成事件的任务时只推送总账），
     * 有生成临时事件的任务时为创建临时事件，否则为创建事件
     */
    public String getTaskType() {
        boolean toGL = hasTaskType(FahTaskGrpTypeEnum.GL);
        // TMP_EVENT is tested first, so it wins even when GL is also requested. Groups are
        // flattened, so it does not matter which group holds a type.
        if (hasTaskType(FahTaskGrpTypeEnum.TMP_EVENT)) {
            return FahEventGenOprEnum.CREATE_TMP_EVENT.name();
        }
        if (toGL) {
            // Examples: [[EVENT],[GL]] gives CREATE_EVENT_DELIVER_GL, [[GL]] gives DELIVER_GL, and
            // an empty group array falls through to CREATE_EVENT.
            return (hasTaskType(FahTaskGrpTypeEnum.EVENT) ? FahEventGenOprEnum.CREATE_EVENT_DELIVER_GL : FahEventGenOprEnum.DELIVER_GL).name();
        }
        return FahEventGenOprEnum.CREATE_EVENT.name();
    }

    private boolean hasTaskType(FahTaskGrpTypeEnum type) {
        return Arrays.stream(inputParam.getExecuteTaskGrp()).flatMap(Stream::of).anyMatch(type::equals);
    }
}
