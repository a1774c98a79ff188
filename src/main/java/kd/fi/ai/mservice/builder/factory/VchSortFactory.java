package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;

/**
 * How the vouchers of a task are ordered before they are numbered: by source bill number, for
 * every union type.
 */
public class VchSortFactory {

    public static IVoucherSort getVchSort(int unionType) {
        return vouchers -> vouchers.sort(Comparator.comparing(v -> String.valueOf(v.getSourceBillNo())));
    }
}
