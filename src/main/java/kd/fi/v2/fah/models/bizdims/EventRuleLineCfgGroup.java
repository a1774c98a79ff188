/*
 * Gathers event rule lines whose amounts sit on the same bill entity and entry, so one query reads
 * all their business dimension values. addLineCfg records, per line and dimension, which field
 * full name to read and an AutoSetValueHandle built on that name. setFieldAliasInfoByAuto then
 * turns the two pk fields plus every recorded field into the select field set, which getSqlPrefix
 * renders and getFieldFullNumAlias helps read back. All lines must be added before
 * setFieldAliasInfoByAuto runs, because the field set is built only once.
 */
package kd.fi.v2.fah.models.bizdims;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.v2.fah.models.event.eventrule.BizDimGetValueCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EventRuleLineCfg;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.models.xla.AutoSetValueHandle;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.EventRuleUtils;

/**
 * 金额字段在同一单据实体上的事件规则行，共用一次单据查询取业务维度值
 */
public class EventRuleLineCfgGroup {

    private final String entityName;
    private final String entryEntityName;
    private final String pkField;
    private final String entryPkField;
    /**
     * Insertion-ordered, so getEventRuleLineCfgIds returns lines in the order they were added;
     * adding a line with an existing id replaces it.
     */
    private final Map<Long, EventRuleLineCfg> eventRuleLineCfgMap = new LinkedHashMap<>();
    /**
     * 规则行id -> 维度id -> 取值字段全名
     */
    private final Map<Long, Map<Long, String>> fieldFullNumMap = new HashMap<>();
    /**
     * Line id -> dimension inner id -> handle created from the same field full name stored in
     * fieldFullNumMap for that pair.
     */
    private final Map<Long, Map<Long, AutoSetValueHandle>> fieldHandle = new HashMap<>();
    private final BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos = new BaseMutableArrayMapStorage<>();

    public EventRuleLineCfgGroup(String entityName, String entryEntityName) {
        this.entityName = entityName;
        this.entryEntityName = entryEntityName;
        // Both pk full names are resolved against the bill entity: once for the entity itself and
        // once for the entry, so they can be equal when no separate entry is used.
        pkField = EventRuleUtils.getPkFieldFullNum(entityName, entityName);
        entryPkField = EventRuleUtils.getPkFieldFullNum(entityName, entryEntityName);
    }

    public void addLineCfg(EventRuleLineCfg eventRuleLineCfg) {
        eventRuleLineCfgMap.put(eventRuleLineCfg.getId(), eventRuleLineCfg);
        // The handle map is created before the loop, so every added line gets a key in fieldHandle
        // even if none of its dimensions yields a field.
        Map<Long, AutoSetValueHandle> handles = fieldHandle.computeIfAbsent(eventRuleLineCfg.getId(), k -> new HashMap<>());
        for (BizDimGetValueCfgDTO bizDimGetValueCfgDTO : eventRuleLineCfg.getBizDimGrpGetValueCfgs()) {
            // A custom value setting takes precedence over the preset one; a dimension with
            // neither is skipped and gets no field or handle.
            DynamicExtractFieldValueSetData valueSetData = null != bizDimGetValueCfgDTO.getCustomCfgGrp()
                    ? bizDimGetValueCfgDTO.getCustomCfgGrp() : bizDimGetValueCfgDTO.getSysPresetCfgGrp();
            if (null == valueSetData) {
                continue;
            }
            // Only the first field in the value setting is used; an empty field list would throw
            // IndexOutOfBoundsException here.
            String fieldFullNum = EventRuleUtils.getFieldFullNumByBillType(entityName, valueSetData.getFieldValueSetList().get(0).getTextValue());
            fieldFullNumMap.computeIfAbsent(eventRuleLineCfg.getId(), k -> new HashMap<>()).put(bizDimGetValueCfgDTO.getDimInnerId(), fieldFullNum);
            handles.put(bizDimGetValueCfgDTO.getDimInnerId(), new AutoSetValueHandle(fieldFullNum));
        }
    }

    /**
     * 查询字段：单据主键、分录主键及各规则行的取值字段
     */
    public void setFieldAliasInfoByAuto() {
        // Returns at once after the first fill, so fields of lines added later never reach the
        // query.
        if (!fieldAliasInfos.isEmpty()) {
            return;
        }
        // The linked set drops duplicates while keeping first-seen order: bill pk, entry pk, then
        // dimension fields, so equal pk fields or two dimensions reading one field yield a single
        // select column.
        Set<String> fields = new LinkedHashSet<>();
        fields.add(pkField);
        fields.add(entryPkField);
        fieldFullNumMap.values().forEach(dimFields -> fields.addAll(dimFields.values()));
        for (String field : fields) {
            // The field full name is both the key and the queried field, so the alias is the name
            // with dots replaced by underscores.
            FieldAliasInfo.add(fieldAliasInfos, field, field);
        }
    }

    public BaseMutableArrayMapStorage<String, FieldAliasInfo> getFieldAliasInfos() {
        return fieldAliasInfos;
    }

    public String getSqlPrefix() {
        return FieldAliasInfo.toSelect(fieldAliasInfos);
    }

    public String getFieldFullNumAlias(Long genEvtLineRuleId, Long dimInnerId) {
        Map<Long, String> dimFields = fieldFullNumMap.get(genEvtLineRuleId);
        String fieldFullNum = null == dimFields ? null : dimFields.get(dimInnerId);
        // Gives the same alias FieldAliasInfo.add builds, for example "entry.dept" becomes
        // "entry_dept"; returns null when the line or dimension has no recorded field.
        return null == fieldFullNum ? null : fieldFullNum.replace('.', '_');
    }

    public Map<Long, Map<Long, AutoSetValueHandle>> getFieldHandle() {
        return fieldHandle;
    }

    public Collection<Long> getEventRuleLineCfgIds() {
        return eventRuleLineCfgMap.keySet();
    }

    public EventRuleLineCfg getEventRuleLineCfg(Long genEvtLineRuleId) {
        return eventRuleLineCfgMap.get(genEvtLineRuleId);
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntryEntityName() {
        return entryEntityName;
    }

    public String getPkField() {
        return pkField;
    }

    public String getEntryPkField() {
        return entryPkField;
    }

    public String getOrderBy() {
        // Objects.equals keeps this null-tolerant; "id" and "entry.id" give "id,entry.id", and
        // equal fields appear once.
        return Objects.equals(pkField, entryPkField) ? pkField : pkField + "," + entryPkField;
    }
}
