package kd.fi.ai.util;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;

/**
 * The dimensions of an entry's main cash flow item, taken from the entry's accounting dimensions.
 */
public class CashFlowMainAsstUtil {

    private final BizVoucherEntry row;

    public CashFlowMainAsstUtil(BizVoucherEntry row, Long cashFlowItemId, ISingleTaskContext taskContext) {
        this.row = row;
    }

    public void getMainAsstFromAcctAsst() {
        row.setMaincfassgrp(row.getAssgrpId());
    }
}
