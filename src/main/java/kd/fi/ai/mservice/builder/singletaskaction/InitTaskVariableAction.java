package kd.fi.ai.mservice.builder.singletaskaction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.VarcharProp;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.getvaluehandle.SrcBillIdGetHandle;

/**
 * Sets up the task's variables: how a business voucher gives its source bill id in the type of
 * the bill's key. A task without a template has nothing to build, and the next steps are skipped.
 */
public class InitTaskVariableAction extends AbstractSingleTaskAction {

    public InitTaskVariableAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        if (taskContext.getTemplate() == null) {
            WriteWarnLog(ResManager.loadKDString("任务没有凭证模板，不生成凭证。", "InitTaskVariableAction_0", "fi-ai-mservice"));
            taskResult.setSkipNextAction(true);
            return;
        }
        taskResult.setSrcBillIdGetHandle(new SrcBillIdGetHandle(taskContext.getSrcEntityType().getPrimaryKey() instanceof VarcharProp));
    }
}
