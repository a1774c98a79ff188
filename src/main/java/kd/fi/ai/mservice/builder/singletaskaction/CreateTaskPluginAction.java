/*
 * Runs the base step, then gives the task context a new BuildVchPlugProxy as its plug-in proxy, so
 * each run of this step for a task creates its own proxy.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Creates the plug-ins of the task.
 */
public class CreateTaskPluginAction extends AbstractSingleTaskAction {

    public CreateTaskPluginAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        taskContext.setPlugProxy(new BuildVchPlugProxy());
    }
}
