package kd.fi.ai.dap;

import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;

public class DapWriteAndBlackOpSetUtil {

    /**
     * Gives every voucher written back to the bills the operation that reverses it.
     */
    public static void insertReOperToMap(Map<Long, Voucher> voucherMap, String reOper) {
        voucherMap.values().forEach(v -> v.setReoper(reOper));
    }
}
