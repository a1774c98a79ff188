// Stand-in for the platform class: an item of a list column's compare list.
package kd.bos.list.column;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumnComboItem {

    private final String id;
    private final LocaleString name;

    public ListColumnComboItem(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
