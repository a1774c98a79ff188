package kd.fi.ai.enums;

/**
 * The currencies an account takes (bd_accountview.acctcurrency): none, all, or those it names.
 */
public enum GLAccountCurrencyEnum {
    NO_CURRENCY("nocurrency"), ALL_CURRENCY("allcurrency"), DES_CURRENCY("descurrency");

    private final String value;

    GLAccountCurrencyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
