/*
 * Base of the per-bill build steps. A step is made once per task with the task's context and
 * result. Do is then called for each bill: it stores that bill's context and result in fields
 * before DoAction runs, so an instance works on one bill at a time. Subclasses override DoAction
 * and use the log and report helpers, which go to the run's logger and reporter.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * One step of building the voucher of a source bill. Do() runs the step on a bill unless the bill
 * has already been skipped.
 */
public abstract class AbstractSingleBillAction {

    protected ISingleTaskContext taskContext;
    protected SingleTaskResult taskResult;
    protected IBuildVchContext context;
    protected ISingleBillContext billContext;
    protected SingleBillResult billResult;

    public AbstractSingleBillAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        this.taskContext = taskContext;
        this.taskResult = taskResult;
        this.context = taskContext.getBuildVchContext();
    }

    public void Do(ISingleBillContext billContext, SingleBillResult billResult) {
        this.billContext = billContext;
        this.billResult = billResult;
        // A bill marked to skip business voucher building gets no action, though the fields above
        // still point to it.
        if (!billResult.isSkipBuildBizVch()) {
            DoAction();
        }
    }

    protected void DoAction() {
    }

    protected void WriteInfoLog(String msg) {
        context.getLogger().WriteInfoLog(msg);
    }

    protected void WriteWarnLog(String msg) {
        context.getLogger().WriteWarnLog(msg);
    }

    protected void WriteErrorLog(Throwable e) {
        context.getLogger().WriteErrorLog(e);
    }

    /**
     * Reports a finding on the current bill.
     */
    protected void WriteReportDetail(VoucherCheckItem checkItem, VoucherErrLevel errLevel, String msg) {
        // The book, bill info, template id and build type come from the task; the book's build
        // voucher type is passed as the text of its value. The template and book must both be set
        // on the task.
        context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), billContext.getSrcBillId(),
                billContext.getSrcBillNo(), taskContext.getTemplate().getId(), checkItem, errLevel, msg,
                taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
    }
}
