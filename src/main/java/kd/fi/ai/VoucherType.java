package kd.fi.ai;

/**
 * A voucher type (bd_vouchertype), as cached by the build context. No member of it is read yet.
 */
public class VoucherType {
}
