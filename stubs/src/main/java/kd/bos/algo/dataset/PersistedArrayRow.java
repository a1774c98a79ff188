// Stand-in for the platform class: a row held as an array of values.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class PersistedArrayRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        this.rowMeta = rowMeta;
        this.values = copy ? values.clone() : values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        int index = rowMeta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("No field " + field + " in " + rowMeta);
        }
        return values[index];
    }
}
