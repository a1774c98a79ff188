/*
 * Each state carries a one-character code, "0" or "1", returned by getCode.
 */
package kd.fi.v2.fah.constant.enums.event;

/**
 * XLA数据的冲销状态：正常、已冲销
 */
public enum EventReverseStatusEnum {
    DEFAULT("0"), REVERSED("1");

    private final String code;

    EventReverseStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
