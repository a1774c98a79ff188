package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;

/**
 * A custom entity a plug-in joins to a selected source entity: its rows by the entry id of the
 * source row they extend, and the properties of its fields by variable.
 */
public class SelectedCustEntity {

    private final PlugCustEntity custEntity;
    private final Map<String, DynamicProperty> fldProperties = new HashMap<>();
    private final Map<String, List<DynamicObject>> sourceRows = new HashMap<>();

    public SelectedCustEntity(PlugCustEntity custEntity) {
        this.custEntity = custEntity;
    }

    public PlugCustEntity getCustEntity() {
        return custEntity;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public Map<String, List<DynamicObject>> getSourceRows() {
        return sourceRows;
    }
}
