package kd.fi.ai.enums;

/**
 * The org parameter on voucher entries whose amounts are zero: never generate them, always
 * generate them, or generate them when the quantity is not zero.
 */
public enum ZeroAmountSysParamEnum {
    ALWAYS_NOT_GENERATE("0"), ALWAYS_GENERATE("1"), ZERO_AMOUNT_NON_ZERO_QUANTITY("2");

    private final String value;

    ZeroAmountSysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown or missing value gives ALWAYS_NOT_GENERATE.
     */
    public static ZeroAmountSysParamEnum parseByValue(Object value) {
        for (ZeroAmountSysParamEnum e : values()) {
            if (e.value.equals(String.valueOf(value))) {
                return e;
            }
        }
        return ALWAYS_NOT_GENERATE;
    }
}
