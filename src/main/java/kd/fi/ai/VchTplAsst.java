package kd.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The accounting dimensions of a template entry.
 */
public class VchTplAsst {

    private List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<>();
    /**
     * The factors of the dimension mappings the items use.
     */
    private List<VchTplAsstDimFactorSource> asstFactors = new ArrayList<>();
    /**
     * The value mapping type (fah_valmap_typenew) of each item class that takes its value from one.
     */
    private Map<String, Long> flexMappingItem = new HashMap<>();

    public List<AbstractVchTplItemMap> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
        this.itemClassMaps = itemClassMaps;
    }

    public List<VchTplAsstDimFactorSource> getAsstFactors() {
        return asstFactors;
    }

    public void setAsstFactors(List<VchTplAsstDimFactorSource> asstFactors) {
        this.asstFactors = asstFactors;
    }

    public Map<String, Long> getFlexMappingItem() {
        return flexMappingItem;
    }

    public void setFlexMappingItem(Map<String, Long> flexMappingItem) {
        this.flexMappingItem = flexMappingItem;
    }
}
