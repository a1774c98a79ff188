package kd.fi.ai.builder;

/**
 * How a template's GL vouchers are formed: one per bill group of a task, or merged across the
 * tasks of a run.
 */
public enum GLVoucherUnionType {
    Single(0), Merge(1);

    private final int value;

    GLVoucherUnionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
