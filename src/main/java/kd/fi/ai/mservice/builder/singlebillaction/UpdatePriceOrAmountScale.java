/*
 * Recomputes the unit price of every entry row in the newly built business voucher as the
 * original-currency amount divided by quantity, after the base action has run. Rows with zero
 * quantity keep their existing price.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.fi.ai.Currency;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 按原币金额与数量重新计算分录单价，精度取原币的单价精度
 *
 */
public class UpdatePriceOrAmountScale extends AbstractSingleBillAction {
    /**
     * @param taskContext 单据处理上下文
     * @param taskResult 任务结果集
     */
    public UpdatePriceOrAmountScale(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        List<BizVoucherEntry> AllRows = billResult.getNewBizVoucher().getEntryRows();
        for (BizVoucherEntry row : AllRows) {
            // compareTo is used instead of equals, so a scaled zero such as 0.00 is also skipped,
            // which avoids dividing by zero below.
            if (BigDecimal.ZERO.compareTo(row.getQty()) != 0){
                BigDecimal oriAmount = row.getOriDebit().add(row.getOriCredit());
                // The currency is loaded for each row, and its price precision sets the scale of
                // the division. For example, debit 100, credit 0 and quantity 3 with precision 0
                // give scale 4, so the price is 33.3333 (HALF_UP).
                Currency cu = BaseDataLoader.loadCurrency(taskContext.getBuildVchContext(), row.getOriCurrencyId());
                // 币别未设置单价精度时默认保留4位
                BigDecimal price = oriAmount.divide(row.getQty(), cu.getPriceprecision() == 0 ? 4 : cu.getPriceprecision(), RoundingMode.HALF_UP);
                row.setPrice(price);
            }
        }
    }
}
