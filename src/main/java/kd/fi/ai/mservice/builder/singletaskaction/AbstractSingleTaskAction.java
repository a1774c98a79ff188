/*
 * Base of the task steps: subclasses override DoAction, and callers invoke Do. Do checks the task
 * result's skip flag at each call, so a flag set by one step stops every later step's DoAction.
 * The constructor keeps the task context, its result and the build context, whose logger and
 * reporter the helpers use.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * One step of a build task. Do() runs the step unless an earlier step asked to skip the rest.
 */
public abstract class AbstractSingleTaskAction {

    protected ISingleTaskContext taskContext;
    protected SingleTaskResult taskResult;
    /**
     * Taken from the task context once, at construction.
     */
    protected IBuildVchContext context;

    public AbstractSingleTaskAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        this.taskContext = taskContext;
        this.taskResult = taskResult;
        this.context = taskContext.getBuildVchContext();
    }

    public void Do() {
        if (!taskResult.isSkipNextAction()) {
            DoAction();
        }
    }

    /**
     * Empty by default, so a step that does not override it, such as AddCustFieldsAction, does
     * nothing when run.
     */
    protected void DoAction() {
    }

    protected void WriteInfoLog(String msg) {
        context.getLogger().WriteInfoLog(msg);
    }

    protected void WriteWarnLog(String msg) {
        context.getLogger().WriteWarnLog(msg);
    }

    protected void WriteErrorLog(String msg) {
        context.getLogger().WriteErrorLog(msg);
    }

    protected void WriteErrorLog(Throwable e) {
        context.getLogger().WriteErrorLog(e);
    }

    /**
     * Reports an error of the whole task and saves the report at once.
     */
    protected void addAndSaveErrorReport(VoucherCheckItem checkItem, String msg) {
        // Passes 0L and null where a bill would go; a task without a template passes a null
        // template id instead of failing.
        context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), 0L, null,
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), checkItem, VoucherErrLevel.Error, msg,
                taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
        // Saved in the same call, with "gl" as the argument.
        context.getReporter().SaveReoprt("gl");
    }
}
