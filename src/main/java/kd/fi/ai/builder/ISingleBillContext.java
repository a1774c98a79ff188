package kd.fi.ai.builder;

/**
 * The state of one source bill while its voucher is built.
 */
public interface ISingleBillContext {

    void setTaskContext(ISingleTaskContext taskContext);

    ISingleTaskContext getTaskContext();

    void setSrcBillId(Object srcBillId);

    Object getSrcBillId();
}
