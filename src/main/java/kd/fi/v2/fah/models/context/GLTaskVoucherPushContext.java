/*
 * Holds the state of one run that pushes vouchers from the voucher interface table to the general
 * ledger in batches. It keeps the full id list and a separate working copy for the next batches,
 * the vouchers read in the current batch, saved and not-to-push voucher ids, and the shared
 * OperationResult. Flags for overall task status and transaction rollback are set by callers; a
 * tracker and report context can be attached.
 */
package kd.fi.v2.fah.models.context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.job.IFahJobContext;
import kd.fi.v2.fah.models.voucher.FahGLVoucher;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;

/**
 * 把凭证接口表中的凭证推送总账的上下文：按批读取、已保存的凭证、不需推送的凭证、提交结果
 */
public class GLTaskVoucherPushContext implements ITaskVoucherPushContext {

    private final List<Long> interFaceTableIds;
    private final List<Long> nextBatchIds;
    private final EventReverseStatusEnum reverseStatus;
    private final int maxSize;
    private final IFahJobContext fahJobContext;
    private final List<FahGLVoucher> currBatchSrcVoucher = new ArrayList<>();
    /**
     * Linked set, so a voucher saved twice is recorded once and ids keep their save order.
     */
    private final Set<Long> hasSaveVoucherIds = new LinkedHashSet<>();
    private List<Long> notPushVoucher = new ArrayList<>();
    private FahVoucherTrackerContext tracker;
    private BuildVoucherReportInfoContext reportContext;
    private int preSaveMaxSize;
    /**
     * Starts true; stays true until a caller sets it false.
     */
    private boolean allTaskStatus = true;
    private boolean transactionNeedRollback;
    /**
     * Starts as an empty result, so getOpation is non-null until setOpation replaces it.
     */
    private OperationResult opation = new OperationResult();

    public GLTaskVoucherPushContext(List<Long> voucherIds, EventReverseStatusEnum reverseStatus, int maxSize, IFahJobContext fahJobContext) {
        this.interFaceTableIds = voucherIds;
        // A new ArrayList copied from the ids, so changes to nextBatchIds do not reach
        // interFaceTableIds, nor the reverse.
        this.nextBatchIds = new ArrayList<>(voucherIds);
        this.reverseStatus = reverseStatus;
        this.maxSize = maxSize;
        this.fahJobContext = fahJobContext;
    }

    /**
     * 读完一批后调用；为 true 时丢弃本批读出的凭证
     */
    public void refreshBufferBatchData(boolean clearCurrBatch) {
        // With false the list is left as is, so vouchers read so far stay in it.
        if (clearCurrBatch) {
            currBatchSrcVoucher.clear();
        }
    }

    @Override
    public IFahJobContext getFahJobContext() {
        return fahJobContext;
    }

    @Override
    public List<FahGLVoucher> getCurrBatchSrcVoucher() {
        return currBatchSrcVoucher;
    }

    @Override
    public List<Long> getNextBatchIds() {
        return nextBatchIds;
    }

    @Override
    public List<Long> getInterFaceTableIds() {
        return interFaceTableIds;
    }

    @Override
    public OperationResult getOpation() {
        return opation;
    }

    public void setOpation(OperationResult opation) {
        // Replaces the result object, so any reference to the old one taken earlier no longer sees
        // new messages.
        this.opation = opation;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setPreSaveMaxSize(int preSaveMaxSize) {
        this.preSaveMaxSize = preSaveMaxSize;
    }

    public Set<Long> getHasSaveVoucherIds() {
        return hasSaveVoucherIds;
    }

    public List<Long> getNotPushVoucher() {
        return notPushVoucher;
    }

    public void setNotPushVoucher(List<Long> notPushVoucher) {
        // Swaps in the caller's list; later changes to that list show here.
        this.notPushVoucher = notPushVoucher;
    }

    public FahVoucherTrackerContext getTracker() {
        return tracker;
    }

    public void setTracker(FahVoucherTrackerContext tracker) {
        this.tracker = tracker;
    }

    public BuildVoucherReportInfoContext getReportContext() {
        return reportContext;
    }

    public void setReportContext(BuildVoucherReportInfoContext reportContext) {
        this.reportContext = reportContext;
    }

    public boolean isAllTaskStatus() {
        return allTaskStatus;
    }

    public void setAllTaskStatus(boolean allTaskStatus) {
        this.allTaskStatus = allTaskStatus;
    }

    public boolean isTransactionNeedRollback() {
        return transactionNeedRollback;
    }

    public void setTransactionNeedRollback(boolean transactionNeedRollback) {
        this.transactionNeedRollback = transactionNeedRollback;
    }
}
