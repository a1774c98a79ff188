/*
 * Growable buffer of rows for one table. Rows keep their call order, and getRows hands out the
 * live list, so clear also empties what a caller holds.
 */
package kd.fi.v2.fah.storage.tables.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 一张表待保存的行
 */
public class SimpleTableColStorage {

    private final List<Object[]> rows = new ArrayList<>();

    public void addEx(Object[] row) {
        rows.add(row);
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public int size() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void clear() {
        rows.clear();
    }
}
