/*
 * Builds the merge and push services for turning XLA vouchers into general-ledger vouchers.
 * getVoucherMergeService chooses between a first-pass merge, which receives every argument, and a
 * second merge, which needs only the tracker and report context. getVoucherPushService returns a
 * GL push service for GL push contexts and null otherwise.
 */
package kd.fi.v2.fah.voucherprocess.service;

import java.util.List;

import kd.fi.v2.fah.models.context.FahVoucherTrackerContext;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.models.context.ITaskVoucherPushContext;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;
import kd.fi.v2.fah.voucherprocess.service.impl.GLVoucherDataPushServiceImpl;
import kd.fi.v2.fah.voucherprocess.service.impl.VoucherDataMergeServiceImpl;
import kd.fi.v2.fah.voucherprocess.service.impl.VoucherDataSecondMergeServiceImpl;

/**
 * AI凭证与总账凭证格式转化 & 推送总账
 */
public class VoucherDataProcessFactory {

    /**
     * 合并 XLAVoucher 生成 FahGLVoucher
     *
     * @param secondMerge   是否二次合并
     * @param tracker       跟踪器
     * @param isBigEntry    大分录
     * @param mergeId       合并id
     * @param xlaIds        凭证id
     * @param reportContext 报告上下文
     * @return IVoucherDataMergeService
     */
    public static IVoucherDataMergeService getVoucherMergeService(
            Boolean secondMerge,
            FahVoucherTrackerContext tracker,
            Boolean isBigEntry,
            Long mergeId,
            List<Long> xlaIds,
            BuildVoucherReportInfoContext reportContext,
            boolean isReverse
    ) {
        // secondMerge is unboxed here, so a null value throws NullPointerException. The
        // isBigEntry, mergeId, xlaIds and isReverse arguments are used only on the first-pass
        // branch.
        if (!secondMerge) {
            return new VoucherDataMergeServiceImpl(isBigEntry, mergeId, tracker, xlaIds, reportContext, isReverse);
        } else {
            return new VoucherDataSecondMergeServiceImpl(tracker, reportContext);
        }
    }

    /**
     * 推送FahGLVoucher到总账
     *
     * @param context 推送上下文
     * @return IVoucherDataPushService
     */
    public static IVoucherDataPushService getVoucherPushService(ITaskVoucherPushContext context) {
        // Any context that is not a GLTaskVoucherPushContext, including null, yields null, so
        // callers have to check the result.
        if (context instanceof GLTaskVoucherPushContext) {
            return new GLVoucherDataPushServiceImpl((GLTaskVoucherPushContext) context);
        }
        return null;
    }

}
