/*
 * Base link of a chain of voucher push steps. doPushData runs this step's doAction and then
 * pollingTask, and afterwards passes the same context to the next link unless this link has no
 * successor or its stop flag is set. Subclasses can set stop during either hook to cut the chain.
 * addLogDetail writes a message to the given logger and to the job's background-task detail log
 * when each is present.
 */
package kd.fi.v2.fah.voucherprocess.service;

import kd.bos.logging.Log;
import kd.fi.v2.fah.models.context.ITaskVoucherPushContext;

/**
 * AI凭证数据抽象推送服务
 */
public abstract class AbstractVoucherDataPushService {

    /**
     * Successor in the chain; null marks the last link.
     */
    AbstractVoucherDataPushService next;
    /**
     * Checked only after both hooks have run, so setting it inside doAction still lets pollingTask
     * run.
     */
    boolean stop;

    public AbstractVoucherDataPushService(AbstractVoucherDataPushService next) {
        this.next = next;
    }

    public AbstractVoucherDataPushService() {
    }

    public void doPushData(ITaskVoucherPushContext context) {
        doAction(context);
        pollingTask(context);
        if (next != null && !stop) {
            // The call is recursive, so each link adds a stack frame.
            next.doPushData(context);
        }
    }

    //具体执行逻辑
    public abstract void doAction(ITaskVoucherPushContext context);

    public abstract void pollingTask(ITaskVoucherPushContext context);

    public void setNext(AbstractVoucherDataPushService next) {
        this.next = next;
    }

    public AbstractVoucherDataPushService getNext() {
        return next;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    protected void addLogDetail(String msg, Log logger, ITaskVoucherPushContext context) {
        if (null != logger) {
            logger.info(msg);
        }
        // Without a job context the message goes only to the logger.
        if (null != context.getFahJobContext()) {
            context.getFahJobContext().getFahBgTaskLogger().addDetailEntry(msg);
        }
    }
}
