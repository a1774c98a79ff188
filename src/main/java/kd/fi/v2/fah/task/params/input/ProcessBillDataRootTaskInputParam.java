/*
 * Wraps the submitted request parameters for the bill-type root task, which reads the request id
 * and bill types through getRequestParam.
 */
package kd.fi.v2.fah.task.params.input;

/**
 * 按单据类型处理请求数据的根任务参数，取自提交的请求
 */
public class ProcessBillDataRootTaskInputParam {

    private final SubmitProcessBillDataRequestTaskInputParam requestParam;

    public ProcessBillDataRootTaskInputParam(SubmitProcessBillDataRequestTaskInputParam requestParam) {
        this.requestParam = requestParam;
    }

    public SubmitProcessBillDataRequestTaskInputParam getRequestParam() {
        return requestParam;
    }
}
