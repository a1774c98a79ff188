package kd.fi.ai.mservice.builder.singlebillaction;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Completes the entries of the bill's voucher once their values are all got: the price of each
 * entry with a quantity (UpdatePriceOrAmountScale).
 */
public class UpdateVoucherEntry extends AbstractSingleBillAction {

    private final UpdatePriceOrAmountScale updatePrice;

    public UpdateVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
        updatePrice = new UpdatePriceOrAmountScale(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        updatePrice.Do(billContext, billResult);
    }
}
