/*
 * Immutable set of key field names used when reading source bills; only getOrderField derives
 * anything, building an ORDER BY list from the two leading keys.
 */
package kd.fi.v2.fah.models;

import java.io.Serializable;

/**
 * 来源单据取数的主键字段：单据主键、取数实体（分录）主键、子分录主键及其所在分录主键、排序字段
 */
public class MainEntityKey implements Serializable {

    private final String mainKey;
    private final String mainEntryKey;
    private final String subEntryKey;
    private final String entryKey;

    public MainEntityKey(String mainKey, String mainEntryKey, String subEntryKey, String entryKey) {
        this.mainKey = mainKey;
        this.mainEntryKey = mainEntryKey;
        this.subEntryKey = subEntryKey;
        this.entryKey = entryKey;
    }

    public String getMainKey() {
        return mainKey;
    }

    public String getMainEntryKey() {
        return mainEntryKey;
    }

    public String getSubEntryKey() {
        return subEntryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /**
     * When mainKey equals mainEntryKey, the key appears once, so "id" and "id" give "id", while
     * "id" and "entry.id" give "id,entry.id". mainKey must be non-null, or equals throws
     * NullPointerException.
     */
    public String getOrderField() {
        return mainKey.equals(mainEntryKey) ? mainKey : mainKey + "," + mainEntryKey;
    }
}
