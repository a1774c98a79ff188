package kd.fi.ai.enums;

/**
 * The order of the entries of a template's vouchers: as the template builds them, or by account
 * number.
 */
public enum VchEntryOrderEnum {
    TEMPLATE(0), ACCOUNT(1);

    private final int value;

    VchEntryOrderEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
