/*
 * Immutable select field entry holding a field full name, its alias and its position in the row
 * read back. add builds entries into a field set without duplicates, and toSelect turns the set
 * into a select string.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.StringJoiner;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 查询字段：字段全名、别名（点换成下划线）、在读取数组中的位置
 */
public class FieldAliasInfo implements Serializable {

    private final String fieldNum;
    private final String alias;
    private final int readPos;

    public FieldAliasInfo(String fieldNum, String alias, int readPos) {
        this.fieldNum = fieldNum;
        this.alias = alias;
        this.readPos = readPos;
    }

    /**
     * 把字段加入查询字段集（已有则不重复加入）
     *
     * @param key      在字段集中的键，如配置的字段编码 amount
     * @param fieldNum 查询用的字段全名，如 entry.amount
     */
    public static void add(BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos, String key, String fieldNum) {
        // An existing key is kept as first added, so a second add with the same key but another
        // fieldNum changes nothing.
        if (null == fieldAliasInfos.get(key)) {
            // The alias comes from fieldNum, not key, and readPos is the set size before the put,
            // so, when each put adds one entry, fields get positions 0, 1, 2 in add order.
            fieldAliasInfos.put(key, new FieldAliasInfo(fieldNum, fieldNum.replace('.', '_'), fieldAliasInfos.size()));
        }
    }

    /**
     * 查询字段集的 select 串，如 "entry.amount entry_amount,id id"
     */
    public static String toSelect(BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos) {
        // An empty field set gives an empty string.
        StringJoiner select = new StringJoiner(",");
        for (FieldAliasInfo info : fieldAliasInfos) {
            select.add(info.fieldNum + " " + info.alias);
        }
        return select.toString();
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public String getAlias() {
        return alias;
    }

    public int getReadPos() {
        return readPos;
    }
}
