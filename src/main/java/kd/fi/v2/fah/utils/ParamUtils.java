package kd.fi.v2.fah.utils;

import kd.fi.ai.util.GLUtil;

/**
 * Org parameters of the general ledger that voucher generation reads.
 */
public class ParamUtils {

    /**
     * The general ledger's setting for entries whose amounts are zero (t_bas_appparam, key
     * zeroamountgenentry), or null when the org has none.
     */
    public static String getZeroAmountParam(Long orgId) {
        return GLUtil.getAppParam("gl", orgId, "zeroamountgenentry");
    }
}
