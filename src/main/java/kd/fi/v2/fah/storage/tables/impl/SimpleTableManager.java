/*
 * Keeps one row buffer per table description, created on first request, and passes each buffer
 * with its key to the saver given at construction. The LinkedHashMap keeps first-request order,
 * and saveTables flushes in that order.
 */
package kd.fi.v2.fah.storage.tables.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 按表结构（按其 equals）缓存待保存的行，保存交给构造时给定的函数
 */
public class SimpleTableManager<M> {

    private final BiConsumer<M, SimpleTableColStorage> saver;
    private final Map<M, SimpleTableColStorage> tables = new LinkedHashMap<>();

    public SimpleTableManager(BiConsumer<M, SimpleTableColStorage> saver) {
        this.saver = saver;
    }

    public SimpleTableColStorage getSimpleTableStorage(M meta) {
        return tables.computeIfAbsent(meta, k -> new SimpleTableColStorage());
    }

    /**
     * Hands one buffer to the saver without clearing it, unlike saveTables.
     */
    public void saveTable(M meta, SimpleTableColStorage storage) {
        saver.accept(meta, storage);
    }

    public void saveTables() {
        for (Map.Entry<M, SimpleTableColStorage> table : tables.entrySet()) {
            saver.accept(table.getKey(), table.getValue());
            // Buffers stay in the map after clearing, so getSimpleTableStorage keeps returning the
            // same instance.
            table.getValue().clear();
        }
    }
}
