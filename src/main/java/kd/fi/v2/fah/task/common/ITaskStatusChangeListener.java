/*
 * Callbacks a task invokes about itself; each receives the task, so one listener can serve several
 * tasks.
 */
package kd.fi.v2.fah.task.common;

/**
 * 任务状态的监听：开始、异常、批次完成、分区组完成、结束
 */
public interface ITaskStatusChangeListener {

    void beforeTaskStart(IFahDataWorkTask srcWorkTask);

    /**
     * @return true 跳过（任务以失败结束），false 停止并抛出异常
     */
    boolean onException(IFahDataWorkTask srcWorkTask, int batchSeqNo, String errorMsg, Object errorDataParam, Throwable ex);

    /**
     * @return false 时不再处理后面的批次
     */
    boolean onBatchCompleted(IFahDataWorkTask srcWorkTask, int batchSeqNo, Object batchResult, boolean withError);

    /**
     * AbstractProcessBillTypeDataRootTask calls this once after its batch loop and ignores the
     * returned value.
     */
    boolean onPartitionGrpCompleted(IFahDataWorkTask srcWorkTask);

    void afterTaskCompleted(IFahDataWorkTask srcWorkTask, Object taskResult, boolean withError);
}
