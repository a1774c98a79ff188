/*
 * Process-wide singleton that maps each input parameter object to the task consuming it. It passes
 * the given listener to the task's constructor.
 */
package kd.fi.v2.fah.task;

import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.task.maintask.AbstractProcessBillTypeDataRootTask;
import kd.fi.v2.fah.task.maintask.ProcessReverseDataRootTask;
import kd.fi.v2.fah.task.maintask.SubmitProcessBillDataRequestTask;
import kd.fi.v2.fah.task.params.input.ProcessBillDataRootTaskInputParam;
import kd.fi.v2.fah.task.params.input.ReverseBillDataRootTaskInputParam;
import kd.fi.v2.fah.task.params.input.SubmitProcessBillDataRequestTaskInputParam;

/**
 * 按参数类型创建任务；不认识的参数没有任务
 */
public class FahDataProcessTaskFactory {

    private static final FahDataProcessTaskFactory INSTANCE = new FahDataProcessTaskFactory();

    public static FahDataProcessTaskFactory getInstance() {
        return INSTANCE;
    }

    /**
     * T is inferred from the caller's assignment and is not checked, so assigning the task to an
     * unrelated type fails with ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T buildTaskInstance(Object inputParam, ITaskStatusChangeListener listener) {
        if (inputParam instanceof SubmitProcessBillDataRequestTaskInputParam) {
            return (T) new SubmitProcessBillDataRequestTask((SubmitProcessBillDataRequestTaskInputParam) inputParam, listener);
        }
        // ReverseBillDataRootTaskInputParam extends ProcessBillDataRootTaskInputParam, so this
        // test must stay ahead of the next one; otherwise reverse requests would get the bill-type
        // root task.
        if (inputParam instanceof ReverseBillDataRootTaskInputParam) {
            return (T) new ProcessReverseDataRootTask((ReverseBillDataRootTaskInputParam) inputParam, listener);
        }
        if (inputParam instanceof ProcessBillDataRootTaskInputParam) {
            // The empty braces create an anonymous subclass because the root task class is
            // declared abstract.
            return (T) new AbstractProcessBillTypeDataRootTask((ProcessBillDataRootTaskInputParam) inputParam, listener) {
            };
        }
        return null;
    }
}
