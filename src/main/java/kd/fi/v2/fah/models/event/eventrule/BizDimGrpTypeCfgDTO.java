/*
 * Business dimension group type: its dimension items in add order, and per-org custom settings
 * where org 0 stands for the common setting. Iterating the type walks the items.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 业务维度组类型：维度项，及按组织（0 为通用）的自定义
 */
public class BizDimGrpTypeCfgDTO implements Iterable<BizDimGrpItemDTO>, Serializable {

    private Long id;
    /**
     * Boolean, so it can be null when never set, distinct from false.
     */
    private Boolean enable;
    private final List<BizDimGrpItemDTO> items = new ArrayList<>();
    /**
     * Org id -> custom setting; a HashMap, so each org has one setting and a later put replaces
     * it.
     */
    private final Map<Long, BizDimTypeCustomCfgDTO> custOrgLookupIdx = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public void addItem(BizDimGrpItemDTO item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<BizDimGrpItemDTO> iterator() {
        // Iterates items in the order addItem was called.
        return items.iterator();
    }

    public Map<Long, BizDimTypeCustomCfgDTO> getCustOrgLookupIdx() {
        return custOrgLookupIdx;
    }
}
