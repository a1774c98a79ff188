/*
 * Adds no state; its type alone makes the factory build the reverse root task instead of the
 * bill-type one.
 */
package kd.fi.v2.fah.task.params.input;

/**
 * 冲销请求的根任务参数，取自提交的请求
 */
public class ReverseBillDataRootTaskInputParam extends ProcessBillDataRootTaskInputParam {

    public ReverseBillDataRootTaskInputParam(SubmitProcessBillDataRequestTaskInputParam requestParam) {
        super(requestParam);
    }
}
