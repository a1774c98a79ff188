package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

/**
 * An entity of the source bill whose rows build entries (the bill, an entry or a sub-entry): the
 * bills to read, the fields to select with their aliases, and the rows read by bill id.
 */
public class SelectedSourceEntity {

    private EntityType entityType;
    private final List<Object> srcBillIds = new ArrayList<>();
    private String selectString;
    private final Map<String, SourceBillFieldMode> selectedFields = new LinkedHashMap<>();
    /** The variable to its alias in the select string. */
    private final Map<String, String> fldAlias = new LinkedHashMap<>();
    /** The variable to its property in the rows read. */
    private final Map<String, DynamicProperty> fldProperties = new HashMap<>();
    private final Map<Object, List<DynamicObject>> sourceRows = new HashMap<>();
    private DynamicProperty entryPKProperty;
    /** When the entry's rows of a bill are summed: the fields to group by and to sum, by variable. */
    private final Map<String, SourceBillFieldMode> groupFields = new LinkedHashMap<>();
    private final Map<String, SourceBillFieldMode> sumFields = new LinkedHashMap<>();
    private final Map<String, SelectedCustEntity> selectedCustEntities = new HashMap<>();

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public List<Object> getSrcBillIds() {
        return srcBillIds;
    }

    public String getSelectString() {
        return selectString;
    }

    public void setSelectString(String selectString) {
        this.selectString = selectString;
    }

    public Map<String, SourceBillFieldMode> getSelectedFields() {
        return selectedFields;
    }

    public Map<String, String> getFldAlias() {
        return fldAlias;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public Map<Object, List<DynamicObject>> getSourceRows() {
        return sourceRows;
    }

    /**
     * The select path of the primary key of the entity's rows: the bill's key, or the entry's
     * ("entryentity.id").
     */
    public String getEntryPKPropName() {
        String pk = entityType.getPrimaryKey().getName();
        return entityType.getParent() == null ? pk : entityType.getName() + "." + pk;
    }

    public DynamicProperty getEntryPKProperty() {
        return entryPKProperty;
    }

    public void setEntryPKProperty(DynamicProperty entryPKProperty) {
        this.entryPKProperty = entryPKProperty;
    }

    public Map<String, SourceBillFieldMode> getGroupFields() {
        return groupFields;
    }

    public Map<String, SourceBillFieldMode> getSumFields() {
        return sumFields;
    }

    public Map<String, SelectedCustEntity> getSelectedCustEntities() {
        return selectedCustEntities;
    }
}
