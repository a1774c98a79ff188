/*
 * Holds the item class mappings of an entry's business dimensions in a list that starts empty; the
 * setter stores the caller's list itself.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * The business dimensions of a template entry.
 */
public class VchTplBizAssists {

    private List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<>();

    public List<AbstractVchTplItemMap> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
        this.itemClassMaps = itemClassMaps;
    }
}
