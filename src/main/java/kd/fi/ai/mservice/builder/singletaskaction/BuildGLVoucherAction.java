/*
 * Sends every business voucher in the task result's history lists through MergeToGLVoucher.Merge,
 * so these vouchers share the GL voucher map and grouping with newly built ones.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.singlebillaction.MergeToGLVoucher;

/**
 * 由加载的业务凭证生成总账凭证，与新生成的业务凭证同样归并
 */
public class BuildGLVoucherAction extends AbstractSingleTaskAction {

    public BuildGLVoucherAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("由业务凭证生成总账凭证", "BuildGLVoucherAction_0", "fi-ai-mservice"));
        // One merger serves all lists. Merge itself reads no skip flag, so every loaded voucher is
        // merged.
        MergeToGLVoucher merger = new MergeToGLVoucher(taskContext, taskResult);
        for (List<BizVoucher> bizVouchers : taskResult.getHistBizVouchers().values()) {
            bizVouchers.forEach(merger::Merge);
        }
    }
}
