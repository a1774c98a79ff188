package kd.fi.ai.mservice.builder.singletaskaction;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Creates the helper that writes the values of expand and custom fields into the vouchers built.
 * The task has no such fields (see AddExpandFieldAction and AddCustFieldsAction), so none is needed.
 */
public class CreateSetValueHelperAction extends AbstractSingleTaskAction {

    public CreateSetValueHelperAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }
}
