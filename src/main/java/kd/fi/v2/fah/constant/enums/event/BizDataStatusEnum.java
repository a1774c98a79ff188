/*
 * Each status carries a one-character code, "0" to "2", returned by getCode.
 */
package kd.fi.v2.fah.constant.enums.event;

/**
 * 业务维度创建状态
 */
public enum BizDataStatusEnum {
    NO_NEED("0"), SUCCESS("1"), FAIL("2");

    private final String code;

    BizDataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
