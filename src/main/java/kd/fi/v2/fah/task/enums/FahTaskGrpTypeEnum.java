/*
 * Task types a request can run, plus parsing of their textual grouping into an array of groups.
 */
package kd.fi.v2.fah.task.enums;

import java.util.Arrays;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 请求要执行的任务类型：生成事件（及XLA）、生成临时事件、推送总账
 */
public enum FahTaskGrpTypeEnum {
    EVENT, TMP_EVENT, GL;

    /**
     * 任务组以分号分开，组内的任务类型以逗号分开，如 "EVENT;GL"；空串没有任务组
     */
    public static FahTaskGrpTypeEnum[][] parseTaskTypes(String taskGrps) {
        if (StringUtils.isBlank(taskGrps)) {
            return new FahTaskGrpTypeEnum[0][];
        }
        // Each name is trimmed, so "EVENT, GL" gives one group of two. An unknown or empty name
        // makes valueOf throw IllegalArgumentException, e.g. "EVENT;;GL".
        return Arrays.stream(taskGrps.split(";")).map(grp -> Arrays.stream(grp.split(",")).map(t -> valueOf(t.trim()))
                .toArray(FahTaskGrpTypeEnum[]::new)).toArray(FahTaskGrpTypeEnum[][]::new);
    }
}
