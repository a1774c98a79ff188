/*
 * Builds the compilers that the voucher build needs and stores each one in the task result. The
 * source-bill compiler is always attempted. The second-relationship compiler runs only when a
 * relationship source bill is set, and the multi-source compiler runs only when the relationship
 * collection is non-empty. Any exception among these three sets the skip flag and records a Bill
 * error. The template compiler runs afterwards on its own, so it is attempted even when source
 * compilation failed.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.ReSourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.SecondSourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;

/**
 * 编译源单数据规则与凭证模板
 *
 */
public class CompileTemplateAction extends AbstractSingleTaskAction{
    /**
     * 构造器
     * @param taskContext 任务处理上下文
     * @param taskResult 任务结果集
     */
    public CompileTemplateAction(ISingleTaskContext taskContext,SingleTaskResult taskResult) {
        super(taskContext,taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("编译凭证模板", "CompileTemplateAction_0", "fi-ai-mservice", new Object[0]));
        try {
            SourceBillCompiler sourceBillCompiler = new SourceBillCompiler(taskContext);
            // The compiler is run before it is stored, so the task result only ever holds a
            // compiler that has finished compiling without throwing.
            sourceBillCompiler.Compolier();
            taskResult.setSourceBillCompiler(sourceBillCompiler);
            // 编译第二生成关系源单模板
            if (StringUtils.isNotBlank(taskContext.getTemplate().getRelationshipSourcebill())) {
                SecondSourceBillCompiler secondSourceBillCompiler = new SecondSourceBillCompiler(taskContext);
                secondSourceBillCompiler.Compolier();
                taskResult.setSecondBillCompiler(secondSourceBillCompiler);
            }
            // 编译关系多源单据模板
            if (!taskContext.getTemplate().getRelationshipSourcebillcol().isEmpty()) {
                ReSourceBillCompiler reSourceBillCompiler = new ReSourceBillCompiler(taskContext);
                reSourceBillCompiler.Compolier();
                taskResult.setReSourcebillCompiler(reSourceBillCompiler);
            }
        } catch (Exception e) {
            // This sets the skip flag on the shared task result rather than rethrowing, so
            // DoAction still goes on to the template compile below.
            taskResult.setSkipNextAction(true);
            WriteWarnLog(ResManager.loadKDString("源单数据规则编译失败", "CompileTemplateAction_1", "fi-ai-mservice", new Object[0]));
            // The error text combines the exception's string form with its first stack frame.
            addAndSaveErrorReport(VoucherCheckItem.Bill, String.format(ResManager.loadKDString("源单数据规则编译失败原因：%1$s；%2$s。", "CompileTemplateAction_3", "fi-ai-mservice", new Object[0]),  e, e.getStackTrace()[0]));
        }
        // This block is outside the try, so exceptions from template compilation are not caught
        // here.
        if (taskContext.getTemplate() != null) {
            TplCompiler tplCompiler = new TplCompiler(taskContext, taskContext.getTemplate());
            tplCompiler.Compolier();
            // The compiler is stored even when compilation fails. Failure is reported through
            // isCompileSuccess, not through an exception.
            taskResult.setTplCompiler(tplCompiler);
            if (!tplCompiler.isCompileSuccess()) {
                taskResult.setSkipNextAction(true);
                WriteWarnLog(ResManager.loadKDString("凭证模板编译失败。", "CompileTemplateAction_2", "fi-ai-mservice", new Object[0]));
                addAndSaveErrorReport(VoucherCheckItem.Template, ResManager.loadKDString("凭证模板编译失败。", "CompileTemplateAction_2", "fi-ai-mservice", new Object[0]));
            }
        }
    }
}
