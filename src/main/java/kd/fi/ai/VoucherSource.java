package kd.fi.ai;

/**
 * A voucher source, as cached by the build context. No member of it is read yet.
 */
public class VoucherSource {
}
