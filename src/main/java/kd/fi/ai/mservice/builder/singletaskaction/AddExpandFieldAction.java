package kd.fi.ai.mservice.builder.singletaskaction;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Adds the template's expand fields of the voucher header and entries to the task. The templates of
 * this module define none, so there is nothing to add.
 */
public class AddExpandFieldAction extends AbstractSingleTaskAction {

    public AddExpandFieldAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }
}
