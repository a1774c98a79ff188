/*
 * Checks the bill's voucher header in two steps, and the first failure ends the step, so a bill
 * that fails the template filter gets no date check. Each failure goes through fail, which writes
 * an error detail and a warn log and sets both skip flags. The date check reads the booked date
 * from the bill result's voucher, so the voucher must already be there when this step runs.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Checks the header of the bill's voucher: the bill meets the template's condition, and the booked
 * date lies in the book's period. A bill that fails is reported and gets no voucher.
 */
public class CheckVoucherHeader extends AbstractSingleBillAction {

    public CheckVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        if (!taskResult.getTplCompiler().getCheckVchTemplateFilterHandle().GetVchFldValue(billContext.getHeadFldProperties(), billContext.getHeadRow(), null)) {
            fail(VoucherCheckItem.Template, ResManager.loadKDString("单据不符合凭证模板的适用条件。", "CheckVoucherHeader_0", "fi-ai-mservice"));
            return;
        }
        AcctBookInfo book = taskContext.getBookInfo();
        Date bookedDate = billResult.getNewBizVoucher().getBookedDate();
        // Both bounds are inclusive, because before and after are strict. A booked date equal to
        // the period's start or end passes; one a day past the end fails.
        if (bookedDate.before(book.getSelectDateStart()) || bookedDate.after(book.getSelectDateEnd())) {
            fail(VoucherCheckItem.Bill, String.format(ResManager.loadKDString("记账日期%1$tF不在账簿期间%2$tF至%3$tF内。", "CheckVoucherHeader_1", "fi-ai-mservice"),
                    bookedDate, book.getSelectDateStart(), book.getSelectDateEnd()));
        }
    }

    private void fail(VoucherCheckItem checkItem, String message) {
        WriteReportDetail(checkItem, VoucherErrLevel.Error, message);
        WriteWarnLog(message);
        // MergeToGLVoucher's DoAction passes over a bill whose GL flag is set, so this bill's
        // voucher is not merged.
        billResult.setSkipBuildBizVch(true);
        billResult.setSkipBuildGLVch(true);
    }
}
