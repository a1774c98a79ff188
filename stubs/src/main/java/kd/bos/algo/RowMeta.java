// Stand-in for the platform class: the field names of a data set's rows.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** The position of a field, by name in any case; -1 if absent. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fieldNames);
    }
}
