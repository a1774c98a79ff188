package kd.fi.ai;

/**
 * Value types of a business dimension type; "3" is text.
 */
public enum DataType {
    BASEDATA("1"), ASSISTANT("2"), NUMERICAL("4"), DATE("5");

    private final String value;

    DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
