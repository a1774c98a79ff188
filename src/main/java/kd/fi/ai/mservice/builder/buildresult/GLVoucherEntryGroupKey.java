package kd.fi.ai.mservice.builder.buildresult;

import java.util.Arrays;

/**
 * What entry rows of a GL voucher must share to be merged into one row; the parts are chosen by
 * the template's merge option.
 */
public class GLVoucherEntryGroupKey {

    private final Object[] parts;

    public GLVoucherEntryGroupKey(Object... parts) {
        this.parts = parts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GLVoucherEntryGroupKey && Arrays.equals(parts, ((GLVoucherEntryGroupKey) o).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }
}
