/*
 * Pairs a request id with a count whose meaning depends on the task: bills submitted, failed
 * bills, or bills that passed the reversal check.
 */
package kd.fi.v2.fah.task.result;

/**
 * 任务结果：所属请求与处理的数据量
 */
public class FahSimpleTaskResult {

    private final Long requestId;
    private final int dataCount;

    public FahSimpleTaskResult(Long requestId, int dataCount) {
        this.requestId = requestId;
        this.dataCount = dataCount;
    }

    public Long getRequestId() {
        return requestId;
    }
}
