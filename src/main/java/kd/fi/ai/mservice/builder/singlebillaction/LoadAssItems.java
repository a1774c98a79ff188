/*
 * Collects, for one source bill, the IDs of the dimension values that each enabled voucher
 * template entry will need, and adds them to collections held on the task context for the dap
 * cache preload. DoAction walks the compiled template entries. DoOneVchEntry picks the source rows
 * for an entry, either from the bill itself or from related second bills, optionally expanded by
 * custom-entity rows, and calls CreateEntryRow once per row. CreateEntryRow dispatches on
 * BaseDataLoader.isV6015() to one of two variants that evaluate account-mapping factors,
 * accounting, main-table, common and business dimensions against the row. Failures write report
 * details and set skip flags on billResult and taskResult, which DoOneVchEntry checks to stop
 * early.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.DapMasterIdCacheKey;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.LocalCacheHelper;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.enums.AssistantTypeEnum;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.compiler.CashFlowItemCompiler;
import kd.fi.ai.mservice.builder.compiler.ComAssistCompiler;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetFromMapHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ComAssistHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.IGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.ICommonDataValueUtil;

/**
 * Single-bill action that fills the task context's ID collections. It reads billResult,
 * taskResult, taskContext and billContext, which it inherits from AbstractSingleBillAction, and
 * keeps no fields of its own. The BizVoucherEntry each row produces is used here only for its
 * unique key and as a success signal.
 */
public class LoadAssItems extends AbstractSingleBillAction {

    /**
     * Passes the shared task context and task result straight to the base action.
     */
    public LoadAssItems(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * Runs the base action first, then visits the template entries in the compiler's order.
     * Entries that failed to compile are skipped, and the loop stops at the first entry for which
     * DoOneVchEntry returns false.
     */
    @Override
    protected void DoAction() {
        super.DoAction();

        TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();

        for (TplEntryCompiler tplEntryCompiler : tplGroupCompiler.getTplEntryCompilers()) {
            if (tplEntryCompiler.isCompileError()) {
                continue;
            }

            //内部方法返回false表明控制器不再继续
            boolean continueGenerate = DoOneVchEntry(tplEntryCompiler);
            // A false result comes either from an entry without a selected source entity or from a
            // failed row after billResult's skip flag was set, so no later template entry is
            // processed.
            if (!continueGenerate) {
                break;
            }
        }
    }

    /**
     * Processes one template entry and returns whether DoAction should go on to the next. Disabled
     * entries, and entries whose source entity has no selected data in the task result, return
     * true and are passed over quietly. A compiler without a selected source entity returns false
     * and stops the whole loop.
     */
    private boolean DoOneVchEntry(TplEntryCompiler tplEntryCompiler) {
        if (!tplEntryCompiler.getVchTempEntry().getIsuse()) {
            return true;
        }

        if (tplEntryCompiler.getSelectedSourceEntity() == null)
            return false;
        // The key under which the task result stores selected entities is derived from both the
        // entry compiler and the voucher template, so it is computed here rather than taken from
        // getSelectedSourceEntity directly.
        String entityName = tplEntryCompiler.getSourceEntityKey(tplEntryCompiler, taskResult.getTplCompiler().getVchTemplate());
        SelectedSourceEntity selectedEntity = billResult.getTaskResult().getSelectedEntities().get(entityName);
        if (selectedEntity == null)
            return true;


        // The custom entity is looked up inside the selected source entity by the compiler's
        // custom-entity key. It stays null when the entry has none or when the selected entity
        // holds nothing under that key.
        SelectedCustEntity custEntity = null;
        if (tplEntryCompiler.getSelectedCustEntity() != null) {
            custEntity = selectedEntity.getSelectedCustEntities().get(tplEntryCompiler.getSelectedCustEntity().getEntityKey());
        }

        // Rows come from the current bill when the entry's bill name is empty, is the literal text
        // null, or equals the source entity name. Otherwise the entry refers to a related bill,
        // and rows are gathered from every second-bill ID mapped to the current bill ID.
        List<DynamicObject> sourceRows = new ArrayList<DynamicObject>(16);
        //如果分录上关联单据获取的是源单上的关联单，则需要找到上层单据的分录
        if ("null".equals(tplEntryCompiler.getBillName()) || StringUtils.isEmpty(tplEntryCompiler.getBillName()) ||
                Objects.equals(taskContext.getSrcEntityType().getName(), tplEntryCompiler.getBillName())) {
            // This replaces the pre-sized list and can assign null when the bill has no rows for
            // this entity; the emptiness check below handles that case.
            sourceRows = selectedEntity.getSourceRows().get(billContext.getSrcBillId());
        } else {
            // Missing or empty second-bill IDs produce a warning in both the report and the log.
            // sourceRows is left empty, so the entry is skipped below.
            List<Long> secondBillIds = taskResult.getSecondBillId().get(billContext.getSrcBillId());
            if (secondBillIds == null || secondBillIds.isEmpty()) {
                String warMessage = ResManager.loadKDString("关联单据已生成凭证或处于锁定状态，详细信息请查看关联单凭证生成报告。", "LoadAssItems_0", "fi-ai-mservice", new Object[0]);
                WriteReportDetail(VoucherCheckItem.Other,
                        VoucherErrLevel.Warning,
                        warMessage);
                WriteWarnLog(warMessage);
            } else {
                // IDs without rows in the selected entity are skipped, and the rows of all others
                // are appended in list order, so one template entry can draw rows from several
                // related bills.
                for (Long id : secondBillIds) {
                    if (null != selectedEntity.getSourceRows().get(id)) {
                        sourceRows.addAll(selectedEntity.getSourceRows().get(id));
                    }
                }
            }
        }

        // 增加分录非空控制,避免抛出空指针异常
        if (sourceRows == null || sourceRows.size() == 0) {
            // With no rows there is nothing to collect for this entry. It is logged at info level
            // and true is returned, so the next template entry still runs.
            String logMessage = ResManager.loadKDString("当前凭证模板分录，无相关源单数据行，略过", "LoadAssItems_4",
                    "fi-ai-mservice", new Object[0]);
            WriteInfoLog(logMessage);
            return true;
        }


        // Copied into a fresh local map, so the custom-entity properties added in the branch below
        // go into this copy and not into the map read from the selected entity.
        Map<String, DynamicProperty> fldProperties = new HashMap<String, DynamicProperty>();
        fldProperties.putAll(selectedEntity.getFldProperties());

        // Whether the selected entity is the bill header decides how a row's entry ID is read:
        // header rows use their id field, and entry rows use the entity's entry primary-key
        // property.
        String mainEntityName = taskContext.getSrcEntityType().getExtendName();
        boolean isEvent = taskContext.getTemplate().isEvent();
        String entityname = selectedEntity.getEntityType().getName();

        // Holds the unique keys of entries already produced for this template entry. A source row
        // whose ID is already present is skipped, so duplicate rows gathered from several second
        // bills yield one entry each. Example: rows with IDs 7, 9, 7 that all pass create entries
        // for 7 and 9 only.
        Set<String> uniqueKeys = new HashSet<>();
        if (custEntity == null) {
            int seq = 0;
            for (DynamicObject sourceRow : sourceRows) {
                // Event templates skip deduplication: every row is tried, and the running sequence
                // number doubles as its unique key.
                if (!isEvent) {
                    String entryId = "";
                    if (!mainEntityName.equals(entityname)) {
                        entryId = selectedEntity.getEntryPKProperty().getValueFast(sourceRow) + "";
                    } else {
                        entryId = sourceRow.getString("id");
                    }
                    if (uniqueKeys.contains(entryId)) {
                        continue;
                    }

                    // seq advances only when a row produced an entry, so sequence numbers stay
                    // contiguous. Example: for rows A, B, C where B fails the filter, A gets seq 0
                    // and C gets seq 1.
                    BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq, entryId);
                    if (entryRow != null) {
                        seq++;
                        uniqueKeys.add(entryRow.getUniqueKey());
                    } else {
                        // A null result on its own only drops this row. The template entry stops,
                        // and returns false to DoAction, only when a failure has set billResult's
                        // skip flag.
                        if (billResult.isSkipBuildBizVch()) {
                            return false;
                        }
                    }
                } else {
                    // Because seq does not advance on a failed row, the next row reuses that key.
                    // Example: if the row tried with seq 1 fails the filter, the following row is
                    // also built with key 1.
                    BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq, seq + "");
                    if (entryRow != null) {
                        seq++;
                    } else {
                        if (billResult.isSkipBuildBizVch()) {
                            return false;
                        }
                    }
                }

            }
        } else {
            // Custom-entity field properties are merged over the selected entity's ones, so value
            // handles can read fields from either the source row or the extension row.
            fldProperties.putAll(custEntity.getFldProperties());

            int seq = 0;
            for (DynamicObject sourceRow : sourceRows) {
                // The entry primary key, cast to String, keys the custom entity's rows. Source
                // rows without extension rows produce no entries, and each extension row yields
                // its own entry that shares the source row's entry ID, with no deduplication.
                String entryId = (String) selectedEntity.getEntryPKProperty().getValueFast(sourceRow);
                List<DynamicObject> extRows = custEntity.getSourceRows().get(entryId);
                if (extRows == null) {
                    continue;
                }
                for (DynamicObject extRow : extRows) {
                    BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, extRow, seq, entryId);
                    if (entryRow != null) {
                        seq++;
                    } else {
                        if (billResult.isSkipBuildBizVch()) {
                            return false;
                        }
                    }
                }
            }
        }
        // Every row was visited without a stopping failure, so DoAction continues with the next
        // template entry.
        return true;
    }

    /**
     * Chooses the collection variant. When BaseDataLoader.isV6015() is true, raw values go into
     * map-based collections and are validated by checkAssValue; otherwise values are converted to
     * long IDs and go into set-based collections. Both variants return null when the row fails the
     * entry filter or any dimension value is invalid.
     */
    private BizVoucherEntry CreateEntryRow(TplEntryCompiler tplEntryCompiler,
                                           Map<String, DynamicProperty> fldProperties,
                                           DynamicObject sourceRow, DynamicObject extRow,
                                           int seq, String entryId) {

        if (BaseDataLoader.isV6015()) {
            return CreateEntryRowV6015(tplEntryCompiler, fldProperties, sourceRow, extRow, seq, entryId);
        } else {
            return CreateEntryRowV6016(tplEntryCompiler, fldProperties, sourceRow, extRow, seq, entryId);
        }
    }

    /**
     * 非 V6015 版本时创建分录，维度值按长整型 ID 收集
     */
    private BizVoucherEntry CreateEntryRowV6016(TplEntryCompiler tplEntryCompiler,
                                                Map<String, DynamicProperty> fldProperties,
                                                DynamicObject sourceRow, DynamicObject extRow,
                                                int seq, String entryId) {

        // Report messages show the template entry's own sequence number, not the per-row seq
        // passed in.
        int vchEntrySeq = tplEntryCompiler.getVchTempEntry().getSeq();
        // The entry filter is evaluated against the merged field properties and both rows. A row
        // that fails gets a warning report and a null result, without setting any skip flag.
        if (!tplEntryCompiler.getCheckFilterHandle().GetVchFldValue(fldProperties, sourceRow, extRow)) {
            String message = String.format(ResManager.loadKDString("第[%s]行分录不符合分录筛选条件", "LoadAssItems_5",
                    "fi-ai-mservice", new Object[0]), vchEntrySeq);
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
            return null;
        }
        // The entry is built before any dimension is read. Later failures only null this local
        // reference, so the loops keep collecting the remaining values, and the method then
        // returns null.
        BizVoucherEntry voucherEntryRow = new BizVoucherEntry();
        voucherEntryRow.setUniqueKey(entryId);
        voucherEntryRow.setSeq(seq);
        voucherEntryRow.setTplEntryId(tplEntryCompiler.getVchTempEntry().getId());
        voucherEntryRow.setTplEntrySeq(vchEntrySeq);
        voucherEntryRow.setAutomatic(true);

        AcctGetHandle acctGetHandle = tplEntryCompiler.getAcctGetHandle();
        AbstractGetValueHandle<Object> acctGetValueHandle = acctGetHandle.getHandler();

        //dap cache需要的数据预加载
        Map<String, Set<Long>> assItemMaps = this.taskContext.getNewAssItemMasterIDs();
        // These collections live on the task context and are shared by every row and template
        // entry of the task, so the IDs gathered here accumulate across calls. assItemMaps and
        // accFactorItemMaps are keyed by entity name, and longNumberCache holds
        // DapMasterIdCacheKey strings.
        Map<String, Set<Long>> accFactorItemMaps = this.taskContext.getNewAccFactorMasterIDs();
        Set<String> longNumberCache = taskContext.getNewMappingTreeFactorLongNumber();
        long acctOrgId = this.taskContext.getBookInfo().getAcctOrgId();

        // Account factors are read only when the account source type is mapping and the handler is
        // an AccountGetFromMapHandle; other account source types add nothing in this step.
        String sourceType = acctGetHandle.getVchTempAccts().getSourcetype();
        if ("mapping".equalsIgnoreCase(sourceType) && acctGetValueHandle instanceof AccountGetFromMapHandle) {
            AccountGetFromMapHandle acctMapHandle = (AccountGetFromMapHandle) acctGetValueHandle;
            VchTplAccts vchTempAccts = acctMapHandle.getVchTempAccts();
            //维度映射字段
            Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_accountmaptype", vchTempAccts.getMappingid(),
                    taskContext.getBookInfo().getAcctOrgId());
            // The mapping ID is resolved through the accounting org to a concrete account-map-type
            // record before its field entries are read.
            AccountMapType accountMapType = BaseDataLoader.loadAccountmaptype(taskContext, qFilterId);
            List<AccountMapTypeFieldMapEntry> fieldmapentry = accountMapType.getFieldMapEntrys();
            Map<String, String> fieldKeyMap = new HashMap<>(16);//对应涉及到原表单取值的字段key，基础资料，核算项目，辅助资料
            Map<String, String> entityFieldMap = new HashMap<>(16);//映射字段对应的实体名，若为辅助资料 bos_assistantdata_detail
            // Builds two lookups from the map type's field entries that match a factor in the
            // template's factor maps: factor entity ID to field key, and field key to the entity
            // whose IDs will be collected. Data type 0 keeps the factor entity itself, and any
            // other data type collects into bos_assistantdata_detail. The inner break stops at the
            // first matching factor map for each field entry.
            for (AccountMapTypeFieldMapEntry fieldMap : fieldmapentry) {
                String entityid = fieldMap.getEntityid();
                for (VchTplAcctFactorMap source : vchTempAccts.getFactorMaps()) {
                    if (entityid.equals(source.getFactor())) {
                        fieldKeyMap.put(entityid, fieldMap.getFieldkey());
                        if ("0".equals(fieldMap.getDataType())) {
                            entityFieldMap.put(fieldMap.getFieldkey(), entityid);
                        } else {
                            entityFieldMap.put(fieldMap.getFieldkey(), "bos_assistantdata_detail");
                        }
                        break;
                    }
                }
            }

            // baseDataMap lists the factors whose raw value must first be translated through a
            // base-data mapping before it can be used as an ID.
            Map<String, AbstractGetValueHandle<?>> asstFactorHandles = acctMapHandle.getAsstFactorHandles();
            Map<String, Long> baseDataMap = acctMapHandle.getBaseDataMap();
            for (Map.Entry<String, AbstractGetValueHandle<?>> factorEntrySet : asstFactorHandles.entrySet()) {
                String factorKey = factorEntrySet.getKey();
                String fieldKey = fieldKeyMap.get(factorKey);
                AbstractGetValueHandle<?> handle = factorEntrySet.getValue();
                // Each factor is evaluated once per row. When baseDataMap contains the factor, the
                // raw value is replaced by the mapped base-data ID returned by BaseDataLoader.
                Object factorValue = handle.GetVchFldValue(fldProperties, sourceRow, extRow);

                // 获取科目影响因素的值 转换为对应的基础资料 ID
                // 基础资料	        |-----基础资料数据包 映射到 基础资料实体的FBASEDATAID
                // 辅助资料	        |-----辅助资料数据包 映射到 辅助资料实体的FBASEDATAID
                // 核算项目	        |-----核算项目实体的FBASEDATAID
                if (baseDataMap.containsKey(factorKey)) {
                    // 基础资料数据包 映射到 基础资料实体的FBASEDATAID
                    factorValue = BaseDataLoader.loadBaseDataMappingData(taskContext.getBuildVchContext(),
                            baseDataMap.get(factorKey), factorValue);
                }

                // A factor with no entity means the map type has no field for it, so the factor
                // cannot be resolved. An error is reported, the row is nulled and both skip flags
                // are set, which makes DoOneVchEntry stop and DoAction break.
                String entityID = entityFieldMap.get(fieldKey);
                if (entityID == null) {
                    String factorName = "";
                    // The factor key names an assistant-data group when it parses as a long, and
                    // an entity type otherwise. The name shown in the message comes from the
                    // group's name field, read through the local cache with one query on a miss,
                    // or from the entity's display name.
                    if (-1 != ObjectConverterFactory.getLong(factorKey, Long.valueOf(-1)).longValue()) {
                        CacheKey cacheKey = CacheKey.getCacheKey(CacheModule.aiBuildVchWizard, "bos_assistantdatagroupname" + factorKey);
                        factorName = LocalCacheHelper.get(cacheKey, String.class);
                        if (factorName == null) {
                            QFilter qf = new QFilter("id", "=", Long.parseLong(factorKey));
                            DynamicObject assistType = QueryServiceHelper.queryOne("bos_assistantdatagroup", "name", qf.toArray());
                            // If no group row is found, the raw key is used as the name. That
                            // fallback is cached as well, so later misses on the same key do not
                            // query again.
                            factorName = assistType != null ? (assistType).getString("name") : factorKey;
                            LocalCacheHelper.put(cacheKey, factorName);
                        }

                    } else if (factorKey != null) {
                        MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(factorKey, (key) -> EntityMetadataCache.getDataEntityType(key));
                        factorName = entityType.getDisplayName().toString();
                    }

                    WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Error,
                            String.format(ResManager.loadKDString("第%1$s行科目影响因素不存在“%2$s”，请检查凭证模板科目影响因素配置。", "LoadAssItems_7",
                                    "fi-ai-mservice", new Object[0]),
                                    vchEntrySeq, factorName));
                    voucherEntryRow = null;
                    billResult.setSkipBuildBizVch(true);
                    taskResult.setSkipNextAction(true);
                    continue;
                }

                // 判断目标实体类型是否存在长编码字段
                boolean containLongNumber = BaseDataLoader.entityHasLongNumber(taskContext, entityID);
                // All assistant-data factors share one entity, so their long-number prefetch key
                // also needs the group ID taken from the factor key.
                boolean isAsstData = "bos_assistantdata_detail".equals(entityID);

                //排除维度，空值不取，也不放后续任务上下文快照
                if (!ICommonDataValueUtil.isEmptyObject(factorValue)) {
                    // Entity metadata is memoised in the task context's cache, so each entity type
                    // is loaded once per task; here it supplies only the display name for the
                    // error message.
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(entityID,
                            (key) -> {
                                return EntityMetadataCache.getDataEntityType(key);
                            });
                    // 无效值接收为-1
                    long assId = ObjectConverterFactory.getLong(factorValue, -1L);
                    // getLong returns -1 when the value cannot be converted, so a negative ID
                    // marks a bad value. writeAssErrorReport reports it and sets the skip flags,
                    // the row is nulled, and the next factor is still evaluated.
                    if (assId < 0) {
                        writeAssErrorReport(vchEntrySeq, handle, () ->
                                String.format(ResManager.loadKDString("科目影响因素“%1$s”", "LoadAssItems_8",
                                "fi-ai-mservice", new Object[0]), entityType.getDisplayName().toString()));
                        voucherEntryRow = null;
                        continue;
                    } else if (assId == 0) {
                        // A zero ID means no value, so nothing is recorded for this factor.
                        continue;
                    } else {
                        // Ensures assItemMaps has a set for the entity, even though the factor ID
                        // itself goes only into accFactorItemMaps.
                        assItemMaps.computeIfAbsent(entityID, (key) -> new HashSet<>(8));
                        Set<Long> accFactorItemSet = accFactorItemMaps.computeIfAbsent(entityID, (key) -> new HashSet<>(8));
                        accFactorItemSet.add(assId);
                        // 预先查询长编码缓存
                        if (containLongNumber) {
                            // Only entities with a long-number field get a prefetch key. The key
                            // combines the entity, the ID and the accounting org, plus the group
                            // ID for assistant data; a non-numeric factor key gives group ID -1.
                            DapMasterIdCacheKey longNumCacheKey = new DapMasterIdCacheKey()
                                    .setEntityKey(entityID).setId(assId).setOrgId(acctOrgId);
                            if (isAsstData) {
                                longNumCacheKey.setGroupId(ObjectConverterFactory.getLong(factorKey, -1L));
                            }
                            longNumberCache.add(longNumCacheKey.toString());
                        }
                    }
                }
            }
        }


        //核算维度
        AsstGetHandle asstHandle = tplEntryCompiler.getAsstGetHandle();
        // Accounting dimensions: each item key is resolved to its dimension type, and the type's
        // value-source entity decides which collection receives the value.
        Map<String, AcctItemCompiler> acctItemCompilers = asstHandle.getAcctItemCompilers();
        for (Map.Entry<String, AcctItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
            String itemKey = itemEntrySet.getKey();
            AcctItemCompiler itemComp = itemEntrySet.getValue();

            // The supplier builds a message naming the template row and the item key. It is
            // formatted only if BaseDataLoader calls it.
            AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey, () ->
                    String.format(ResManager.loadKDString("第%1$s行ID为“%2$s”的核算维度不存在，请检查科目或核算维度是否存在修改。", "LoadAssItems_9",
                            "fi-ai-mservice", new Object[0])
                    , vchEntrySeq, itemKey));
            String baseEntityKey = asstacttype.getValuesourceID();

            DynamicProperty masteridProp = null;
            // A dimension without a value source is reported as a warning and skipped only when
            // its value type is basic or assistant data. Other value types fall through with no
            // masterid property, so their value is read but never collected.
            if (baseEntityKey == null) {
                if (AssistantTypeEnum.isBasicOrAssist(asstacttype.getValueType())) {
                    WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
                            String.format(ResManager.loadKDString("第%1$s行核算维度“%2$s”不存在或者其值来源不存在，请检查凭证模板配置的核算维度及其值来源是否已被删除。",
                                    "LoadAssItems_10", "fi-ai-mservice", new Object[0]), vchEntrySeq, asstacttype.getName()));

                    continue;
                }
            } else {
                // The entity's masterid property is cached per thread under the entity key plus a
                // fixed suffix. An entity without that property leaves masteridProp null, and its
                // values are then not collected.
                MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                        (key) -> {
                            return EntityMetadataCache.getDataEntityType(key);
                        });
                masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> {
                    return entityType.getProperty("masterid");
                });
            }


            // Empty values are ignored by the test below. A value that converts to -1 or less is
            // reported and nulls the row, while zero and any positive ID are added to the entity's
            // set.
            Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);

            //排除维度，空值不取，也不放后续任务上下文快照
            if (masteridProp != null && !ICommonDataValueUtil.isEmptyObject(acctItem)) {
                // 无效值接收为-1
                long assId = ObjectConverterFactory.getLong(acctItem, -1L);
                if (assId < 0) {
                    writeAssErrorReport(vchEntrySeq, itemComp.getGetItemHandle(), () ->
                            String.format(ResManager.loadKDString("核算维度“%1$s”", "LoadAssItems_11",
                                    "fi-ai-mservice", new Object[0]), asstacttype.getName()));
                    voucherEntryRow = null;
                    continue;
                }

                // The sets deduplicate, so the same ID seen on many rows is stored once per
                // entity.
                Set<Long> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, (key) -> new HashSet<>(8));
                itemSet.add(assId);
            }
        }

        //主体维度
        long maincfitemid = tplEntryCompiler.getCashflowGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // Main-table dimensions are read only when the row yields a nonzero cash-flow item and the
        // book does not flag cash-flow items for deletion.
        if (maincfitemid != 0 && !taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
            MainAsstGetHandle mainAsstGetHandle = tplEntryCompiler.getMainAsstGetHandle();
            // Each main-table item takes its value from the CashFlowItemCompiler's handle and
            // otherwise follows the accounting-dimension steps, including the warning for a
            // missing value source.
            Map<String, CashFlowItemCompiler> acctItemCompilersM = mainAsstGetHandle.getAcctItemCompilers();
            for (Map.Entry<String, CashFlowItemCompiler> itemEntrySet : acctItemCompilersM.entrySet()) {
                String itemKey = itemEntrySet.getKey();
                CashFlowItemCompiler itemComp = itemEntrySet.getValue();

                AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey, () ->
                        String.format(ResManager.loadKDString("第%1$s行ID为“%2$s”的主表核算维度不存在，请检查现金流量或主表核算维度是否存在修改。", "LoadAssItems_12",
                                "fi-ai-mservice", new Object[0])
                        , vchEntrySeq, itemKey));
                String baseEntityKey = asstacttype.getValuesourceID();

                DynamicProperty masteridProp = null;
                if (baseEntityKey == null) {
                    if (AssistantTypeEnum.isBasicOrAssist(asstacttype.getValueType())) {
                        WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
                                String.format(ResManager.loadKDString("第%1$s行主表核算维度“%2$s”不存在或者其值来源不存在，请检查凭证模板配置的主表核算维度及其值来源是否已被删除。",
                                        "LoadAssItems_13", "fi-ai-mservice", new Object[0]), vchEntrySeq, asstacttype.getName()));

                        continue;
                    }
                } else {
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                            (key) -> {
                                return EntityMetadataCache.getDataEntityType(key);
                            });
                    masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> {
                        return entityType.getProperty("masterid");
                    });
                }


                Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);

                //排除维度，空值不取，也不放后续任务上下文快照
                if (masteridProp != null && !ICommonDataValueUtil.isEmptyObject(acctItem)) {

                    // 无效值接收为-1
                    long assId = ObjectConverterFactory.getLong(acctItem, -1L);
                    if (assId < 0) {
                        writeAssErrorReport(vchEntrySeq, itemComp.getGetItemHandle(), () ->
                                String.format(ResManager.loadKDString("主表核算维度“%1$s”", "LoadAssItems_14",
                                        "fi-ai-mservice", new Object[0]), asstacttype.getName()));
                        voucherEntryRow = null;
                        continue;
                    }

                    Set<Long> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, (key) -> new HashSet<>(8));
                    itemSet.add(assId);
                }
            }
        }

        //公共维度
        ComAssistHandle comAssHandle = tplEntryCompiler.getComAssistHandle();
        Map<CommonAssistItem, ComAssistCompiler> comAssistCompilers = comAssHandle.getComAssistCompilers();
        for (Map.Entry<CommonAssistItem, ComAssistCompiler> entrySet : comAssistCompilers.entrySet()) {
            CommonAssistItem assistItem = entrySet.getKey();
            ComAssistCompiler compiler = entrySet.getValue();
            // Common dimensions: a blank value is skipped before any metadata is loaded.
            Object result = compiler.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);

            if (StringUtils.isNotBlank(result)) {
                // The value source names the entity, except that value source type 2 redirects to
                // the shared assistant-data entity.
                String baseEntityKey = assistItem.getValuesource().toString();
                DynamicProperty masteridProp = null;

                if (assistItem.getValuesourcetype().equals("2")) { //辅助资料
                    baseEntityKey = "bos_assistantdata_detail";
                }

                if (baseEntityKey == null) {
                    continue;
                }
                MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                        (key) -> {
                            return EntityMetadataCache.getDataEntityType(key);
                        });
                masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> {
                    return entityType.getProperty("masterid");
                });

                // A data object is reduced to its primary key so that getLong receives an ID
                // rather than the object.
                if (result instanceof DynamicObject) {
                    result = ((DynamicObject) result).getPkValue();
                }

                //排除维度，空值不取
                if (masteridProp != null && !ICommonDataValueUtil.isEmptyObject(result)) {
                    // 无效值接收为-1
                    long assId = ObjectConverterFactory.getLong(result, -1L);
                    // The error label here uses the entity's display name, whereas the accounting,
                    // main-table and business sections use the dimension name.
                    if (assId < 0) {
                        writeAssErrorReport(vchEntrySeq, compiler.getGetItemHandle(), () ->
                                String.format(ResManager.loadKDString("公共维度“%1$s”", "LoadAssItems_15",
                                        "fi-ai-mservice", new Object[0]), entityType.getDisplayName().toString()));
                        voucherEntryRow = null;
                        continue;
                    }
                    Set<Long> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, (key) -> new HashSet<>(8));
                    itemSet.add(assId);
                }
            }
        }

        //业务维度
        DapConfig dapConfig = taskContext.getDapConfig();
        // Business dimensions are gathered only when the template builds business vouchers, the
        // org enables them, and either event building is not delayed or isBuildBizvoucherFromMidle
        // is true. A missing DapConfig counts as not delayed.
        boolean delaybuildevent = dapConfig != null && dapConfig.isDelaybuildevent();
        if (taskContext.getTemplate().isBuildbizvoucher() && taskContext.isEnableBizVoucherByOrg() && (!delaybuildevent || taskContext.isBuildBizvoucherFromMidle())) {
            BizAssistGetHandle bizAssGetHandle = tplEntryCompiler.getBizAssistGetHandle();
            Map<String, AcctItemCompiler> asstItemCompilers = bizAssGetHandle.getAcctItemCompilers();
            for (Map.Entry<String, AcctItemCompiler> itemEntrySet : asstItemCompilers.entrySet()) {
                String itemKey = itemEntrySet.getKey();
                AcctItemCompiler itemComp = itemEntrySet.getValue();
                // getIsNeedGetValue checks the item's selected fields against per-field flags held
                // on the task context. Items with any field flagged as unneeded for this amount
                // entity are skipped entirely.
                Collection<IVariableMode> vars = itemComp.getSelectedFields().values();
                String amountEntity = tplEntryCompiler.getSelectedSourceEntity().getName();
                boolean isNeedGetValue = getIsNeedGetValue(vars, amountEntity);

                if (!isNeedGetValue) {
                    continue;
                }

                // Business dimension types are looked up by numeric ID, so the item key is parsed
                // as a long here.
                AsstactType asstacttype = BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
                String baseEntityKey = asstacttype.getValuesourceID();
                Long assistantTypeID = asstacttype.getAssistanttypeID();
                // With no value source, a nonzero assistant-type ID selects the assistant-data
                // entity; otherwise the key stays null. Example: value source null with assistant
                // type 42 gives bos_assistantdata_detail, while assistant type 0 or null gives
                // null.
                baseEntityKey = baseEntityKey == null ? (assistantTypeID != null && assistantTypeID != 0 ? "bos_assistantdata_detail" : null) : baseEntityKey;

                DynamicProperty masteridProp = null;
                if (baseEntityKey == null) {
                    if (AssistantTypeEnum.isBasicOrAssist(asstacttype.getValueType())) {
                        WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
                                String.format(ResManager.loadKDString("第%1$s行业务维度“%2$s”不存在或者其值来源不存在，请检查凭证模板配置的业务维度及其值来源是否已被删除。",
                                        "LoadAssItems_16", "fi-ai-mservice", new Object[0]), vchEntrySeq, asstacttype.getName()));
                        continue;
                    }
                } else {
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                            key -> {
                                return EntityMetadataCache.getDataEntityType(key);
                            });
                    masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> {
                        return entityType.getProperty("masterid");
                    });
                }

                Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                String valueType = itemComp.getValueType();
                if ("1".equals(valueType)) {
                }

                //排除维度，空值不取，也不放后续任务上下文快照
                if (masteridProp != null && !ICommonDataValueUtil.isEmptyObject(acctItem)) {
                    // 无效值接收为-1
                    long assId = ObjectConverterFactory.getLong(acctItem, -1L);
                    if (assId < 0) {
                        writeAssErrorReport(vchEntrySeq, itemComp.getGetItemHandle(), () ->
                                String.format(ResManager.loadKDString("业务维度“%1$s”", "LoadAssItems_17",
                                        "fi-ai-mservice", new Object[0]), asstacttype.getName()));
                        voucherEntryRow = null;
                        continue;
                    }

                    Set<Long> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, key -> new HashSet<>(8));
                    itemSet.add(assId);
                }
            }
        }

        // Null when any dimension check failed along the way; otherwise the entry built at the
        // start.
        return voucherEntryRow;
    }


    // V6015 版本时创建分录，维度值按原值收集
    private BizVoucherEntry CreateEntryRowV6015(TplEntryCompiler tplEntryCompiler,
                                                Map<String, DynamicProperty> fldProperties,
                                                DynamicObject sourceRow, DynamicObject extRow,
                                                int seq, String entryId) {
        // Same filter and entry setup as CreateEntryRowV6016. The two variants differ in their
        // collection types, their emptiness test, how values are validated, and the format of the
        // long-number key.
        int vchEntrySeq = tplEntryCompiler.getVchTempEntry().getSeq();
        if (!tplEntryCompiler.getCheckFilterHandle().GetVchFldValue(fldProperties, sourceRow, extRow)) {
            String message = String.format(ResManager.loadKDString("第[%s]行分录不符合分录筛选条件", "LoadAssItems_5",
                    "fi-ai-mservice", new Object[0]), vchEntrySeq);
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
            return null;
        }
        BizVoucherEntry voucherEntryRow = new BizVoucherEntry();
        voucherEntryRow.setUniqueKey(entryId);
        voucherEntryRow.setSeq(seq);
        voucherEntryRow.setTplEntryId(tplEntryCompiler.getVchTempEntry().getId());
        voucherEntryRow.setTplEntrySeq(vchEntrySeq);
        voucherEntryRow.setAutomatic(true);

        AcctGetHandle acctGetHandle = tplEntryCompiler.getAcctGetHandle();
        AbstractGetValueHandle<Object> acctGetValueHandle = acctGetHandle.getHandler();

        //dap cache需要的数据预加载
        Map<String, Map<Object, Object>> assItemMaps = this.taskContext.getAssItemMasterIDs();
        // These task-context maps are used as sets. Values go in as keys with null values, and the
        // key is the raw value object as returned by the handle, not a converted long.
        Map<String, Map<Object, Object>> accFactorItemMaps = this.taskContext.getAccFactorMasterIDs();
        Map<String, String> longNumberCache = taskContext.getMappingTreeFactorLongNumber();
        long acctOrgId = this.taskContext.getBookInfo().getAcctOrgId();

        String sourceType = acctGetHandle.getVchTempAccts().getSourcetype();
        // Factor resolution here matches the other variant up to the point where each value is
        // validated.
        if ("mapping".equalsIgnoreCase(sourceType) && acctGetValueHandle instanceof AccountGetFromMapHandle) {
            AccountGetFromMapHandle acctMapHandle = (AccountGetFromMapHandle) acctGetValueHandle;
            VchTplAccts vchTempAccts = acctMapHandle.getVchTempAccts();
            //维度映射字段
            Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_accountmaptype", vchTempAccts.getMappingid(),
                    taskContext.getBookInfo().getAcctOrgId());
            AccountMapType accountMapType = BaseDataLoader.loadAccountmaptype(taskContext, qFilterId);
            List<AccountMapTypeFieldMapEntry> fieldmapentry = accountMapType.getFieldMapEntrys();
            Map<String, String> fieldKeyMap = new HashMap<>(16);//对应涉及到原表单取值的字段key，基础资料，核算项目，辅助资料
            Map<String, String> entityFieldMap = new HashMap<>(16);//映射字段对应的实体名，若为辅助资料 bos_assistantdata_detail
            for (AccountMapTypeFieldMapEntry fieldMap : fieldmapentry) {
                String entityid = fieldMap.getEntityid();
                for (VchTplAcctFactorMap source : vchTempAccts.getFactorMaps()) {
                    if (entityid.equals(source.getFactor())) {
                        fieldKeyMap.put(entityid,fieldMap.getFieldkey());
                        if ("0".equals(fieldMap.getDataType())) {
                            entityFieldMap.put(fieldMap.getFieldkey(), entityid);
                        } else {
                            entityFieldMap.put(fieldMap.getFieldkey(), "bos_assistantdata_detail");
                        }
                        break;
                    }
                }
            }

            Map<String, AbstractGetValueHandle<?>> asstFactorHandles = acctMapHandle.getAsstFactorHandles();
            Map<String, Long> baseDataMap = acctMapHandle.getBaseDataMap();
            for (Map.Entry<String, AbstractGetValueHandle<?>> factorEntrySet : asstFactorHandles.entrySet()) {
                String factorKey = factorEntrySet.getKey();
                String fieldKey = fieldKeyMap.get(factorKey);
                AbstractGetValueHandle<?> handle = factorEntrySet.getValue();
                Object factorValue = handle.GetVchFldValue(fldProperties, sourceRow, extRow);

                // 获取科目影响因素的值 转换为对应的基础资料 ID
                // 基础资料	        |-----基础资料数据包 映射到 基础资料实体的FBASEDATAID
                // 辅助资料	        |-----辅助资料数据包 映射到 辅助资料实体的FBASEDATAID
                // 核算项目	        |-----核算项目实体的FBASEDATAID
                if (baseDataMap.containsKey(factorKey)) {
                    // 基础资料数据包 映射到 基础资料实体的FBASEDATAID
                    factorValue = BaseDataLoader.loadBaseDataMappingData(taskContext.getBuildVchContext(),
                        baseDataMap.get(factorKey), factorValue);
                }

                String entityID = entityFieldMap.get(fieldKey);
                // Unresolvable factors are reported as errors and set both skip flags, as in the
                // long-ID variant.
                if (entityID == null) {
                    String factorName = "";
                     if (-1 != ObjectConverterFactory.getLong(factorKey, Long.valueOf(-1)).longValue()) {
                         CacheKey cacheKey = CacheKey.getCacheKey(CacheModule.aiBuildVchWizard, "bos_assistantdatagroupname" + factorKey);
                         factorName = LocalCacheHelper.get(cacheKey, String.class);
                         if (factorName == null) {
                             QFilter qf = new QFilter("id", "=", Long.parseLong(factorKey));
                             DynamicObject assistType = QueryServiceHelper.queryOne("bos_assistantdatagroup", "name", qf.toArray());
                             factorName = assistType != null ? (assistType).getString("name") : factorKey;
                             LocalCacheHelper.put(cacheKey, factorName);
                         }
                     }else if (factorKey != null) {
                        MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(factorKey, (key) -> EntityMetadataCache.getDataEntityType(key));
                        factorName = entityType.getDisplayName().toString();
                    }

                    WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Error,
                            String.format(ResManager.loadKDString("第%1$s行科目影响因素不存在“%2$s”，请检查凭证模板科目影响因素配置。", "LoadAssItems_7",
                                    "fi-ai-mservice", new Object[0]),
                                    vchEntrySeq, factorName));
                    voucherEntryRow = null;
                    billResult.setSkipBuildBizVch(true);
                    taskResult.setSkipNextAction(true);
                    continue;
                }

                // 判断目标实体类型是否存在长编码字段
                boolean containLongNumber = BaseDataLoader.entityHasLongNumber(taskContext, entityID);
                boolean isAsstData = "bos_assistantdata_detail".equals(entityID);

                //排除维度，空值不取，也不放后续任务上下文快照
                if (factorValue != null && !factorValue.toString().isEmpty()) {
                    // Empty here means null or an empty string form. The entity type is fetched
                    // only for the error label.
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(entityID, (key) -> EntityMetadataCache.getDataEntityType(key));

                    // checkAssValue tests whether the text parses as a long and, on failure, logs
                    // the exception and sets the skip flags. This method writes the report and
                    // then moves on to the next factor.
                    if (!checkAssValue(factorValue.toString())) {
                        writeAssErrorReport(vchEntrySeq, handle, () ->
                                String.format(ResManager.loadKDString("科目影响因素“%1$s”", "LoadAssItems_8",
                                "fi-ai-mservice", new Object[0]), entityType.getDisplayName().toString()));
                        voucherEntryRow = null;
                        continue;
                    } else {
                        // Parsing cannot fail here, because checkAssValue accepted the same text.
                        // A zero value means no value and is not recorded.
                        if (Long.parseLong(factorValue.toString()) == 0) {
                            continue;
                        }
                        assItemMaps.computeIfAbsent(entityID, (key) -> new HashMap<>(8));
                        Map<Object, Object> accFactorItemSet = accFactorItemMaps.computeIfAbsent(entityID, (key) -> new HashMap<>(8));
                        // The raw factor value becomes the key. An empty map under entityID is
                        // also ensured in assItemMaps, as in the other variant.
                        accFactorItemSet.put(factorValue, null);

                        if (containLongNumber) {
                            StringBuilder cacheKey = new StringBuilder();
                            // The prefetch key is a plain concatenation of entity, accounting org,
                            // the factor key for assistant data, and the value. Example: entity
                            // bd_x, org 100 and value 55 give bd_x10055; for assistant data with
                            // factor key 3 the key is bos_assistantdata_detail100355.
                            cacheKey.append(entityID).append(acctOrgId);
                            if (isAsstData) {
                                cacheKey.append(factorKey);
                            }
                            cacheKey.append(factorValue);
                            longNumberCache.put(cacheKey.toString(), null);
                        }
                    }
                }
            }
        }


        //核算维度
        AsstGetHandle asstHandle = tplEntryCompiler.getAsstGetHandle();
        Map<String, AcctItemCompiler> acctItemCompilers = asstHandle.getAcctItemCompilers();
        for (Map.Entry<String, AcctItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
            String itemKey = itemEntrySet.getKey();
            AcctItemCompiler itemComp = itemEntrySet.getValue();

            AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey, () ->
                    String.format(ResManager.loadKDString("第%1$s行ID为“%2$s”的核算维度不存在，请检查科目或核算维度是否存在修改。", "LoadAssItems_9",
                            "fi-ai-mservice", new Object[0])
                    , vchEntrySeq, itemKey));
            String baseEntityKey = asstacttype.getValuesourceID();

            DynamicProperty masteridProp = null;
            if (baseEntityKey == null) {
                if (AssistantTypeEnum.isBasicOrAssist(asstacttype.getValueType())) {
                    WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
                            String.format(ResManager.loadKDString("第%1$s行核算维度“%2$s”不存在或者其值来源不存在，请检查凭证模板配置的核算维度及其值来源是否已被删除。",
                                    "LoadAssItems_10", "fi-ai-mservice", new Object[0]), vchEntrySeq, asstacttype.getName()));

                    continue;
                }
            } else {
                MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                        (key) -> {
                            return EntityMetadataCache.getDataEntityType(key);
                        });
                masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> {
                    return entityType.getProperty("masterid");
                });
            }


            Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);

            //排除维度，空值不取，也不放后续任务上下文快照
            if (masteridProp != null && acctItem != null && !acctItem.toString().isEmpty()) {

                // checkAssValue rejects only text that does not parse as a long, so a value that
                // passes is stored in its original type.
                if (!checkAssValue(acctItem.toString())) {
                    writeAssErrorReport(vchEntrySeq, itemComp.getGetItemHandle(), () ->
                            String.format(ResManager.loadKDString("核算维度“%1$s”", "LoadAssItems_11",
                                    "fi-ai-mservice", new Object[0]), asstacttype.getName()));
                    voucherEntryRow = null;
                    continue;
                }
                Map<Object, Object> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, (key) -> new HashMap<>(8));
                itemSet.put(acctItem, null);
            }
        }

        //主体维度
        long maincfitemid = tplEntryCompiler.getCashflowGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // Main-table dimensions use the same cash-flow gate as in CreateEntryRowV6016.
        if (maincfitemid != 0 && !taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
            MainAsstGetHandle mainAsstGetHandle = tplEntryCompiler.getMainAsstGetHandle();
            Map<String, CashFlowItemCompiler> acctItemCompilersM = mainAsstGetHandle.getAcctItemCompilers();
            for (Map.Entry<String, CashFlowItemCompiler> itemEntrySet : acctItemCompilersM.entrySet()) {
                String itemKey = itemEntrySet.getKey();
                CashFlowItemCompiler itemComp = itemEntrySet.getValue();

                AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey, () ->
                        String.format(ResManager.loadKDString("第%1$s行ID为“%2$s”的主表核算维度不存在，请检查现金流量或主表核算维度是否存在修改。", "LoadAssItems_12",
                                "fi-ai-mservice", new Object[0])
                        , vchEntrySeq, itemKey));
                String baseEntityKey = asstacttype.getValuesourceID();

                DynamicProperty masteridProp = null;
                if (baseEntityKey == null) {
                    if (AssistantTypeEnum.isBasicOrAssist(asstacttype.getValueType())) {
                        WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
                                String.format(ResManager.loadKDString("第%1$s行主表核算维度“%2$s”不存在或者其值来源不存在，请检查凭证模板配置的主表核算维度及其值来源是否已被删除。",
                                        "LoadAssItems_13", "fi-ai-mservice", new Object[0]), vchEntrySeq, asstacttype.getName()));

                        continue;
                    }
                } else {
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                            (key) -> {
                                return EntityMetadataCache.getDataEntityType(key);
                            });
                    masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> {
                        return entityType.getProperty("masterid");
                    });
                }


                Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);

                //排除维度，空值不取，也不放后续任务上下文快照
                if (masteridProp != null && acctItem != null && !acctItem.toString().isEmpty()) {

                    if (!checkAssValue(acctItem.toString())) {
                        writeAssErrorReport(vchEntrySeq, itemComp.getGetItemHandle(), () ->
                                String.format(ResManager.loadKDString("主表核算维度“%1$s”", "LoadAssItems_14",
                                        "fi-ai-mservice", new Object[0]), asstacttype.getName()));
                        voucherEntryRow = null;
                        continue;
                    }

                    Map<Object, Object> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, (key) -> new HashMap<>(8));
                    itemSet.put(acctItem, null);
                }
            }
        }

        //公共维度
        ComAssistHandle comAssHandle = tplEntryCompiler.getComAssistHandle();
        Map<CommonAssistItem, ComAssistCompiler> comAssistCompilers = comAssHandle.getComAssistCompilers();
        for (Map.Entry<CommonAssistItem, ComAssistCompiler> entrySet : comAssistCompilers.entrySet()) {
            CommonAssistItem assistItem = entrySet.getKey();
            ComAssistCompiler compiler = entrySet.getValue();
            Object result = compiler.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);

            if (StringUtils.isNotBlank(result)) {
                String baseEntityKey = assistItem.getValuesource().toString();
                DynamicProperty masteridProp = null;

                if (assistItem.getValuesourcetype().equals("2")) { //辅助资料
                    baseEntityKey = "bos_assistantdata_detail";
                }

                if (baseEntityKey == null) {
                    continue;
                }
                MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                        (key) -> {
                            return EntityMetadataCache.getDataEntityType(key);
                        });
                masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> {
                    return entityType.getProperty("masterid");
                });

                // Reducing a data object to its primary key keeps the map key to an ID rather than
                // the whole object.
                if (result instanceof DynamicObject) {
                    result = ((DynamicObject) result).getPkValue();
                }

                //排除维度，空值不取
                if (masteridProp != null && result != null && !result.toString().isEmpty()) {
                    if (!checkAssValue(result.toString())) {
                        writeAssErrorReport(vchEntrySeq, compiler.getGetItemHandle(), () ->
                                String.format(ResManager.loadKDString("公共维度“%1$s”", "LoadAssItems_15",
                                        "fi-ai-mservice", new Object[0]), entityType.getDisplayName().toString()));
                        voucherEntryRow = null;
                        continue;
                    }
                    Map<Object, Object> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, (key) -> new HashMap<>(8));
                    itemSet.put(result, null);
                }
            }
        }

        //业务维度
        DapConfig dapConfig = taskContext.getDapConfig();
        boolean delaybuildevent = dapConfig != null && dapConfig.isDelaybuildevent();
        // Same business-dimension gate and per-item need check as in the other variant.
        if (taskContext.getTemplate().isBuildbizvoucher() && taskContext.isEnableBizVoucherByOrg() && (!delaybuildevent || taskContext.isBuildBizvoucherFromMidle())) {
            BizAssistGetHandle bizAssGetHandle = tplEntryCompiler.getBizAssistGetHandle();
            Map<String, AcctItemCompiler> asstItemCompilers = bizAssGetHandle.getAcctItemCompilers();
            for (Map.Entry<String, AcctItemCompiler> itemEntrySet : asstItemCompilers.entrySet()) {
                String itemKey = itemEntrySet.getKey();
                AcctItemCompiler itemComp = itemEntrySet.getValue();
                Collection<IVariableMode> vars = itemComp.getSelectedFields().values();
                String amountEntity = tplEntryCompiler.getSelectedSourceEntity().getName();
                boolean isNeedGetValue = getIsNeedGetValue(vars, amountEntity);

                if (!isNeedGetValue) {
                    continue;
                }

                AsstactType asstacttype = BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
                String baseEntityKey = asstacttype.getValuesourceID();
                Long assistantTypeID = asstacttype.getAssistanttypeID();
                baseEntityKey = baseEntityKey == null ? (assistantTypeID != null && assistantTypeID != 0 ? "bos_assistantdata_detail" : null) : baseEntityKey;

                DynamicProperty masteridProp = null;
                if (baseEntityKey == null) {
                    if (AssistantTypeEnum.isBasicOrAssist(asstacttype.getValueType())) {
                        WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
                                String.format(ResManager.loadKDString("第%1$s行业务维度“%2$s”不存在或者其值来源不存在，请检查凭证模板配置的业务维度及其值来源是否已被删除。",
                                        "LoadAssItems_16", "fi-ai-mservice", new Object[0]), vchEntrySeq, asstacttype.getName()));
                        continue;
                    }
                } else {
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                            key -> {
                                return EntityMetadataCache.getDataEntityType(key);
                            });
                    masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> {
                        return entityType.getProperty("masterid");
                    });
                }

                Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                String valueType = itemComp.getValueType();
                if ("1".equals(valueType)) {
                }

                //排除维度，空值不取，也不放后续任务上下文快照
                if (masteridProp != null && acctItem != null && !acctItem.toString().isEmpty()) {
                    if (!checkAssValue(acctItem.toString())) {
                        writeAssErrorReport(vchEntrySeq, itemComp.getGetItemHandle(), () ->
                                String.format(ResManager.loadKDString("业务维度“%1$s”", "LoadAssItems_17",
                                        "fi-ai-mservice", new Object[0]), asstacttype.getName()));
                        voucherEntryRow = null;
                        continue;
                    }

                    Map<Object, Object> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, key -> new HashMap<>(8));
                    itemSet.put(acctItem, null);
                }
            }
        }

        // Null if any dimension failed; otherwise the built entry.
        return voucherEntryRow;
    }

    /**
     * Returns false as soon as one selected source-bill field is flagged as unneeded. Fields of
     * other modes are ignored, and with no source-bill fields the result stays true. Each flag is
     * looked up by amount entity, the field entity's extend name and the full property name,
     * joined with hyphens; for example, entity a, extend name b and property c.d give a-b-c.d.
     */
    private boolean getIsNeedGetValue(Collection<IVariableMode> vars, String amountEntity) {
        boolean result = true;
        Map<String, Boolean> isNeedGetValueByBizasst = taskContext.getIsNeedGetValueByBizasst();
        for (IVariableMode var : vars) {
            if (var instanceof SourceBillFieldMode) {
                String key = amountEntity + "-" + ((EntityType) ((SourceBillFieldMode) var).getSourceField().getParent()).getExtendName() + "-" + ((SourceBillFieldMode) var).getFullPropName();
                result = isNeedGetValueByBizasst.get(key);
                if (!result) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * 验证维度值是否是有效的长整型值
     */
    private boolean checkAssValue(String assVal) {
        // Accepts any text that Long.parseLong accepts, negatives included. For anything else,
        // such as 12a or 1.5, it logs the exception and sets both skip flags before returning
        // false, so callers only have to write the report.
        try {
            Long.parseLong(assVal);
            return true;
        } catch (NumberFormatException e) {
            WriteErrorLog(e);
            billResult.setSkipBuildBizVch(true);
            taskResult.setSkipNextAction(true);
            return false;
        }
    }

    /**
     * 写入维度取值类型转换失败的报告
     */
    private void writeAssErrorReport(int seq, IGetValueHandle handle, Supplier<String> assMsg) {
        // Picks the most specific text for the message: the formula for formula handles, the
        // property name for source-field handles, and the handle's description otherwise.
        String expression;
        if (handle instanceof FormulaGetHandle) {
            expression = ((FormulaGetHandle) handle).getFormula();
        } else if (handle instanceof SourceFieldGetHandle) {
            expression = ((SourceFieldGetHandle) handle).getPropName();
        } else {
            expression = handle.getDescription();
        }
        // Both skip flags are set here, so every call makes the current row return null,
        // DoOneVchEntry stop and DoAction break. The dimension label comes from the supplier,
        // which is evaluated when the report is written.
        billResult.setSkipBuildBizVch(true);
        taskResult.setSkipNextAction(true);
        WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Error,
                String.format(
                        ResManager.loadKDString("第%1$s行分录%2$s取值表达式“%3$s”发生类型转换错误。", "LoadAssItems_6",
                                "fi-ai-mservice", new Object[0]),
                        seq, assMsg.get(), expression));
    }

}
