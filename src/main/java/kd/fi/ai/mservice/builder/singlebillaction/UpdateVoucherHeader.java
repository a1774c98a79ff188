package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Completes the header of the bill's voucher: the totals of its entries, whether a GL voucher is
 * built from it, and whether a check found it in error.
 */
public class UpdateVoucherHeader extends AbstractSingleBillAction {

    public UpdateVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        BizVoucher voucher = billResult.getNewBizVoucher();
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (BizVoucherEntry row : voucher.getEntryRows()) {
            debit = debit.add(row.getLocalDebit());
            credit = credit.add(row.getLocalCredit());
        }
        voucher.setDebitlocamount(debit);
        voucher.setCreditlocamount(credit);
        voucher.setBuildGlVoucher(!billResult.isSkipBuildGLVch());
        voucher.setError(billResult.isExStatus());
    }
}
