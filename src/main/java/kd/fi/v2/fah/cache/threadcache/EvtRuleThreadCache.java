/*
 * Loads event dispatch schemes and event generation rules from database tables, and caches each
 * per thread in ThreadCache, keyed by bill type or id. The public getters wrap the private
 * loaders. loadDispatchScheme reads zones, their condition fields and their dispatch rules, and
 * pulls in rule groups through loadRuleGrp. loadEventRule reads rule lines and groups them by the
 * primary key of the entity that holds each amount field. The rows helper runs a one-parameter
 * query on the AI route and copies each row into an Object array by column position.
 * XLARuleThreadCache uses it too, so every loader reads columns by their index in the select list.
 */
package kd.fi.v2.fah.cache.threadcache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.models.event.dispatch.ConditionField;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchScheme;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchSchemeCollection;
import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;
import kd.fi.v2.fah.models.event.dispatch.ValueZone;
import kd.fi.v2.fah.models.event.eventrule.BizDimGetValueCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EventRuleLineCfg;
import kd.fi.v2.fah.models.event.eventrule.EventRuleLineGroup;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.EventRuleUtils;

/**
 * 分流方案与事件生成规则，按线程缓存
 */
public class EvtRuleThreadCache {

    /**
     * This alias labels the zone entity's primary key in each value zone's select string, and is
     * also passed to ValueZone as the name of the entry id column.
     */
    private static final String ENTRY_ID_ALIAS = "entryid";

    /**
     * 单据类型下启用的分流方案；没有时返回 null
     */
    public static EventDispatchSchemeCollection getEvtDisSchemeCollCfgCached(String billType) {
        // Only enabled schemes of this source bill type are read, one row per scheme organization,
        // ordered by scheme id.
        return ThreadCache.get("fah.evtDisSchemeColl." + billType, () -> {
            EventDispatchSchemeCollection collection = null;
            try (DataSet dataSet = DB.queryDataSet("getEvtDisSchemeCollCfg", FAHCommonConstant.AI,
                    "select s.fid, s.fbillpkfield, s.forgfield, o.forgid from t_fah_dispatch_scheme s, t_fah_dispatch_scheme_org o"
                            + " where o.fid = s.fid and s.fsrcbilltype = ? and s.fenable = '1' order by s.fid", new Object[]{billType})) {
                for (Row row : dataSet) {
                    // The collection is created on the first row, so no rows gives null. The bill
                    // primary key field and organization field come from that first row, which is
                    // the lowest scheme id.
                    if (null == collection) {
                        collection = new EventDispatchSchemeCollection(billType, row.getString("fbillpkfield"), row.getString("forgfield"));
                    }
                    // Each row maps an organization id to the scheme id that serves it.
                    collection.getOrgToDispatchScheme().put(row.getLong("forgid"), row.getLong("fid"));
                }
            }
            return collection;
        });
    }

    public static EventDispatchScheme getEvtDisSchemeCfgCached(Long dispatchId) {
        return ThreadCache.get("fah.evtDisScheme." + dispatchId, () -> loadDispatchScheme(dispatchId));
    }

    public static EventRuleModelCfg getEventRuleModelCfgCached(Long ruleId) {
        return ThreadCache.get("fah.evtRuleModel." + ruleId, () -> loadEventRule(ruleId));
    }

    private static EventDispatchScheme loadDispatchScheme(Long dispatchId) {
        // Columns are source bill type, primary key field, bill number field, organization field
        // and default organization. The organization field (s[3]) is used only in the select
        // strings below.
        List<Object[]> schemes = rows("select fsrcbilltype, fbillpkfield, fbillnofield, forgfield, fdefaultorg from t_fah_dispatch_scheme where fid = ?", dispatchId);
        if (schemes.isEmpty()) {
            return null;
        }
        Object[] s = schemes.get(0);
        String billType = (String) s[0];
        String pkField = (String) s[1];
        EventDispatchScheme scheme = new EventDispatchScheme(dispatchId, billType, pkField, (String) s[2], (Long) s[4]);
        // One value zone is built per zone row, in entry id order.
        for (Object[] z : rows("select fentryid, fentityname from t_fah_dispatch_zone where fid = ? order by fentryid", dispatchId)) {
            String entityName = (String) z[1];
            String entryPk = EventRuleUtils.getPkFieldFullNum(billType, entityName);
            List<ConditionField> conditionFields = new ArrayList<>();
            // The select string starts with four aliased fields. For example, primary key id, bill
            // number billno, organization org and entry key entry.id give "id fid,billno,org
            // forgid,entry.id entryid".
            StringBuilder selector = new StringBuilder(String.join(",", pkField + " fid", (String) s[2], s[3] + " forgid", entryPk + " " + ENTRY_ID_ALIAS));
            for (Object[] c : rows("select ffield from t_fah_dispatch_cond where fentryid = ? order by fseq", z[0])) {
                // Condition aliases are cond0, cond1, and so on in fseq order, so each alias
                // matches its position in the condition list.
                ConditionField conditionField = new ConditionField((String) c[0], "cond" + conditionFields.size());
                conditionFields.add(conditionField);
                // Each condition adds its full field number followed by its alias.
                selector.append(',').append(EventRuleUtils.getFieldFullNumByBillType(billType, conditionField.getField()))
                        .append(' ').append(conditionField.getAlias());
            }
            ValueZone valueZone = new ValueZone(entityName, selector.toString(), pkField, ENTRY_ID_ALIAS);
            valueZone.getOrgConditionFieldList().addAll(conditionFields);
            // Rule groups are remembered only within this zone. A group used by several rules in
            // the zone is loaded once, but it is loaded again for another zone.
            Map<Long, EventGenRuleGrp> grps = new HashMap<>();
            for (Object[] r : rows("select forgid, fcondvalues, feffectdate, fexpiredate, fneedgenevt, fgrpid from t_fah_dispatch_rule where fzoneid = ?", z[0])) {
                // A rule with no group id gets a null group.
                EventGenRuleGrp grp = null == r[5] ? null : grps.computeIfAbsent((Long) r[5], id -> loadRuleGrp(id, dispatchId));
                // fcondvalues is split on commas into values in condition order. For example,
                // "A,B" gives [A, B], matched against cond0 and cond1. A null or empty value gives
                // an empty list.
                List<Object> conditionValues = null == r[1] || ((String) r[1]).isEmpty() ? Collections.emptyList() : Arrays.asList((Object[]) ((String) r[1]).split(","));
                // Rules are looked up first by organization, where a null organization is stored
                // as 0L, and then by the list of condition values.
                valueZone.getLookupRuleMap().computeIfAbsent(null == r[0] ? 0L : (Long) r[0], k -> new BaseMutableArrayMapStorage<>())
                        .put(conditionValues, new EventDispatchRuleData((Date) r[2], (Date) r[3], (String) r[4], grp));
            }
            scheme.getDefinedValueZones().add(valueZone);
        }
        return scheme;
    }

    private static EventGenRuleGrp loadRuleGrp(Long grpId, Long dispatchId) {
        EventGenRuleGrp grp = new EventGenRuleGrp(grpId, dispatchId);
        // A group's target event rules are listed in ascending rule id order.
        for (Object[] r : rows("select fruleid from t_fah_evt_rule_grp where fid = ? order by fruleid", grpId)) {
            grp.getTargetEvtGenRules().add((Long) r[0]);
        }
        return grp;
    }

    private static EventRuleModelCfg loadEventRule(Long ruleId) {
        List<Object[]> rules = rows("select fenable, feventclassid, feventtypeid, fsourcepage, fsourceentry, fbillnofield, forgfield, faccount"
                + " from t_fah_evt_rule where fid = ?", ruleId);
        if (rules.isEmpty()) {
            return null;
        }
        Object[] r = rules.get(0);
        EventRuleModelCfg rule = new EventRuleModelCfg();
        rule.setId(ruleId);
        rule.setEnable("1".equals(r[0]));
        rule.setEventClassId((Long) r[1]);
        rule.setEventTypeId((Long) r[2]);
        rule.setSourcePage((String) r[3]);
        rule.setSourceEntry((String) r[4]);
        rule.setBillNoField((String) r[5]);
        rule.setOrgField((String) r[6]);
        rule.setAccount("1".equals(r[7]));
        // The source page's metadata provides the bill primary key. That key, the bill number
        // field and the organization field are registered as rule-level fields to read.
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(rule.getSourcePage());
        String pkField = billEntityType.getPrimaryKey().getName();
        for (String field : new String[]{pkField, rule.getBillNoField(), rule.getOrgField()}) {
            FieldAliasInfo.add(rule.getFieldAliasInfos(), field, field);
        }
        // 金额字段在同一实体上的规则行为一组
        Map<String, EventRuleLineGroup> groups = new LinkedHashMap<>();
        // Lines are read in fseq order, with entry id breaking ties.
        for (Object[] l : rows("select fentryid, fenable, flinetypeid, famountfield, fcurrencyfield, fdimgrptypeid from t_fah_evtline_gen_rule"
                + " where fid = ? order by fseq, fentryid", ruleId)) {
            EventRuleLineCfg lineCfg = new EventRuleLineCfg();
            lineCfg.setId((Long) l[0]);
            lineCfg.setEnable("1".equals(l[1]));
            lineCfg.setEventLineTypeId((Long) l[2]);
            lineCfg.setAmountCfg(DynamicExtractFieldValueSetData.ofField((String) l[3]));
            lineCfg.setCurrencyCfg(DynamicExtractFieldValueSetData.ofField((String) l[4]));
            // A null dimension group type is stored as 0L.
            lineCfg.getBizDimGrpGetValueCfgs().setDimGrpTypeId(null == l[5] ? 0L : (Long) l[5]);
            for (Object[] d : rows("select fdiminnerid, ffield from t_fah_evtline_dim where fentryid = ? order by fdiminnerid", l[0])) {
                lineCfg.getBizDimGrpGetValueCfgs().add(new BizDimGetValueCfgDTO((Long) d[0], DynamicExtractFieldValueSetData.ofField((String) d[1])));
            }
            rule.getEventRuleLineCfgs().add(lineCfg);
            // 金额字段所在实体（找不到时取字段的前缀）的主键
            String amountField = EventRuleUtils.getFieldFullNumByBillType(rule.getSourcePage(), (String) l[3]);
            // The entity is everything before the last dot of the full amount field. For example,
            // "entry.amount" gives entry; a field with no dot belongs to the bill header.
            String entity = amountField.contains(".") ? amountField.substring(0, amountField.lastIndexOf('.')) : null;
            EntityType entityType = null == entity ? billEntityType : billEntityType.getAllEntities().get(entity);
            // When the entity is not found in the bill's entities, the primary key falls back to
            // the entity prefix plus ".id", for example "entry.id".
            lineCfg.setAmountPkField(null == entityType ? entity + ".id" : EventRuleUtils.getFieldFullNum(entityType, entityType.getPrimaryKey().getName()));
            // The LinkedHashMap keeps groups in the order their primary key first appears among
            // the lines.
            EventRuleLineGroup group = groups.computeIfAbsent(lineCfg.getAmountPkField(), EventRuleLineGroup::new);
            group.getEventRuleLineCfgs().add(lineCfg);
            // The amount field is registered under its configured name, with its full field
            // number.
            FieldAliasInfo.add(group.getFieldAliasInfos(), (String) l[3], amountField);
            FieldAliasInfo.add(group.getFieldAliasInfos(), lineCfg.getAmountPkField(), lineCfg.getAmountPkField());
            // The currency field is optional, and only registered when present.
            if (null != l[4]) {
                FieldAliasInfo.add(group.getFieldAliasInfos(), (String) l[4], EventRuleUtils.getFieldFullNumByBillType(rule.getSourcePage(), (String) l[4]));
            }
        }
        rule.getEventRuleLineGroups().addAll(groups.values());
        return rule;
    }

    public static List<Object[]> rows(String sql, Object param) {
        // Returns a new list, empty when no row matches. The query takes exactly one positional
        // parameter.
        List<Object[]> rows = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("EvtRuleThreadCache", FAHCommonConstant.AI, sql, new Object[]{param})) {
            // The column count comes from the result metadata, so each array has one slot per
            // selected column, in select order.
            int cnt = dataSet.getRowMeta().getFieldCount();
            for (Row row : dataSet) {
                Object[] values = new Object[cnt];
                for (int i = 0; i < cnt; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        return rows;
    }
}
