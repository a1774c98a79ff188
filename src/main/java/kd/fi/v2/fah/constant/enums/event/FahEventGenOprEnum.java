/*
 * byCode finds an operation by its exact, case-sensitive constant name. It returns null for null
 * or unmatched text, so "create_event" gives null.
 */
package kd.fi.v2.fah.constant.enums.event;

/**
 * 事件生成操作，编码即名称
 */
public enum FahEventGenOprEnum {
    CREATE_EVENT, CREATE_EVENT_DELIVER_GL, DELIVER_GL, CREATE_TMP_EVENT, REVERSE_GL_XLA_EVENT;

    public static FahEventGenOprEnum byCode(String code) {
        for (FahEventGenOprEnum value : values()) {
            if (value.name().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
