/*
 * Supplies one shared rule model, built with id 0 and merging off, for callers that need a rule
 * meaning no merge.
 */
package kd.fi.v2.fah.util;

import kd.fi.v2.fah.models.groupmerge.GroupAndMergeRuleModel;

public class FahGroupMergeModelUtil {

    /**
     * Built once; every caller gets this same object.
     */
    private static final GroupAndMergeRuleModel NULL_MODEL = new GroupAndMergeRuleModel(0L, false);

    /**
     * 不合并的空规则
     */
    public static GroupAndMergeRuleModel getNullGroupAndMergeRuleModel() {
        return NULL_MODEL;
    }
}
