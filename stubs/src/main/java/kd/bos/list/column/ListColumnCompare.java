// Stand-in for the platform class: a compare of a list column, such as "equals", and whether it takes several values.
package kd.bos.list.column;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumnCompare extends ListColumnComboItem {

    private boolean multi;

    /** The value type and its source are the list form's concern; the stand-in has no form. */
    public ListColumnCompare(String id, LocaleString name, int valueType, String source) {
        super(id, name);
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
