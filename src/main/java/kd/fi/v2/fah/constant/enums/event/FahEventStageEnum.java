/*
 * Each stage carries a short code, EVT, SL or GL, returned by getStage.
 */
package kd.fi.v2.fah.constant.enums.event;

/**
 * 事件所处的生成阶段：事件、子分类账、总账
 */
public enum FahEventStageEnum {
    CREATING_EVT("EVT"), CREATING_SL("SL"), CREATING_GL("GL");

    private final String stage;

    FahEventStageEnum(String stage) {
        this.stage = stage;
    }

    public String getStage() {
        return stage;
    }
}
