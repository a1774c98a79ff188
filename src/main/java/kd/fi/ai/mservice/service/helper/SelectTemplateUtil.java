/*
 * Picks the voucher templates that apply to a set of source bills or events. Candidate templates
 * are loaded from DapCache using three filters: the source entity, the enabled flag, and the
 * account-book organizations reachable from the bills' business organizations. Each template's
 * applicability expression is then compiled into a ConditionGetHandle. The fields that all
 * expressions need go into one select string, and the source rows are read in id batches and
 * 2000-row pages. Every page is handled in two passes: matchFunction runs for each distinct
 * expression, the gathered functions are executed in bulk, and then each condition is evaluated
 * while a thread-cache flag is set. getBillValidTemplates drops templates that no row satisfies,
 * while matchTemplate records, per template, which bill ids satisfy it.
 */
package kd.fi.ai.mservice.service.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.event.PkEntryPkPair;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.function.Function;
import kd.fi.ai.function.IBatchFunctionHandler;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.FieldReplaceUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.dao.biz.ExtDataModelHelper;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Holds only static helpers; apart from the logger, all state lives in the task context and maps
 * that one public call creates and passes through the private methods.
 */
public class SelectTemplateUtil {

    public static final String USE_TEMP = "useTemp";
    public static final String SELECT_IDS = "selectId";
    /**
     * Key of the system parameter that caps how many ids getNewTemplateToList will still check
     * template conditions for.
     */
    public static final String SELECT_VALID_TEMPLATE = "select_valid_template";
    private static Log logger = LogFactory.getLog(SelectTemplateUtil.class);

    /**
     * Passing null filters makes getTemplates build its own entity, enable and organization
     * filters before the conditions are checked.
     */
    public static List<VCHTemplate> getTemplateToList(String entityname, Collection<? extends Object> ids) {
        return getTemplateToList(entityname, ids, null);
    }

    /**
     * Chooses between full condition checking and plain loading by the number of ids. The
     * parameter value is the limit, 1000 when unset, and the isValidBills argument is overwritten
     * before use, so only ids.size() decides. Example: 1200 ids with no parameter give 1200 >
     * 1000, so the candidate templates come back without their conditions being evaluated against
     * the bills.
     */
    public static List<VCHTemplate> getNewTemplateToList(String entityname, Collection<? extends Object> ids, Boolean isValidBills){
        String value = SysParamConfig.get(SELECT_VALID_TEMPLATE);
        // A parameter value that is not a whole number makes Integer.parseInt throw
        // NumberFormatException.
        int validTemplateLimit = null == value ? 1000 : Integer.parseInt(value);
        isValidBills = ids.size() <= validTemplateLimit;
        return isValidBills ? getTemplateToList(entityname, ids, null) : getTemplates(entityname, ids, null);
    }

    /**
     * Non-empty qfilters make getTemplates return the cached templates for those filters
     * unchanged; either way the result is then narrowed by getBillValidTemplates. An empty
     * narrowing result falls back to the whole candidate list, so a non-empty candidate list never
     * turns into an empty result here.
     */
    public static List<VCHTemplate> getTemplateToList(String entityname, Collection<? extends Object> ids, List<QFilter> qfilters) {
        List<VCHTemplate> vchTemplate = getTemplates(entityname, ids, qfilters);
        List<VCHTemplate> tps = SelectTemplateUtil.getBillValidTemplates(entityname, ids, vchTemplate);
        if (tps.isEmpty()) {
            return vchTemplate;
        }
        // 仅排除所有单据都不适用的模板
        return tps;
    }

    /**
     * Returns the templates that either have no applicability condition or have a condition that
     * is true for at least one source row of the given ids. The list is copied, but the template
     * objects are shared, and their filter sets are rewritten in place to the full formula. The
     * input list comes back untouched when no condition reads a source field or no entity type was
     * resolved, and null input gives an empty list.
     */
    public static List<VCHTemplate> getBillValidTemplates(String entityname, Collection<? extends Object> ids, List<VCHTemplate> vchTemplateList) {
        if (vchTemplateList == null) {
            return Collections.emptyList();
        }
        List<VCHTemplate> list = new ArrayList<>(vchTemplateList);
        // One task context is shared by every handle compiled here; filterRows later stores the
        // batch function values in this same context and reads them back.
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setBuildVchContext(new BuildVchContext());
        taskContext.getBuildVchContext().setReporter(new BuildVchReporter());
        taskContext.setSourceBill(new SourceBillInfo());
        MainEntityType dataEntityType = null;
        Map<String, IVariableMode> sourceFields = new HashMap<>(8);
        Map<Long, ConditionGetHandle> vtpFilter = new HashMap<>(8);
        // Stays 0 unless the first template belongs to an event class; it is passed to the event
        // data source when entityname is ai_event.
        Object eventClassId = 0L;
        String extDataModelEntityName = null;
        for (VCHTemplate vchTemplate : list) {
            // A template written for another source bill gets a field mapping from its entity to
            // entityname, which replaceFilterSet uses to rewrite the condition's field names.
            String templateEntityNumber = vchTemplate.getSourceBill();
            if (!templateEntityNumber.equals(entityname)) {
                taskContext.setTemplateEntityName(templateEntityNumber);
                Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil.getCommonAndSourceFieldcol(templateEntityNumber, entityname);
                taskContext.setCommonAndSourceFieldcol(commonAndSourceFieldcol);
            }
            // Only the first template resolves the entity type. An event class template uses the
            // event's type, a template whose source bill starts with fah_e_ uses that extension
            // data model entity, and any other template uses entityname. Later templates are
            // evaluated against this same type.
            if (dataEntityType == null) {
                if (vchTemplate.getEventClassId() != 0L) {
                    dataEntityType = AiEventMetaUtil.getEntityType(vchTemplate.getEventClassId());
                    eventClassId = vchTemplate.getEventClassId();
                }else {
                    extDataModelEntityName = vchTemplate.getSourceBill().startsWith("fah_e_") ? vchTemplate.getSourceBill() : null;
                    String realEntityName = StringUtils.isNotEmpty(extDataModelEntityName) ? extDataModelEntityName : entityname;
                    dataEntityType = MetadataServiceHelper.getDataEntityType(realEntityName);
                }
            }
            taskContext.setSrcEntityType(dataEntityType);
            // A template without a filter set is never put into vtpFilter, so it always survives
            // the final filtering.
            if (vchTemplate.getFilterSet() != null) {
                VchTplExpression filterSet = FieldReplaceUtil.replaceFilterSet(vchTemplate.getFilterSet(), taskContext.getCommonAndSourceFieldcol());
                vchTemplate.setFilterSet(filterSet);
                String expression = null;
                String oriExp = vchTemplate.getFilterSet().getExpression();
                try {
                    // buildFullFormula expands the condition against the resolved entity type. Any
                    // failure is logged and rethrown as a DapException that names the template's
                    // description and bill number, which aborts the whole selection.
                    expression = vchTemplate.getFilterSet().buildFullFormula(dataEntityType);
                } catch (Exception ex) {
                    logger.error(ex);
                    throw new DapException(String.format(ResManager.loadKDString("模板“%1$s（%2$s）”"
                            + "适用条件解析发生错误：“%3$s”。", "SelectTemplateUtil_0", "fi-ai-mservice", new Object[0]),
                            vchTemplate.getDescription(), vchTemplate.getBillNo(), ex.getMessage()), ex);
                }
                // After this, the expanded full formula is the only form of the condition left on
                // the template object.
                vchTemplate.getFilterSet().setFilterCondition(null);
                vchTemplate.getFilterSet().setExpression(expression);

                // The handle is keyed by template id. Compiling it exposes the variables the
                // expression reads, and these are merged into sourceFields so that a single query
                // can serve every template.
                ConditionGetHandle billFilterHandle = new ConditionGetHandle(taskContext, expression, oriExp, Boolean.TRUE);
                vtpFilter.put(Long.valueOf(vchTemplate.getId()), billFilterHandle);
                billFilterHandle.Compile();
                BuildHelper.AddVarsToFldList(sourceFields, billFilterHandle.getVars());
            }
        }
        // With no source variables there is nothing to read from the bills, so no template can be
        // excluded.
        if (sourceFields.size() == 0 || dataEntityType == null) {
            return vchTemplateList;
        }
        // ComparerEntity folds the parent entity of every source field into one entity type, which
        // sets the row level of the query; variables that are not source bill fields contribute
        // null.
        EntityType deepestEntity = null;
        for (Map.Entry<String, IVariableMode> varItem : sourceFields.entrySet()) {
            IVariableMode mode = varItem.getValue();
            EntityType fieldEntity = null;
            if (mode instanceof SourceBillFieldMode) {
                fieldEntity = (EntityType) ((SourceBillFieldMode) mode).getSourceField().getParent();
            }
            deepestEntity = BuildHelper.ComparerEntity(deepestEntity, fieldEntity);
        }
        SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(deepestEntity);

        // Only source bill fields are put into the select list; other variable modes are left out.
        sourceFields.entrySet().stream().filter( entry -> entry.getValue() instanceof SourceBillFieldMode).forEach(
                entry -> {
            selectedSourceEntity.getSelectedFields().put(entry.getKey(), (SourceBillFieldMode)entry.getValue());

        });

        // Must run before any rows are converted, because buildSourceRowPropsDictory resolves
        // properties through the aliases assigned here.
        buildSelectString(selectedSourceEntity, dataEntityType);

        DynamicObjectCollection rows = null;
        IDataEntityProperty pkProperty = dataEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();

        // Each batch becomes one primary-key in filter, which keeps the in-list within the ORM
        // threshold.
        List<List<Long>> splitbatch = idCollectionSplitBatch(ids);
        for(List<Long> newIds : splitbatch){
            QFilter billIdsFilter = new QFilter(pkPropName, "in", newIds);
            // Events without an extension data model are read through the event data source
            // instead of an ORM query. Each entry comes back either as a map or as a collection. A
            // map becomes a PkEntryPkPair, with an empty-string pk and a null entryPk when a key
            // is missing. A collection is copied into a HashSet.
            if ("ai_event".equals(entityname) && !StringUtils.isNotEmpty(extDataModelEntityName)) {
                List<Object> batchEvtEntry = DataSourceFactory.getDataSource().batchEvtEntry(eventClassId, new HashSet<>(ids));
                for (Object eventInfo : batchEvtEntry) {
                    if (eventInfo instanceof Map) {
                        Map<Object, Object> event = (Map)eventInfo;
                        Object pk = "";
                        Object entryPk = null;
                        if (event.containsKey("pk")) {
                            pk = event.get("pk");
                        }
                        if (event.containsKey("entryPk")) {
                            entryPk = event.get("entryPk");
                        }
                        eventInfo = new PkEntryPkPair(pk, entryPk);
                    } else if (eventInfo instanceof Collection) {
                        Collection<Object> eic = (Collection)eventInfo;
                        eventInfo = new HashSet<>(eic);
                    }
                    // Only non-empty collections are evaluated; rows ends up holding the last
                    // evaluated collection.
                    DynamicObjectCollection eventRows = DataSourceFactory.getDataSource().getEventObjectCollection(eventClassId, eventInfo, selectedSourceEntity.getSelectString());
                    if (!eventRows.isEmpty()) {
                        rows = filterRows(taskContext, vtpFilter, selectedSourceEntity, eventRows);
                    }
                }

            }else {
                String realEntityName = StringUtils.isNotEmpty(extDataModelEntityName) ? extDataModelEntityName : entityname;
                try (DataSet dsn = QueryServiceHelper.queryDataSet(SelectTemplateUtil.class.getName(), realEntityName,
                        selectedSourceEntity.getSelectString(), new QFilter[]{billIdsFilter}, null)) {
                    List<Row> pageRows = new ArrayList<>(2000);
                    int index = 0;
                    RowMeta rowMeta = dsn.getRowMeta();
                    int cols = rowMeta.getFieldCount();
                    // Rows are read while TX.notSupported suspends the current transaction, and
                    // each row's values are copied column by column into its own
                    // PersistedArrayRow. Every 2000 rows the page is evaluated and cleared, and a
                    // final partial page is evaluated after the loop; for example, 4500 rows give
                    // pages of 2000, 2000 and 500.
                    try (TXHandle h = TX.notSupported()) {
                        while (dsn.hasNext()) {
                            Row row = dsn.next();
                            Object[] values = new Object[cols];
                            for (int i = 0; i < cols; i++) {
                                values[i] = row.get(i);
                            }
                            PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                            pageRows.add(prow);
                            index++;
                            if (index % 2000 == 0) {
                                rows = filterRows(taskContext, vtpFilter, selectedSourceEntity, dsn, pageRows);
                                pageRows.clear();
                                // The evaluated page's objects are discarded; only the removals
                                // made in vtpFilter carry over to the next page.
                                rows.clear();
                            }
                        }
                        if (!pageRows.isEmpty()) {
                            rows = filterRows(taskContext, vtpFilter, selectedSourceEntity, dsn, pageRows);
                        }
                    }
                }
            }
        }

        // Templates still in vtpFilter are those whose condition held on no row; every other
        // template, including those without a condition, is returned. Example: template 2 has no
        // condition, template 1 matched a row and template 3 matched none, so only 3 remains in
        // vtpFilter and the result is [1, 2].
        if (!vtpFilter.isEmpty()) {
            List<VCHTemplate> tps = list.stream().filter(t -> !vtpFilter.containsKey(Long.valueOf(t.getId()))).collect(Collectors.toList());
            if (tps.isEmpty()) {
                return Collections.emptyList();
            }
            return tps;
        }
        return vchTemplateList;
    }

    /**
     * Converts the ids to longs through their string form and splits them into batches for in
     * filters. Only List and Set inputs are read; any other collection type leaves the working
     * list empty. A value whose text is not a long makes parseLong throw.
     */
    public static List<List<Long>> idCollectionSplitBatch(Collection<? extends Object> ids){
        // 按 orm in 条件阈值将单据 id 分批
        List<Object> sids = new ArrayList<>(8);
        if (ids instanceof List) {
            sids = (List<Object>) ids;
        } else if (ids instanceof Set) {
            sids = new ArrayList<>((Set<Object>) ids);
        }
        List<Long> collect = sids.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
        // The configured ORM in-threshold, 2000 by default, is reduced by one before being passed
        // to splitbatch as the batch size, giving 1999 with the default.
        Integer value = ConfigurationUtil.getInteger("orm.opt.in.threshold",2000);
        return DapBuildVoucherCommonUtil.splitbatch(collect, value - 1);
    }

    /**
     * Turns a page of copied rows into plain dynamic objects using the data set's row meta, then
     * evaluates them the same way as event rows.
     */
    private static DynamicObjectCollection filterRows(ISingleTaskContext taskContext, Map<Long, ConditionGetHandle> vtpFilter,
                                                      SelectedSourceEntity selectedSourceEntity, DataSet dsn, List<Row> pageRows) {
        ThreadCache.remove("batchFunctionAvailable");
        // The object type of the converted rows comes from this conversion, which is why the
        // property lookups are rebuilt from rows.getDynamicObjectType() for each page.
        DynamicObjectCollection rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), dsn.getRowMeta(), "PlainObject");
        return filterRows(taskContext, vtpFilter, selectedSourceEntity, rows);
    }

    /**
     * Evaluates one page and removes from vtpFilter every template whose condition holds on at
     * least one row. The batch function caches are emptied first so that values from an earlier
     * page are not reused. Property lookups are also refreshed for this page's object type.
     */
    private static DynamicObjectCollection filterRows(ISingleTaskContext taskContext, Map<Long, ConditionGetHandle> vtpFilter,
                                                      SelectedSourceEntity selectedSourceEntity, DynamicObjectCollection rows) {
        ThreadCache.remove("batchFunctionAvailable");
        taskContext.getBatchFunValues().clear();
        taskContext.getBosBatchFunValues().clear();
        DynamicObjectType dType = rows.getDynamicObjectType();
        buildSourceRowPropsDictory(selectedSourceEntity, dType);

        // Handles are deduplicated by their original expression text, so templates that share a
        // condition run matchFunction only once per row. This first pass refills the batch
        // function maps emptied above, and batchCallFunction then resolves them all together.
        Map<String, ConditionGetHandle> distinctHandle = new HashMap<>(2);
        vtpFilter.values().forEach(handle -> distinctHandle.put(handle.getOriExp(),handle));
        for (DynamicObject r : rows) {
            distinctHandle.entrySet().forEach(entry -> entry.getValue().matchFunction(selectedSourceEntity.getFldProperties(), r));
        }

        batchCallFunction(taskContext);

        try {
            // The batchFunctionAvailable thread-cache flag is set only for the evaluation loop and
            // is removed in finally, even when evaluation throws.
            ThreadCache.put("batchFunctionAvailable", "batchFunctionAvailable");
            // Groups template ids by handle, so each handle is evaluated once per row and a true
            // result clears all of its templates together.
            Map<ConditionGetHandle,Set<Long>> reverseVtpFilter = new HashMap<>(2);
            vtpFilter.entrySet().stream().forEach(entry ->
                    reverseVtpFilter.computeIfAbsent(entry.getValue(), o -> new HashSet<>(2)).add(entry.getKey()));
            for (DynamicObject r : rows) {
                // Collects the template ids satisfied by this row; they are removed from vtpFilter
                // only after every handle has been checked for the row.
                Set<Long> validTps = new HashSet<>(2);
                reverseVtpFilter.entrySet().forEach( entry -> {
                    if(entry.getKey().GetVchFldValue(selectedSourceEntity.getFldProperties(), r, null)){
                        validTps.addAll(entry.getValue());
                    }
                });
                validTps.forEach(id -> {
                    vtpFilter.remove(id);
                });
                // Once every conditioned template has matched some row, the rest of the page is
                // skipped.
                if (vtpFilter.size() == 0) {
                    return rows;
                }
            }
        } finally {
            ThreadCache.remove("batchFunctionAvailable");
        }
        return rows;
    }

    /**
     * Resolves the gathered function calls in bulk. Function keys are grouped by name, each group
     * is run by that name's batch handler, and the results are written back into the same map; a
     * null result map is ignored. BOS batch function parameters are then run together by
     * BatchFuncParser, with an empty expression context and the task's function library.
     */
    private static void batchCallFunction(ISingleTaskContext taskContext) {
        Map<Function, Object> batchFunValues = taskContext.getBatchFunValues();
        Map<String, Set<Function>> batchFunMap = new HashMap<>();
        for (Function fc : batchFunValues.keySet()) {
            Set<Function> fcSet = batchFunMap.computeIfAbsent(fc.getName(), key -> new HashSet<>());
            fcSet.add(fc);
        }

        for (Map.Entry<String, Set<Function>> entry : batchFunMap.entrySet()) {
            IBatchFunctionHandler handler = Function.getBatchFunctionHandler(entry.getKey());
            Map<Function, Object> vals = handler.execute(entry.getValue());
            if(vals != null) {
                batchFunValues.putAll(vals);
            }
        }

        Map<BatchFuncRunParam, Object> bosBatchFunValues = taskContext.getBosBatchFunValues();
        BatchFuncParser batchFuncParser = new BatchFuncParser();
        Map<BatchFuncRunParam, Object> batchRunResult = batchFuncParser.batchCall(bosBatchFunValues.keySet(), new CRExpressionContext(null, null, null), taskContext.getFuncLib());
        bosBatchFunValues.putAll(batchRunResult);
    }

    /**
     * Maps each selected field name to the property found under its select alias in this page's
     * dynamic type, and records the entry primary-key property the same way. It must run after
     * buildSelectString has filled the alias map.
     */
    private static void buildSourceRowPropsDictory(SelectedSourceEntity sourceEntity, DynamicObjectType dType) {
        for (Map.Entry<String, String> fldAliasItem : sourceEntity.getFldAlias().entrySet()) {
            String fldName = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);
            sourceEntity.getFldProperties().put(fldName, property);
        }
        String entryPKPropName = sourceEntity.getEntryPKPropName();
        String entryPKPropAlias = sourceEntity.getFldAlias().get(entryPKPropName);
        DynamicProperty entryPKProp = dType.getProperty(entryPKPropAlias);
        sourceEntity.setEntryPKProperty(entryPKProp);
    }

    /**
     * Builds the comma-separated select list and the alias map. The primary key keeps its own
     * name, the entry primary key and each source field get f plus a running index, and a field
     * name that is already aliased is skipped. Example: pk id, entry pk E on a sub-entry whose
     * parent is P, and two fields with full names X and Y give "id,P.E f1,X f2,Y f3". If the pk is
     * already aliased, the entry pk takes f0 instead.
     */
    private static void buildSelectString(SelectedSourceEntity selectedSourceEntity, MainEntityType mainEntityType) {
        List<String> selectFldStrings = new ArrayList<>(selectedSourceEntity.getSelectedFields().size());
        int fldIndex = 0;
        String pkPropName = mainEntityType.getPrimaryKey().getName();
        if (!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
            selectedSourceEntity.getFldAlias().put(pkPropName, pkPropName);
            selectFldStrings.add(pkPropName);
            fldIndex++;
        }
        String entryPKPropName = selectedSourceEntity.getEntryPKPropName();
        if (!selectedSourceEntity.getFldAlias().containsKey(entryPKPropName)) {
            String alias = "f" + Integer.toString(fldIndex);
            selectedSourceEntity.getFldAlias().put(entryPKPropName, alias);
            // A sub-entry's entry primary key is qualified with its parent entry's name.
            if (selectedSourceEntity.getEntityType() instanceof SubEntryType) {
                selectFldStrings.add(selectedSourceEntity.getEntityType().getParent().getName() + "." + entryPKPropName + " " + alias);
            } else {
                selectFldStrings.add(entryPKPropName + " " + alias);
            }
            fldIndex++;
        }
        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {
            SourceBillFieldMode fldMode = fldItem.getValue();
            String fldName = fldMode.getVar();
            if (selectedSourceEntity.getFldAlias().containsKey(fldName)) {
                continue;
            }
            String fldAlias = "f" + Integer.toString(fldIndex);
            String selectFldString = fldMode.getFullPropName() + " " + fldAlias;
            selectFldStrings.add(selectFldString);
            selectedSourceEntity.getFldAlias().put(fldName, fldAlias);
            fldIndex++;
        }
        String selectString = kd.bos.dataentity.utils.StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
        selectedSourceEntity.setSelectString(selectString);
    }

    /**
     * Finds the templates that the bills' organizations can use. It reads every business
     * organization field of the bills and adds the accounting organizations linked to them in
     * bd_accountingsys. It keeps those that are business units with a gl_accountbook and collects
     * the ai_vchtemplate base-data ids for each of them. It returns an id in filter, or null when
     * no template id was found, in which case getTemplates adds no organization restriction.
     */
    public static QFilter getVchTemplateBillFilter(DapConfig cg, Collection<? extends Object> ids) {
        // 筛选单据的组织属性，得到单据的组织，匹配模板的业务组织字段
        List<String> bizOrgFields = new ArrayList<>(cg.getBizOrgFields());
        logger.info("######getVchTemplateBillFilter----cg.getBizOrgFields:" + bizOrgFields + ";size:" + bizOrgFields.size());
        StringBuilder selector = new StringBuilder();
        selector.append("id");
        boolean eventEntryOrg = false;
        Set<String> dupilyProCol = new HashSet<>(8);
        for (String orgPropName : bizOrgFields) {
            selector.append(",");
            selector.append(orgPropName);
            // For a dotted field, each parent path is also selected as path.id, once across all
            // fields. Example: a.b.org is followed in the selector by a.id and a.b.id.
            String[] pops = orgPropName.split("\\.");
            if (pops.length > 1) {
                for (int i = 0; i < pops.length - 1; i++) {
                    StringBuilder currprop = new StringBuilder();
                    if (i > 0) {
                        for (int j = 0; j < i; j++) {
                            currprop.append(pops[j]);
                            currprop.append('.');
                        }
                    }
                    currprop.append(pops[i]);
                    currprop.append(".id");
                    String curop = currprop.toString();
                    if (dupilyProCol.add(curop)) {
                        selector.append(",");
                        selector.append(curop);
                    }
                }
                // 不确定组织字段为单据头还是分录，全部查询分录,查询分录需要传递事件id
                if (cg.getEventClassID() != 0) {
                    eventEntryOrg = true;
                }
            } else {
                // For an event class, a plain field that is not a property of the bill entity's
                // header type is treated as an entry field, so the rows are read from the event
                // data source.
                if (cg.getEventClassID() != 0) {
                    MainEntityType eventMeta = EntityMetadataCache.getDataEntityType(cg.getBillentity());
                    if (eventMeta.getProperty(orgPropName) == null) {
                        eventEntryOrg = true;
                    }
                }
            }
        }
        String entityName = cg.getBillentity();
        // Event class configurations read their rows from ai_event.
        if ("ai_eventclass".equals(entityName)) {
            entityName = "ai_event";
        }
        Set<Long> bizOrg = new HashSet<>(2);
        List<List<Long>> splitbatch = idCollectionSplitBatch(ids);
        for(List<Long> newIds : splitbatch){
            // The entry path fetches event objects through the data source and adds the long value
            // of every organization field of each object.
            if (eventEntryOrg) {
                List<Object> batchEvtEntry = DataSourceFactory.getDataSource().batchEvtEntry(cg.getEventClassID(), new HashSet<>(ids));
                for (Object eventInfo : batchEvtEntry) {
                    if (eventInfo instanceof Map) {
                        Map<Object, Object> event = (Map)eventInfo;
                        Object pk = "";
                        Object entryPk = null;
                        if (event.containsKey("pk")) {
                            pk = event.get("pk");
                        }
                        if (event.containsKey("entryPk")) {
                            entryPk = event.get("entryPk");
                        }
                        eventInfo = new PkEntryPkPair(pk, entryPk);
                    } else if (eventInfo instanceof Collection) {
                        Collection<Object> eic = (Collection)eventInfo;
                        eventInfo = new HashSet<>(eic);
                    }
                    DynamicObjectCollection rows = DataSourceFactory.getDataSource().getEventObjectCollection(cg.getEventClassID(), eventInfo, selector.toString());
                    if (!rows.isEmpty()) {
                        rows.stream().forEach(info -> cg.getBizOrgFields().forEach(field -> bizOrg.add(info.getLong(field))));
                    }
                }
            } else {
                // 查询单据数据的组织
                List<String> bizOrgList = cg.getBizOrgFields();
                // The header path queries only the current batch of ids and adds every configured
                // organization field of each row to bizOrg.
                try (DataSet ds = QueryServiceHelper.queryDataSet(SelectTemplateUtil.class.getName(), entityName, selector.toString(), (new QFilter("id", "in", newIds)).toArray(), null)) {
                    for (Row row : ds) {
                        for (String orgField : bizOrgList) {
                            bizOrg.add(row.getLong(orgField));
                        }
                    }
                }
            }
        }
        // 查询业务组织对应的核算组织
        String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
        // bizorgentry links business organizations to accounting organizations; the union of both
        // kinds is then matched against account book owners.
        QFilter orgqf = new QFilter("bizorgentry.bizorg", "in", bizOrg);
        DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter[]{orgqf});
        Set<Long> accOrg = bizColl.stream().map(info -> info.getLong("bizacctorg")).collect(Collectors.toSet());
        accOrg.addAll(bizOrg);

        // Only organizations that own a gl_accountbook row flagged isbizunit = 1 are kept.
        QFilter isBizQf = new QFilter("isbizunit", "=", "1");
        QFilter orgQf = new QFilter("org", "in", accOrg);
        DynamicObjectCollection query = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{isBizQf,orgQf});
        Set<Long> bookOrg = new HashSet<>();
        query.stream().forEach(q -> bookOrg.add(q.getLong("org")));
        //然后查主数据过滤
        QFilter idQF = null;
        Set<Long> templateid = new HashSet<>(16);
        for(Long org : bookOrg ){
            // When the filter's value is not null, it is cast to a collection of template ids and
            // added; a null value adds nothing.
            Object value = BaseDataServiceHelper.getBaseDataIdInFilter("ai_vchtemplate",org).getValue();
            if(value != null){
                templateid.addAll((Collection<Long>)value);
            }
        }
        // An empty set leaves the filter null rather than producing an in filter with no values.
        if(!templateid.isEmpty()){
            idQF = new QFilter("id", "in", templateid);
        }

        return idQF;
    }

    /**
     * Loads candidate templates from DapCache. Non-empty caller filters are used as given.
     * Otherwise the lookup takes enabled templates of the bill's source type, widened to the
     * parent bill configured in ai_dapconfig and narrowed by the organization filter.
     */
    private static List<VCHTemplate> getTemplates(String entityname, Collection<? extends Object> ids, List<QFilter> filters) {
        // Event templates are configured under ai_eventclass.
        if ("ai_event".equals(entityname)) {
            entityname = "ai_eventclass";
        }
        if (filters != null && !filters.isEmpty()) {
            return DapCache.getTemplateByFilters(filters);
        } else {
            filters = new LinkedList<>();
        }
        QFilter enableFilter = new QFilter("enable", "!=", "0");
        long eventClassID = 0L;
        if ("ai_eventclass".equals(entityname)) {
            // Only the first id is inspected, so ids must not be empty here. An event class id
            // restricts eventclass.id, while any other bill type replaces entityname for all later
            // lookups.
            ExtDataModelHelper.ModelIdAndBillType modelIdAndBillType = ExtDataModelHelper.queryModelIdAndBillType(ids.iterator().next());
            if ("ai_event".equals(modelIdAndBillType.getBillType())) {
                eventClassID = modelIdAndBillType.getModelId();
                enableFilter.and(new QFilter("eventclass.id", "=", eventClassID));
            } else {
                entityname = modelIdAndBillType.getBillType();
            }
        }
        QFilter billTypeFilter = new QFilter("fsourcebill", "=", entityname);
        // A configured parent bill is OR-ed into the source bill filter, so templates written for
        // the parent also qualify.
        DynamicObject dapConfigDynamicObject = BusinessDataServiceHelper.loadSingleFromCache("ai_dapconfig", "parentbill.id", new QFilter[]{new QFilter("billentity.id", "=", entityname)});
        if (dapConfigDynamicObject != null && kd.bos.dataentity.utils.StringUtils.isNotEmpty(dapConfigDynamicObject.getString("parentbill.id"))) {
            billTypeFilter.or(new QFilter("fsourcebill", "=", dapConfigDynamicObject.getString("parentbill.id")));
        }
        // The cached configuration supplies the organization fields for getVchTemplateBillFilter;
        // the event class id is set on it first because that method branches on it.
        DapConfig dapConfig = DapCache.getDapConfigCache(entityname, eventClassID);
        dapConfig.setEventClassID(eventClassID);
        QFilter vchIdQF = SelectTemplateUtil.getVchTemplateBillFilter(dapConfig, ids);

        // The organization filter is AND-ed into the enable filter, and both apply together with
        // the source bill filter.
        if (vchIdQF != null) {
            enableFilter.and(vchIdQF);
        }
        filters.add(enableFilter);
        filters.add(billTypeFilter);
        return DapCache.getTemplateByFilters(filters);
    }


    /**
     * Evaluates each template's condition against the bills and adds the ids of satisfying bills
     * to that template's match set; the same list is returned, mutated in place. Unlike
     * getBillValidTemplates, it does no field mapping between entities, no fah_e_ handling and no
     * id batching, so all ids go into one in filter.
     */
    public static List<VchTemplateMainData> matchTemplate(List<VchTemplateMainData> vchTempDataCol, String entityname, Set<Long> ids) {
        if (vchTempDataCol.isEmpty()) {
            return vchTempDataCol;
        }
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setBuildVchContext(new BuildVchContext());
        taskContext.getBuildVchContext().setReporter(new BuildVchReporter());
        taskContext.setSourceBill(new SourceBillInfo());
        MainEntityType dataEntityType = null;
        Map<String, IVariableMode> sourceFields = new HashMap<>(8);
        Map<Long, ConditionGetHandle> vtpFilter = new HashMap<>(8);
        Object eventClassId = 0L;
        for (VchTemplateMainData vchTem : vchTempDataCol) {
            // As in getBillValidTemplates, the first template fixes the entity type for every
            // template.
            if (dataEntityType == null) {
                if (vchTem.getEventClassId() != 0L) {
                    eventClassId = vchTem.getEventClassId();
                    dataEntityType = AiEventMetaUtil.getEntityType(vchTem.getEventClassId());
                } else {
                    dataEntityType = MetadataServiceHelper.getDataEntityType(entityname);
                }
            }
            taskContext.setSrcEntityType(dataEntityType);
            if (vchTem.getFilterExpress() != null) {
                String expression = null;
                try {
                    expression = vchTem.getFilterExpress().buildFullFormula(dataEntityType);
                } catch (Exception ex) {
                    logger.error(ex);

                    // The error message uses - for the name and bill number when no template
                    // object is attached.
                    VCHTemplate vchTemplate = vchTem.getVchTemplate();
                    boolean isNullTemplate = vchTemplate == null;
                    throw new DapException(String.format(ResManager.loadKDString("模板“%1$s（%2$s）”"
                            + "适用条件解析发生错误：“%3$s”。", "SelectTemplateUtil_0", "fi-ai-mservice", new Object[0]),
                            isNullTemplate ? "-" : vchTemplate.getName(), isNullTemplate ? "-" : vchTemplate.getBillNo(), ex.getMessage()), ex);
                }
                vchTem.getFilterExpress().setFilterCondition(null);
                vchTem.getFilterExpress().setExpression(expression);

                // Compiled handles are kept by template id, and their variables are merged into
                // sourceFields as in getBillValidTemplates.
                ConditionGetHandle billFilterHandle = new ConditionGetHandle(taskContext, expression, Boolean.TRUE);
                vtpFilter.put(vchTem.getTemId(), billFilterHandle);
                billFilterHandle.Compile();
                BuildHelper.AddVarsToFldList(sourceFields, billFilterHandle.getVars());
            }
        }
        // Without source variables no match sets are created and the list comes back unchanged.
        if (sourceFields.size() == 0 || dataEntityType == null) {
            return vchTempDataCol;
        }
        Set<Long> vtids = vtpFilter.keySet();
        // Only conditioned templates get a fresh, empty match set; templates without a condition
        // keep whatever set they already had.
        for (VchTemplateMainData vtdc : vchTempDataCol) {
            if (vtids.contains(vtdc.getTemId())) {
                vtdc.setMatchSourcebillid(new HashSet<>(8));
            }
        }
        EntityType deepestEntity = null;
        for (Map.Entry<String, IVariableMode> varItem : sourceFields.entrySet()) {
            IVariableMode mode = varItem.getValue();
            EntityType fieldEntity = null;
            if (mode instanceof SourceBillFieldMode) {
                fieldEntity = (EntityType) ((SourceBillFieldMode) mode).getSourceField().getParent();
            }
            deepestEntity = BuildHelper.ComparerEntity(deepestEntity, fieldEntity);
        }
        SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(deepestEntity);
        sourceFields.entrySet().stream().filter(entry -> entry.getValue() instanceof SourceBillFieldMode).forEach(entry -> {
            selectedSourceEntity.getSelectedFields().put(entry.getKey(), (SourceBillFieldMode) entry.getValue());
        });

        buildSelectString(selectedSourceEntity, dataEntityType);
        IDataEntityProperty pkProperty = dataEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();
        QFilter billIdsFilter = new QFilter(pkPropName, "in", ids);
        // Entities other than ai_event are queried directly, with the same 2000-row paging and
        // suspended transaction as getBillValidTemplates; ai_event goes through the event data
        // source.
        if (!"ai_event".equals(entityname)) {
            try (DataSet dsn = QueryServiceHelper.queryDataSet(SelectTemplateUtil.class.getName(), entityname,
                    selectedSourceEntity.getSelectString(), new QFilter[]{billIdsFilter}, null)) {
                List<Row> pageRows = new ArrayList<>(2000);
                int index = 0;
                RowMeta rowMeta = dsn.getRowMeta();
                int cols = rowMeta.getFieldCount();
                try (TXHandle h = TX.notSupported()) {
                    while (dsn.hasNext()) {
                        Row row = dsn.next();
                        Object[] values = new Object[cols];
                        for (int i = 0; i < cols; i++) {
                            values[i] = row.get(i);
                        }
                        PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                        pageRows.add(prow);
                        index++;
                        if (index % 2000 == 0) {
                            // Results build up in the templates' match sets, so nothing needs to
                            // be returned per page.
                            filterRows(taskContext, vtpFilter, selectedSourceEntity, dsn, pageRows, vchTempDataCol);
                            pageRows.clear();
                        }
                    }
                    if (!pageRows.isEmpty()) {
                        filterRows(taskContext, vtpFilter, selectedSourceEntity, dsn, pageRows, vchTempDataCol);
                    }
                }
            }
        } else {
            // Event entries are normalized into a PkEntryPkPair or a HashSet, as in
            // getBillValidTemplates, before each one is fetched with the select string.
            List<Object> batchEvtEntry = DataSourceFactory.getDataSource().batchEvtEntry(eventClassId, new HashSet<>(ids));
            for (Object eventInfo : batchEvtEntry) {
                if (eventInfo instanceof Map) {
                    Map<Object, Object> event = (Map)eventInfo;
                    Object pk = "";
                    Object entryPk = null;
                    if (event.containsKey("pk")) {
                        pk = event.get("pk");
                    }
                    if (event.containsKey("entryPk")) {
                        entryPk = event.get("entryPk");
                    }
                    eventInfo = new PkEntryPkPair(pk, entryPk);
                } else if (eventInfo instanceof Collection) {
                    Collection<Object> eic = (Collection)eventInfo;
                    eventInfo = new HashSet<>(eic);
                }
                DynamicObjectCollection rows = DataSourceFactory.getDataSource().getEventObjectCollection(eventClassId, eventInfo, selectedSourceEntity.getSelectString());
                if (!rows.isEmpty()) {
                    filterRows(taskContext, vtpFilter, selectedSourceEntity, rows, vchTempDataCol);
                }
            }
        }
        return vchTempDataCol;
    }

    /**
     * Records, per template, which bill ids satisfy its condition on this page. Rows can be
     * entry-level, so one bill id may appear on several rows, and a bill whose rows disagree
     * counts as not matching. Example: bill 7 with one true row and one false row lands in both
     * caches, so it is added to the match set and then removed again.
     */
    private static void filterRows(ISingleTaskContext taskContext, Map<Long, ConditionGetHandle> vtpFilter,
                                   SelectedSourceEntity selectedSourceEntity, DynamicObjectCollection rows,List<VchTemplateMainData> vchTempDataCol) {
        ThreadCache.remove("batchFunctionAvailable");
        taskContext.getBatchFunValues().clear();
        taskContext.getBosBatchFunValues().clear();
        DynamicObjectType dType = rows.getDynamicObjectType();
        buildSourceRowPropsDictory(selectedSourceEntity, dType);

        Map<String, ConditionGetHandle> distinctHandle = new HashMap<>(2);
        vtpFilter.values().forEach(handle -> distinctHandle.put(handle.getOriExp(),handle));
        for (DynamicObject r : rows) {
            distinctHandle.entrySet().forEach(entry -> entry.getValue().matchFunction(selectedSourceEntity.getFldProperties(), r));
        }

        Map<Long,Set<Long>> templateAndBillCache = new HashMap<>(8);
        Map<Long,Set<Long>> templateAndBillErrorCache = new HashMap<>(8);
        batchCallFunction(taskContext);

        try {
            ThreadCache.put("batchFunctionAvailable", "batchFunctionAvailable");
            Map<ConditionGetHandle,Set<Long>> reverseVtpFilter = new HashMap<>(2);
            vtpFilter.entrySet().stream().forEach(entry ->
                    reverseVtpFilter.computeIfAbsent(entry.getValue(), o -> new HashSet<>(2)).add(entry.getKey()));
            for (DynamicObject r : rows) {
                // The bill id is read from the column named id, which buildSelectString selects
                // under that name when the primary key property is called id.
                long id = Long.parseLong(r.getString("id"));
                for(Map.Entry<ConditionGetHandle,Set<Long>> e : reverseVtpFilter.entrySet()){
                    if(e.getKey().GetVchFldValue(selectedSourceEntity.getFldProperties(), r, null)){
                        for(Long templateId : e.getValue()){
                            templateAndBillCache.computeIfAbsent(templateId, v -> new HashSet<>()).add(id);
                        }
                    }else{
                        for(Long templateId : e.getValue()){
                            templateAndBillErrorCache.computeIfAbsent(templateId, v -> new HashSet<>()).add(id);
                        }
                    }
                }
            }

            // Matching and failing ids are both taken from this page's caches, and only templates
            // with at least one match on the page are updated.
            for(Map.Entry<Long,Set<Long>> tb : templateAndBillCache.entrySet()){
                for(VchTemplateMainData vtm : vchTempDataCol){
                    if(tb.getKey().equals(vtm.getTemId())){
                        vtm.getMatchSourcebillid().addAll(tb.getValue());

                        // 排除有行不满足条件的单据
                        Set<Long> error = templateAndBillErrorCache.get(tb.getKey());
                        if(error != null && !error.isEmpty() ){
                            vtm.getMatchSourcebillid().removeAll(error);
                        }
                    }
                }
            }
        } finally {
            ThreadCache.remove("batchFunctionAvailable");
        }
    }

    /**
     * Converts a page of copied rows into plain dynamic objects and evaluates them; the delegate
     * clears the thread-cache flag and the batch caches itself.
     */
    private static void filterRows(ISingleTaskContext taskContext, Map<Long, ConditionGetHandle> vtpFilter,
                                   SelectedSourceEntity selectedSourceEntity, DataSet dsn, List<Row> pageRows, List<VchTemplateMainData> vchTempDataCol) {
        DynamicObjectCollection rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), dsn.getRowMeta(), "PlainObject");
        filterRows(taskContext, vtpFilter, selectedSourceEntity, rows, vchTempDataCol);
    }

}
