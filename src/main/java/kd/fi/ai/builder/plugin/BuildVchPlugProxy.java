package kd.fi.ai.builder.plugin;

import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;

/**
 * The plug-ins of one build task. None is registered in this module.
 */
public class BuildVchPlugProxy {

    /**
     * Hands a built voucher to the plug-ins to check; with none registered it stays valid.
     */
    public void fireValidataVoucher(ValidateVoucherEventArgs event) {
    }

    /**
     * Asks the plug-ins for filters on the bills of a template; with none registered it adds none.
     */
    public void FireBuildBillFilter(BuildBillFilterEventArgs event) {
    }
}
