package kd.fi.ai.builder;

import java.util.Map;

/**
 * The tasks of one build run and how far they have got. Its state belongs to the run
 * (setTransId), so a new instance for the same run sees the tasks already registered.
 */
public interface IBuildVchProgresser {

    void setTransId(String transId);

    /**
     * The run's tasks by task id; a task is registered by putting it here.
     */
    Map<String, SingleTaskInfo> getTaskInfos();

    void BeginTask(String taskId);

    /**
     * The task begun last by this instance, or null when it is not registered.
     */
    SingleTaskInfo getCurrTaskInfo();

    void FinishSingleBill(Object billId);
}
