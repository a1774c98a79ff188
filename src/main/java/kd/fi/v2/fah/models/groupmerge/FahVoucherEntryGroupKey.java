/*
 * Builds an equality key for voucher entries, so that a hash map can gather the entries that merge
 * into one line. Both constructors pass an entry's ids and direction into one shared method, and
 * equals and hashCode compare only the list that method returns.
 */
package kd.fi.v2.fah.models.groupmerge;

import java.util.Arrays;
import java.util.List;

import kd.fi.v2.fah.models.voucher.FahGLVoucherEntry;
import kd.fi.v2.fah.models.voucher.XLAVoucherEntry;

/**
 * 分录的分组键：科目、核算维度、币别、计量单位、现金流量项目与方向（按借方净额合并时不分方向）相同的分录合并为一条；
 * 空规则下或分录不参与合并时每条分录自成一组
 */
public class FahVoucherEntryGroupKey {

    private final List<Object> values;

    public FahVoucherEntryGroupKey(GroupAndMergeRuleModel model, XLAVoucherEntry entry) {
        values = key(model, entry.isNeedMerge(), entry.getEntryId(), entry.getAccountId(), entry.getAssgrpId(), entry.getOriCurrencyId(),
                entry.getUnitId(), entry.getMaincfitemID(), entry.getMaincfassgrp(), entry.getSupcfitemID(), entry.getDcDirectory());
    }

    public FahVoucherEntryGroupKey(GroupAndMergeRuleModel model, FahGLVoucherEntry entry) {
        // Entries of this type always count as mergeable, so only an empty rule gives them a
        // single-entry key.
        values = key(model, true, entry.getEntryId(), entry.getAccountId(), entry.getAssgrpId(), entry.getOriCurrencyId(),
                entry.getUnitId(), entry.getMaincfitemID(), entry.getMaincfassgrp(), entry.getSupcfitemID(), entry.getDcDirectory());
    }

    private static List<Object> key(GroupAndMergeRuleModel model, boolean needMerge, Long entryId, Long accountId, Long assgrpId,
                                    Long currencyId, Long unitId, Long mainItem, Long mainAssgrp, Long supItem, int dc) {
        // The model id is unboxed here, so it must not be null. The one-element list holds only
        // the entry id, so it never equals an eight-element merge key.
        if (0L == model.getId() || !needMerge) {
            return Arrays.asList(entryId);
        }
        // Bit 6 replaces the direction with 0. A debit entry (1) and a credit entry (-1) with the
        // same account and dimensions then get equal keys and share a group. Without bit 6 the
        // keys end in 1 and -1, and the entries stay apart.
        return Arrays.asList(accountId, assgrpId, currencyId, unitId, mainItem, mainAssgrp, supItem,
                model.getGroupDimensionAndReCalField().get(6) ? 0 : dc);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FahVoucherEntryGroupKey && values.equals(((FahVoucherEntryGroupKey) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
