package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * The state of one source bill while its voucher is built.
 */
public class SingleBillContext implements ISingleBillContext {

    private ISingleTaskContext taskContext;
    private Object srcBillId;

    @Override
    public void setTaskContext(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    @Override
    public ISingleTaskContext getTaskContext() {
        return taskContext;
    }

    @Override
    public void setSrcBillId(Object srcBillId) {
        this.srcBillId = srcBillId;
    }

    @Override
    public Object getSrcBillId() {
        return srcBillId;
    }
}
