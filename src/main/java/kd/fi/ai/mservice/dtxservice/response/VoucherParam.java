/*
 * Carries the input of a bill type's write-back: the bill entity number, a map from bill id to
 * that bill's voucher, and the voucher operation, each set and read through its own plain setter
 * and getter.
 */
package kd.fi.ai.mservice.dtxservice.response;

import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

/**
 * What the write-back service of a bill type gets: the voucher of each bill and the operation.
 */
public class VoucherParam {

    private String billEntityNumber;
    /**
     * Keyed by bill id; each value is the voucher built for that bill.
     */
    private Map<Long, Voucher> billVoucherMap;
    private VoucherOperation voucherOperation;

    public String getBillEntityNumber() {
        return billEntityNumber;
    }

    public void setBillEntityNumber(String billEntityNumber) {
        this.billEntityNumber = billEntityNumber;
    }

    public Map<Long, Voucher> getBillVoucherMap() {
        return billVoucherMap;
    }

    public void setBillVoucherMap(Map<Long, Voucher> billVoucherMap) {
        this.billVoucherMap = billVoucherMap;
    }

    public VoucherOperation getVoucherOperation() {
        return voucherOperation;
    }

    public void setVoucherOperation(VoucherOperation voucherOperation) {
        this.voucherOperation = voucherOperation;
    }
}
