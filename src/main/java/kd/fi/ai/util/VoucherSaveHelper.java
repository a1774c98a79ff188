package kd.fi.ai.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves GL vouchers (gl_voucher) built by the voucher builder; their entries carry the org and
 * period and are marked as built by it (isdap).
 */
public class VoucherSaveHelper {

    public static Object[] saveGLVouchers(long orgId, Long periodId, List<DynamicObject> vouchers) {
        for (DynamicObject voucher : vouchers) {
            markEntries(orgId, periodId, voucher.getDynamicObjectCollection("entries"));
        }
        return SaveServiceHelper.save(vouchers.toArray(new DynamicObject[0]));
    }

    /**
     * Saves the entries of a voucher ahead of the voucher: the entry collection of a gl_voucher
     * object, saved with that object.
     */
    public static void saveGLVoucherEntries(long orgId, Long periodId, List<DynamicObject> entries) {
        markEntries(orgId, periodId, entries);
        SaveServiceHelper.save(new DynamicObject[]{((DynamicObjectCollection) entries).getParent()});
    }

    private static void markEntries(long orgId, Long periodId, List<DynamicObject> entries) {
        for (DynamicObject entry : entries) {
            entry.set("org", orgId);
            entry.set("period", periodId);
            entry.set("isdap", true);
        }
    }
}
