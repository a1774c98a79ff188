package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.Date;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;

/**
 * Gets the bill's booked date (by the template, else the end of the book's period) and business
 * date (else the booked date), and hands the booked date to the dimension handles that look values
 * up by date.
 */
public class InitBillVariable extends AbstractSingleBillAction {

    public InitBillVariable(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        TplCompiler tplCompiler = taskResult.getTplCompiler();
        Date bookedDate = tplCompiler.getVchDateGetHandle().GetVchFldValue(billContext.getHeadFldProperties(), billContext.getHeadRow(), null);
        if (bookedDate == null) {
            bookedDate = taskContext.getBookInfo().getSelectDateEnd();
        }
        Date bizDate = tplCompiler.getBizDateGetHandle().GetVchFldValue(billContext.getHeadFldProperties(), billContext.getHeadRow(), null);
        billContext.setBookedDate(bookedDate);
        billContext.setBizDate(bizDate == null ? bookedDate : bizDate);
        for (TplEntryCompiler entryCompiler : billResult.getTplGroupCompiler().getTplEntryCompilers()) {
            if (!entryCompiler.isCompileError()) {
                entryCompiler.setBookDate(bookedDate);
            }
        }
    }
}
