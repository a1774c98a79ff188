/*
 * Makes one DAP tracker for each earlier business voucher kept in the book result. Each tracker is
 * filled from the voucher's source bill, org, period and template, and from the task's book type
 * and operators. It is then filed in the book result by source bill id.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.DapTracker;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 为由已有业务凭证生成的总账凭证准备DAP关系
 */
public class ReParationDapTrackerAction extends AbstractSingleTaskAction {

    public ReParationDapTrackerAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("准备业务凭证的DAP关系", "ReParationDapTrackerAction_0", "fi-ai-mservice"));
        // Taken once before the loop, so every tracker made here has the same create date.
        Date now = new Date();
        for (BizVoucher bizVoucher : taskResult.getBookResult().getHistBizVouchers().values()) {
            DapTracker tracker = new DapTracker();
            tracker.setBilltype(bizVoucher.getSourceBill());
            tracker.setSourcebillid(bizVoucher.getSourceBillId());
            tracker.setOrgid(bizVoucher.getOrgId());
            tracker.setPeriodid(bizVoucher.getPeriodId());
            tracker.setBooktypeid(taskContext.getBookInfo().getBookTypeId());
            tracker.setCreatedate(now);
            tracker.setVchtemplateid(bizVoucher.getTemplateId());
            tracker.setOper(taskContext.getOpr());
            tracker.setReoper(taskContext.getReOper());
            // Keyed by source bill id, so when one bill has several vouchers, the tracker of the
            // last one read is kept.
            taskResult.getBookResult().getDapTrackers().put(bizVoucher.getSourceBillId(), tracker);
        }
    }
}
