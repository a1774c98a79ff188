// Stand-in for the platform class: rows read into memory; read once, as a cursor or as an Iterable.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.PersistedArrayRow;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new PersistedArrayRow(rowMeta, rows.get(cursor++), false);
    }

    /**
     * Keeps the rows' remaining values of the items given: a field, a field and its alias
     * ({@code "f1 alias"}), or a number constant and its alias ({@code "0l alias"}).
     */
    public DataSet select(String... items) {
        String[] names = new String[items.length];
        Object[] constants = new Object[items.length];
        int[] sources = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+");
            names[i] = parts[parts.length - 1];
            sources[i] = rowMeta.getFieldIndex(parts[0]);
            if (sources[i] < 0) {
                if (!parts[0].matches("-?\\d+[lL]?")) {
                    throw new IllegalArgumentException("No field " + parts[0] + " in " + rowMeta);
                }
                constants[i] = Long.valueOf(parts[0].replaceAll("[lL]$", ""));
            }
        }
        List<Object[]> selected = new ArrayList<>();
        while (hasNext()) {
            Object[] row = rows.get(cursor++);
            Object[] values = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                values[i] = sources[i] < 0 ? constants[i] : row[sources[i]];
            }
            selected.add(values);
        }
        return new DataSet(new RowMeta(names), selected);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        List<Object[]> remaining = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return new GroupbyDataSet(rowMeta, remaining, fields);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
