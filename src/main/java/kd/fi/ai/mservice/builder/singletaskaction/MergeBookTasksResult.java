/*
 * Copies one task's outputs into the shared book result. These are the new business vouchers, the
 * earlier vouchers that joined a GL voucher, the new GL vouchers, the ids of business vouchers to
 * delete, the DAP trackers, and the second bill id and custom key maps. For the maps, a key
 * already in the book result takes the task's value.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.DapTracker;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BookTasksResult;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 把任务的结果汇总到账簿结果中，供保存或预览
 */
public class MergeBookTasksResult extends AbstractSingleTaskAction {

    public MergeBookTasksResult(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("汇总任务的凭证到账簿结果", "MergeBookTasksResult_0", "fi-ai-mservice"));
        BookTasksResult bookResult = taskResult.getBookResult();
        bookResult.getNewBizVouchers().putAll(taskResult.getNewBizVouchers());
        // Only the earlier business vouchers that went into a GL voucher of this task are taken:
        // the others belong to bills that are not built again.
        for (List<BizVoucher> bizVouchers : taskResult.getHistBizVouchers().values()) {
            for (BizVoucher bizVoucher : bizVouchers) {
                // The group map is keyed by the temporary guid each earlier voucher got when it
                // was loaded.
                if (bookResult.getBizGroupToGlMap().containsKey(bizVoucher.getTmpGuid())) {
                    bookResult.getHistBizVouchers().put(bizVoucher.getId(), bizVoucher);
                }
            }
        }
        for (GLVoucher glVoucher : taskResult.getNewGLVouchers().values()) {
            // GL vouchers are keyed by group key, so a voucher with a key already in the book
            // replaces the one there.
            bookResult.getGlVouchers().put(glVoucher.getGroupKey(), glVoucher);
            // A new GL voucher maps its own guid to itself.
            bookResult.getGlGroupToGlMap().put(glVoucher.getTmpGuid(), glVoucher.getTmpGuid());
        }
        bookResult.getDelBizVoucherIds().addAll(taskResult.getDelBizVoucherIds());
        for (Map.Entry<Object, DapTracker> tracker : taskResult.getDapTrackers().entrySet()) {
            // Keys become Long through their text, so a key whose text is not a whole number
            // throws NumberFormatException.
            bookResult.getDapTrackers().put(Long.valueOf(tracker.getKey().toString()), tracker.getValue());
        }
        bookResult.getSecondBillId().putAll(taskResult.getSecondBillId());
        bookResult.getCustomKey().putAll(taskResult.getCustomKey());
    }
}
