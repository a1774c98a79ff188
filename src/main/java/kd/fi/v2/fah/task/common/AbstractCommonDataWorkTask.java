/*
 * Template for data tasks: call wraps the subclass's execute with listener notifications before
 * and after. On a RuntimeException the listener chooses between ending the task with error, in
 * which case call returns null, or rethrowing.
 */
package kd.fi.v2.fah.task.common;

/**
 * 任务的共同流程：通知开始，执行，异常时由监听决定跳过或停止，通知结束
 */
public abstract class AbstractCommonDataWorkTask<P, R> implements IFahDataWorkTask<R> {

    protected final P inputParam;
    protected ITaskStatusChangeListener taskStatusChangeListener;

    protected AbstractCommonDataWorkTask(P inputParam, ITaskStatusChangeListener taskStatusChangeListener) {
        this.inputParam = inputParam;
        this.taskStatusChangeListener = taskStatusChangeListener;
    }

    @Override
    public R call() {
        taskStatusChangeListener.beforeTaskStart(this);
        R result;
        try {
            result = execute();
        } catch (RuntimeException e) {
            // Batch number 0 and the input parameter are reported as context. When the listener
            // answers false the exception propagates and afterTaskCompleted is not called.
            if (!taskStatusChangeListener.onException(this, 0, e.getMessage(), inputParam, e)) {
                throw e;
            }
            taskStatusChangeListener.afterTaskCompleted(this, null, true);
            return null;
        }
        taskStatusChangeListener.afterTaskCompleted(this, result, false);
        return result;
    }

    protected abstract R execute();

    /**
     * call reads the field at each notification, so a listener set before call takes effect for
     * the whole run.
     */
    public void setTaskStatusChangeListener(ITaskStatusChangeListener taskStatusChangeListener) {
        this.taskStatusChangeListener = taskStatusChangeListener;
    }
}
