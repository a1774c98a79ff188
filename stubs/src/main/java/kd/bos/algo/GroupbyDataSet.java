// Stand-in for the platform class: groups a data set's rows by fields and adds sums and counts.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final String[] keys;
    /** Each added column: the summed field, or null for a count. */
    private final List<String> sums = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    GroupbyDataSet(RowMeta rowMeta, List<Object[]> rows, String[] keys) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.keys = keys;
    }

    /** Adds the sum of a field, under the same name. */
    public GroupbyDataSet sum(String field) {
        sums.add(field);
        names.add(field);
        return this;
    }

    /** Adds the number of rows in the group, under the name given. */
    public GroupbyDataSet count(String alias) {
        sums.add(null);
        names.add(alias);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Object[] key = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                key[i] = row[index(keys[i])];
            }
            Object[] group = groups.computeIfAbsent(Arrays.asList(key), k -> {
                Object[] values = Arrays.copyOf(key, keys.length + sums.size());
                for (int i = 0; i < sums.size(); i++) {
                    values[keys.length + i] = sums.get(i) == null ? 0L : BigDecimal.ZERO;
                }
                return values;
            });
            for (int i = 0; i < sums.size(); i++) {
                int at = keys.length + i;
                if (sums.get(i) == null) {
                    group[at] = (Long) group[at] + 1;
                } else {
                    Object value = row[index(sums.get(i))];
                    if (value != null) {
                        group[at] = ((BigDecimal) group[at]).add(new BigDecimal(value.toString()));
                    }
                }
            }
        }
        List<String> fieldNames = new ArrayList<>(Arrays.asList(keys));
        fieldNames.addAll(names);
        return new DataSet(new RowMeta(fieldNames.toArray(new String[0])), new ArrayList<>(groups.values()));
    }

    private int index(String field) {
        int index = rowMeta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("No field " + field + " in " + rowMeta);
        }
        return index;
    }
}
