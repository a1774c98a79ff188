/*
 * Builds an equality key for vouchers, so that a hash map can gather the vouchers that merge into
 * one. Both constructors pass the same header fields into one shared method, and equals and
 * hashCode compare only the list that method returns.
 */
package kd.fi.v2.fah.models.groupmerge;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.fi.v2.fah.models.voucher.FahGLVoucher;
import kd.fi.v2.fah.models.voucher.XLAVoucher;

/**
 * 凭证的分组键：同一账簿、期间、凭证字、本位币与合并键（合并规则不重算时还有业务日期、记账日期）的凭证合并为一张；
 * 空规则下每张凭证自成一组
 */
public class FahVoucherGroupKey {

    private final List<Object> values;

    public FahVoucherGroupKey(GroupAndMergeRuleModel model, XLAVoucher voucher) {
        values = key(model, voucher.getId(), voucher.getBookId(), voucher.getPeriodId(), voucher.getVchTypeId(), voucher.getLocalCurrencyId(),
                voucher.getBillMergeField(), voucher.getBizDate(), voucher.getBookedDate());
    }

    public FahVoucherGroupKey(GroupAndMergeRuleModel model, FahGLVoucher voucher) {
        values = key(model, voucher.getId(), voucher.getBookId(), voucher.getPeriodId(), voucher.getVchTypeId(), voucher.getLocalcur(),
                voucher.getMergeKey(), voucher.getBizDate(), voucher.getBookedDate());
    }

    private static List<Object> key(GroupAndMergeRuleModel model, Long id, Long bookId, Long periodId, Long vchTypeId, Long localCur,
                                    String mergeKey, Date bizDate, Date bookedDate) {
        // An empty rule keys on the voucher id alone. This one-element list can never equal a
        // seven-element merge key, and a null model id throws when it is unboxed.
        if (0L == model.getId()) {
            return Arrays.asList(id);
        }
        // A date named in the rule's params is replaced by null, so vouchers with different dates
        // can still share a key. Two vouchers that differ only in bizdate match when params hold
        // "bizdate" and differ when they don't. A null mergeKey matches another null.
        return Arrays.asList(bookId, periodId, vchTypeId, localCur, mergeKey,
                model.getParam().contains("bizdate") ? null : bizDate, model.getParam().contains("bookeddate") ? null : bookedDate);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FahVoucherGroupKey && values.equals(((FahVoucherGroupKey) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
