/*
 * Tidies the book result's GL vouchers as its last step. Each voucher's entry group keys are
 * rebuilt with a merge helper made from the book and the template's entry merge option. Its
 * zero-amount entries are then handled by the task's parameter, and a voucher left with no entries
 * is dropped from the book result.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 账簿结果的最后整理：合并总账凭证中可合并的分录，按参数去掉金额为零的分录，去掉没有分录的凭证
 */
public class MergeBookTasksLast extends AbstractSingleTaskAction {

    public MergeBookTasksLast(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("合并总账凭证分录", "MergeBookTasksLast_0", "fi-ai-mservice"));
        UnionGLVoucherHelper unionHelper = new UnionGLVoucherHelper(taskContext.getBookInfo(), taskContext.getTemplate().getEntryMergeOption());
        // The iterator lets empty vouchers be removed from the map during the walk without a
        // ConcurrentModificationException.
        Iterator<GLVoucher> it = taskResult.getBookResult().getGlVouchers().values().iterator();
        while (it.hasNext()) {
            GLVoucher glVoucher = it.next();
            BuildVoucherUtils.rebuildEntryGroupKey(glVoucher, unionHelper);
            DapBuildVoucherCommonUtil.dealZeroAmountEntry(glVoucher, taskContext.getZeroAmountGenEntryParam());
            if (glVoucher.getEntryRows().isEmpty()) {
                it.remove();
            }
        }
    }
}
