// Stand-in for the platform class: the compare list of a list column.
package kd.bos.list.column;

import java.util.List;

public class ListColumnCompares {

    private final List<ListColumnComboItem> columnComboItems;

    public ListColumnCompares(List<ListColumnComboItem> columnComboItems) {
        this.columnComboItems = columnComboItems;
    }

    public List<ListColumnComboItem> getColumnComboItems() {
        return columnComboItems;
    }
}
