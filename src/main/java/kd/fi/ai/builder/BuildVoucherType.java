package kd.fi.ai.builder;

/**
 * What a book builds: business and GL vouchers, GL vouchers from stored business vouchers, or
 * business vouchers only.
 */
public enum BuildVoucherType {
    BizAndGLVoucher(0), OnlyGLVoucher(1), OnlyBizVoucher(2);

    private final int value;

    BuildVoucherType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
