/*
 * Head statuses carry the text codes "1", "3" and "4", returned by getCode; no constant uses "2".
 */
package kd.fi.v2.fah.constant.enums.event;

/**
 * 事件头状态：创建中、失败、暂存（本阶段已完成）
 */
public enum FahEventHeadStatusEnum {
    CREATING("1"), FAIL("3"), TEMPORARY_STORAGE("4");

    private final String code;

    FahEventHeadStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
