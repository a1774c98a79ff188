package kd.fi.ai;

import kd.bos.dataentity.resource.ResManager;

/**
 * A date setting of a template: a source bill field, or "newdate" (today) or "lastdate" (the last
 * day of the period).
 */
public class VchExpireDate {

    private String singleField;

    public String getSingleField() {
        return singleField;
    }

    public void setSingleField(String singleField) {
        this.singleField = singleField;
    }

    public static String newDateAlias() {
        return ResManager.loadKDString("当前日期", "VchExpireDate_0", "fi-ai-mservice");
    }

    public static String lastDateAlias() {
        return ResManager.loadKDString("期间最后一天", "VchExpireDate_1", "fi-ai-mservice");
    }
}
