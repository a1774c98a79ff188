package kd.fi.ai.mservice.builder.buildresult;

/**
 * The source bill id of a business voucher, in the type of the bill's primary key.
 */
public interface SrcBillIdGetHandle {

    Object GetBillId(BizVoucher bizVoucher);
}
