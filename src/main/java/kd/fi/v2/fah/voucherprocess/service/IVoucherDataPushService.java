/*
 * Contract for pushing generated vouchers to another finance system.
 */
package kd.fi.v2.fah.voucherprocess.service;

public interface IVoucherDataPushService {

    /**
     * 推送到其他财务系统
     */
    public void pushVoucher();
}
