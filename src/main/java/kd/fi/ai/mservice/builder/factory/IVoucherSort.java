/*
 * Reorders a list of vouchers in place, as VchSortFactory does by bill number.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.List;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

public interface IVoucherSort {

    void SortVchRows(List<IVoucher<? extends IVoucherEntry>> vouchers);
}
