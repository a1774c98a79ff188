/*
 * Builds entry sorts as lambdas that sort a voucher's entry rows in place by a chain of fields and
 * then renumber seq from 1. getEntrySort gives an account sort only for the ACCOUNT order type and
 * null for any other type. getEntryNewSort gives null when the option lists no fields. Only "dc"
 * and "account" are understood; any other name adds nothing to the chain.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.fi.ai.AccountView;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.enums.VchEntryOrderEnum;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

/**
 * The entry sorts of templates; a sort keeps the order of rows it finds equal.
 */
public class EntrySortFactory {

    public static IVoucherEntrySort getEntrySort(int sortType, ISingleTaskContext taskContext) {
        return sortType == VchEntryOrderEnum.ACCOUNT.getValue() ? sort(Collections.singletonList("account"), taskContext) : null;
    }

    public static IVoucherEntrySort getEntryNewSort(VchTplEntryNewSortOption option, ISingleTaskContext taskContext) {
        return option.getFields().isEmpty() ? null : sort(option.getFields(), taskContext);
    }

    private static IVoucherEntrySort sort(List<String> fields, ISingleTaskContext taskContext) {
        Comparator<IVoucherEntry> comparator = (a, b) -> 0;
        for (String field : fields) {
            if ("dc".equals(field)) {
                // Booleans compare false before true, so debit rows come before credit rows.
                comparator = comparator.thenComparing(EntrySortFactory::isCredit);
            } else if ("account".equals(field)) {
                // Account numbers compare as text, so "1002" sorts before "201"; a row whose
                // account is not cached is sorted by its id as text.
                comparator = comparator.thenComparing(e -> accountNumber(e, taskContext));
            }
        }
        Comparator<IVoucherEntry> byFields = comparator;
        return voucher -> {
            @SuppressWarnings("unchecked")
            List<IVoucherEntry> rows = (List<IVoucherEntry>) voucher.getEntryRows();
            rows.sort(byFields);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).setSeq(i + 1);
            }
        };
    }

    /**
     * A row that is not a BizVoucherEntry must be a GLVoucherEntry, or the cast throws
     * ClassCastException.
     */
    private static boolean isCredit(IVoucherEntry row) {
        return row instanceof BizVoucherEntry ? ((BizVoucherEntry) row).getDcDirectory() == 1 : "-1".equals(((GLVoucherEntry) row).getEntrydc());
    }

    private static String accountNumber(IVoucherEntry row, ISingleTaskContext taskContext) {
        AccountView account = taskContext.getBuildVchContext().getAccounts().get(row.getAccountId());
        return account != null ? account.getNumber() : String.valueOf(row.getAccountId());
    }
}
