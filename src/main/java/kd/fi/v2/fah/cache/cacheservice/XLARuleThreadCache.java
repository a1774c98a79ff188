/*
 * Loads accounting rules, voucher group-and-merge rules and business-dimension group types from
 * database tables, and keeps each result in the per-thread ThreadCache under a key built from the
 * id. All queries go through the rows helper of EvtRuleThreadCache, so every column is read by its
 * position in the select list. For an accounting rule, getXLARuleModelConfigCached calls
 * loadSourceDataGroup, which walks the purpose rows and then their line rows, and calls
 * loadFieldHandles for each purpose head and each line. Each of these steps adds to the field
 * alias storage of the one source data group, so the set of bill fields to read is built up as the
 * config is built.
 */
package kd.fi.v2.fah.cache.cacheservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.xla.FahXLAHeadField;
import kd.fi.v2.fah.constant.enums.xla.FahXLALineField;
import kd.fi.v2.fah.models.MainEntityKey;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpItemDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpTypeCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimTypeCustomCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.models.groupmerge.GroupAndMergeRuleModel;
import kd.fi.v2.fah.models.xla.XLAFieldHandle;
import kd.fi.v2.fah.models.xla.XLARuleAcctPurpGroup;
import kd.fi.v2.fah.models.xla.XLARuleLineConfig;
import kd.fi.v2.fah.models.xla.XLARuleModelConfig;
import kd.fi.v2.fah.models.xla.XLARuleSourceDataGroup;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

import static kd.fi.v2.fah.cache.threadcache.EvtRuleThreadCache.rows;

/**
 * 核算规则、凭证分组合并规则与业务维度组类型，按线程缓存
 */
public class XLARuleThreadCache {

    /**
     * 事件生成规则对应的核算规则；没有时返回 null
     */
    public static XLARuleModelConfig getXLARuleModelConfigCached(Long eventRuleId) {
        // Each event rule id gets its own cache entry for the current thread.
        return ThreadCache.get("fah.xlaRuleModel." + eventRuleId, () -> {
            // The left join keeps an accounting rule even when its event rule row is missing; in
            // that case r[7] and r[8] are null. The rows are ordered by a.fid and only the first
            // is used, so when several accounting rules point at the same event rule, the lowest
            // id wins.
            List<Object[]> rules = rows("select a.fid, a.fnumber, a.fenable, a.fcompleteline, a.fbizdatefield, a.fbookeddatefield, a.fentrykey,"
                    + " e.fsourcepage, e.fbillnofield from t_fah_acct_rule a left join t_fah_evt_rule e on e.fid = a.fevtruleid where a.fevtruleid = ? order by a.fid", eventRuleId);
            if (rules.isEmpty()) {
                return null;
            }
            Object[] r = rules.get(0);
            XLARuleModelConfig config = new XLARuleModelConfig();
            config.setId((Long) r[0]);
            config.setNumber((String) r[1]);
            // Flags are stored as the text '1'; any other value, including null, gives false.
            config.setEnable("1".equals(r[2]));
            config.setCompleteLine("1".equals(r[3]));
            config.setBizDateField((String) r[4]);
            config.setBookedDateField((String) r[5]);
            // The source data group is built only when the event rule has a source page. With no
            // joined event rule, the group collection stays empty.
            if (null != r[7]) {
                config.getXlaRuleSourceDataGroup().add(loadSourceDataGroup(config.getId(), (String) r[6], (String) r[7], (String) r[8]));
            }
            return config;
        });
    }

    /**
     * 核算规则的取数：单据编号在读取位置 0，其后是单据主键、取数实体主键（未配置时为单据主键）、合并字段与取值字段
     */
    private static XLARuleSourceDataGroup loadSourceDataGroup(Long acctRuleId, String entryKey, String billType, String billNoField) {
        // The bill's primary key name comes from platform metadata for the bill type, which is the
        // event rule's source page.
        String mainKey = EntityMetadataCache.getDataEntityType(billType).getPrimaryKey().getName();
        // When no entry key is configured, the bill primary key also serves as the main entry key.
        XLARuleSourceDataGroup group = new XLARuleSourceDataGroup(new MainEntityKey(mainKey, null == entryKey ? mainKey : entryKey, null, null));
        // Fields are added in a fixed order: bill number first, then bill primary key, then entry
        // key. Fields added later (merge fields, head and line fields) come after these.
        BaseMutableArrayMapStorage<String, FieldAliasInfo> fields = group.getFieldAliasInfos();
        FieldAliasInfo.add(fields, billNoField, billNoField);
        FieldAliasInfo.add(fields, mainKey, mainKey);
        FieldAliasInfo.add(fields, group.getKey().getMainEntryKey(), group.getKey().getMainEntryKey());
        // Purposes are read in fseq order. Each row holds the entry id, purpose id, voucher type
        // id, merge rule id and merge fields, in that order.
        for (Object[] p : rows("select fentryid, fpurposeid, fvouchertypeid, fmergeruleid, fmergefields from t_fah_acct_rule_purp where fid = ? order by fseq", acctRuleId)) {
            // The voucher type handle has index -1 and carries the voucher type id as text. A null
            // merge rule id becomes 0L.
            XLARuleAcctPurpGroup purpose = new XLARuleAcctPurpGroup((Long) p[1],
                    new XLAFieldHandle(-1, null, null == p[2] ? null : p[2].toString()), null == p[3] ? 0L : (Long) p[3]);
            // fmergefields is a comma list. For example, "dept,project" adds dept and project as
            // merge fields and also registers both as fields to read. The pieces are not trimmed,
            // and an empty or null value adds nothing.
            if (null != p[4] && !p[4].toString().isEmpty()) {
                for (String field : p[4].toString().split(",")) {
                    purpose.getBillMergeField().add(field);
                    FieldAliasInfo.add(fields, field, field);
                }
            }
            // Head field handles are owned by the purpose entry id (p[0]).
            purpose.getFieldHandle().addAll(loadFieldHandles((Long) p[0], fields, true));
            // Lines belong to the purpose entry and are read in fseq order. The columns are entry
            // id, seq, event line id, debit/credit, reverse and need-merge.
            for (Object[] l : rows("select fentryid, fseq, fevtlineid, fdc, freverse, fneedmerge from t_fah_acct_rule_line where fid = ? order by fseq", p[0])) {
                XLARuleLineConfig line = new XLARuleLineConfig((Integer) l[1], (Long) l[2], (String) l[3], "1".equals(l[4]), "1".equals(l[5]));
                line.getFieldHandle().addAll(loadFieldHandles((Long) l[0], fields, false));
                purpose.getXlaRuleLineCol().add(line);
            }
            group.getXlaRuleAcctPurpCol().add(purpose);
        }
        return group;
    }

    /**
     * 头或分录的字段取值：目标列（FahXLAHeadField 或 FahXLALineField 的名称）、来源单据字段或常量
     */
    private static List<XLAFieldHandle> loadFieldHandles(Long ownerId, BaseMutableArrayMapStorage<String, FieldAliasInfo> fields, boolean head) {
        List<XLAFieldHandle> handles = new ArrayList<>();
        // There is no order by, so handles come back in the order the database returns them.
        for (Object[] f : rows("select ftarget, ffield, fvalue from t_fah_acct_rule_field where fid = ?", ownerId)) {
            // The target is upper-cased to match an enum constant name. A null target, or a name
            // with no matching constant, ends the load with an exception.
            String target = ((String) f[0]).toUpperCase();
            // Head targets use the head field index; line targets use the line field's write
            // index.
            int index = head ? FahXLAHeadField.valueOf(target).getIndex() : FahXLALineField.valueOf(target).getWriteIndex();
            // Only a source field is registered for reading; a handle that holds only a constant
            // adds no field.
            if (null != f[1]) {
                FieldAliasInfo.add(fields, (String) f[1], (String) f[1]);
            }
            handles.add(new XLAFieldHandle(index, (String) f[1], (String) f[2]));
        }
        return handles;
    }

    /**
     * 凭证分组合并规则；没有时返回 null
     */
    public static GroupAndMergeRuleModel getGroupAndMergeRuleModelCached(Long mergeRuleId) {
        return ThreadCache.get("fah.groupMergeRule." + mergeRuleId, () -> {
            // If no row exists, null is returned.
            List<Object[]> rules = rows("select fclearzero, frecalc, frebuild from t_fah_merge_rule where fid = ?", mergeRuleId);
            if (rules.isEmpty()) {
                return null;
            }
            Object[] r = rules.get(0);
            GroupAndMergeRuleModel model = new GroupAndMergeRuleModel(mergeRuleId, "1".equals(r[0]));
            // frecalc is a comma list of positions. For example, "1, 3" passes 1 and 3 to set.
            // Blank pieces are skipped, a null value sets nothing, and a non-numeric piece throws
            // NumberFormatException.
            for (String bit : null == r[1] ? new String[0] : r[1].toString().split(",")) {
                if (!bit.trim().isEmpty()) {
                    model.getGroupDimensionAndReCalField().set(Integer.parseInt(bit.trim()));
                }
            }
            if (null != r[2]) {
                // frebuild is split on commas into params without trimming.
                model.getParam().addAll(Arrays.asList(r[2].toString().split(",")));
            }
            return model;
        });
    }

    /**
     * Builds a dimension group type with its items in fseq order and a per-organization custom
     * config. Returns null when the type row is missing.
     */
    public static BizDimGrpTypeCfgDTO getBizDimGrpTypeCfgCached(Long dimGrpTypeId) {
        return ThreadCache.get("fah.bizDimGrpType." + dimGrpTypeId, () -> {
            List<Object[]> types = rows("select fenable from t_fah_dimgrp_type where fid = ?", dimGrpTypeId);
            if (types.isEmpty()) {
                return null;
            }
            BizDimGrpTypeCfgDTO config = new BizDimGrpTypeCfgDTO();
            config.setId(dimGrpTypeId);
            config.setEnable("1".equals(types.get(0)[0]));
            for (Object[] i : rows("select fentryid, fseq, fdiminnerid, fdatatype, fnumber, falias, frefentity from t_fah_dimgrp_item where fid = ? order by fseq", dimGrpTypeId)) {
                BizDimGrpItemDTO item = new BizDimGrpItemDTO();
                item.setId((Long) i[0]);
                item.setSeq((Integer) i[1]);
                item.setDimInnerId((Long) i[2]);
                // The stored data type must equal a DataValueTypeEnum constant name exactly, such
                // as "Decimal"; otherwise valueOf throws.
                item.setDimDataType(DataValueTypeEnum.valueOf((String) i[3]));
                item.setNumber((String) i[4]);
                item.setAlias((String) i[5]);
                item.setRefEntityNum((String) i[6]);
                config.addItem(item);
            }
            for (Object[] c : rows("select forgid, fenabledflags, frequiredflags from t_fah_dimgrp_custom where fid = ?", dimGrpTypeId)) {
                // Each custom row is keyed by organization id and holds the text flag values of
                // enabled and required.
                config.getCustOrgLookupIdx().put((Long) c[0], new BizDimTypeCustomCfgDTO((String) c[1], (String) c[2]));
            }
            return config;
        });
    }
}
