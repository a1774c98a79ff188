/*
 * Reorders one voucher's entry rows in place, as EntrySortFactory's sorts do.
 */
package kd.fi.ai.mservice.builder.factory;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;

public interface IVoucherEntrySort {

    void SortVchEntryRows(IVoucher<?> voucher);
}
