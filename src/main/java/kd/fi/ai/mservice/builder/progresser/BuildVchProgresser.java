package kd.fi.ai.mservice.builder.progresser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.ai.builder.IBuildVchProgresser;
import kd.fi.ai.builder.SingleTaskInfo;

/**
 * The tasks of build runs and the bills they have finished, kept in this process by transaction
 * id, so that every progresser of a run sees the same state.
 */
public class BuildVchProgresser implements IBuildVchProgresser {

    private static final Map<String, Map<String, SingleTaskInfo>> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, Set<Object>> FINISHED_BILLS = new ConcurrentHashMap<>();

    private String transId;
    private String currTaskId;

    @Override
    public void setTransId(String transId) {
        this.transId = transId;
    }

    @Override
    public Map<String, SingleTaskInfo> getTaskInfos() {
        return TASKS.computeIfAbsent(transId, k -> new ConcurrentHashMap<>());
    }

    @Override
    public void BeginTask(String taskId) {
        this.currTaskId = taskId;
    }

    @Override
    public SingleTaskInfo getCurrTaskInfo() {
        return currTaskId == null ? null : getTaskInfos().get(currTaskId);
    }

    @Override
    public void FinishSingleBill(Object billId) {
        FINISHED_BILLS.computeIfAbsent(transId, k -> ConcurrentHashMap.newKeySet()).add(billId);
    }
}
