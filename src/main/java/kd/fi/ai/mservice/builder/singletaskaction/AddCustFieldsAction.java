package kd.fi.ai.mservice.builder.singletaskaction;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Adds the custom entities and fields that the task's plug-ins declare to the task. No plug-in is
 * registered in this module, so there is nothing to add.
 */
public class AddCustFieldsAction extends AbstractSingleTaskAction {

    public AddCustFieldsAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }
}
