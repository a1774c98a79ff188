package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.fi.ai.mservice.builder.buildresult.BizVoucher;

/**
 * The source bill id of a business voucher in the type of the bill's primary key: the text id
 * for a text key, else the long one.
 */
public class SrcBillIdGetHandle {

    private final boolean stringPk;

    public SrcBillIdGetHandle(boolean stringPk) {
        this.stringPk = stringPk;
    }

    public Object GetBillId(BizVoucher bizVoucher) {
        return stringPk ? bizVoucher.getStrSourceBillId() : bizVoucher.getSourceBillId();
    }
}
