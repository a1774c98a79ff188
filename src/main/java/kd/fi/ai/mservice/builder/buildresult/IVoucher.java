package kd.fi.ai.mservice.builder.buildresult;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * A built voucher, business or GL, with its entry rows.
 */
public interface IVoucher<E extends IVoucherEntry> {

    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    boolean getIssubmit();

    long getOrgId();

    Long getPeriodId();

    Long getBookId();

    String getSourceBill();

    Long getSourceBillId();

    String getSourceBillNo();

    List<E> getEntryRows();

    /**
     * The voucher as a new object of its entity, with its entries, ready to be saved.
     */
    DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext);
}
