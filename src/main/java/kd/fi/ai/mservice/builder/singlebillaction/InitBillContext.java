package kd.fi.ai.mservice.builder.singlebillaction;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Starts a bill: a bill whose vouchers need no new build is passed over; a bill whose business
 * voucher was kept in the middle table takes that voucher.
 */
public class InitBillContext extends AbstractSingleBillAction {

    public InitBillContext(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        Object billId = billContext.getSrcBillId();
        if (!taskResult.getSrcBillIdsNeedBuild().contains(billId)) {
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            return;
        }
        if (taskContext.isBuildBizvoucherFromMidle()) {
            BizVoucher midVoucher = taskContext.getMidBizVoucher().get(Long.valueOf(billId.toString()));
            billResult.setNewBizVoucher(midVoucher);
        }
    }
}
