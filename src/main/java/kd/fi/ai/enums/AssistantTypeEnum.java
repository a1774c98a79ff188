package kd.fi.ai.enums;

/**
 * The value types of an accounting dimension (bd_asstacttype.valuetype): base data, assistant
 * data or text.
 */
public enum AssistantTypeEnum {
    BASEDATA("1"), ASSISTANT("2"), TEXT("3");

    private final String value;

    AssistantTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Whether a dimension of the value type takes its values from base data or assistant data.
     */
    public static boolean isBasicOrAssist(String valueType) {
        return BASEDATA.value.equals(valueType) || ASSISTANT.value.equals(valueType);
    }
}
