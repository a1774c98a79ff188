package kd.fi.ai.builder.plugin.events;

import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;

/**
 * A business voucher handed to the plug-ins to check; it stays valid unless one of them finds an
 * error.
 */
public class ValidateVoucherEventArgs {

    private final BizVoucher voucher;
    private boolean valid = true;
    private VoucherErrLevel errorLevel = VoucherErrLevel.Error;
    private String errorMsg;

    public ValidateVoucherEventArgs(BizVoucher voucher) {
        this.voucher = voucher;
    }

    public BizVoucher getVoucher() {
        return voucher;
    }

    public boolean isValid() {
        return valid;
    }

    public VoucherErrLevel getErrorLevel() {
        return errorLevel;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
