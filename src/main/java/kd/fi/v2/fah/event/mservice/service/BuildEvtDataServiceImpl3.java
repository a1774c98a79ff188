/*
 * Builds accounting event data from source bills in two phases: event heads, then event lines.
 * buildEvtData checks that the rule and its related settings are enabled, and records a failure
 * for every bill when a check fails. Otherwise it streams head rows into a batched insert buffer
 * held by a BuildEvtContext, saves the buffer at headSaveBatchSize and once more at the end, and
 * passes each batch of saved head ids to the callback set through setExecuteFunctions.
 * buildEvtLineByRequest first deletes old lines and errors in a separate transaction, then groups
 * the heads by bill type and rule. For each group, buildEvtLineData streams line rows into a temp
 * buffer, saving at lineSaveBatchSize, and returns the heads that ended with no error lines.
 */
package kd.fi.v2.fah.event.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.cache.cacheservice.XLARuleThreadCache;
import kd.fi.v2.fah.cache.threadcache.EvtRuleThreadCache;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.dao.event.FahEventRuleDao;
import kd.fi.v2.fah.dao.event.context.BuildEvtContext;
import kd.fi.v2.fah.event.EventGenerateParam;
import kd.fi.v2.fah.event.EvtEntryInfo;
import kd.fi.v2.fah.event.EvtHeadInfo;
import kd.fi.v2.fah.event.FahEvtTaskParam;
import kd.fi.v2.fah.getvaluehandle.GetValueHandleFactory;
import kd.fi.v2.fah.getvaluehandle.IGetValueHandle;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.job.IFahJobContext;
import kd.fi.v2.fah.log.FahBgTaskLogger;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EventRuleLineCfg;
import kd.fi.v2.fah.models.event.eventrule.EventRuleLineGroup;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.models.xla.XLARuleModelConfig;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.util.BuildEvtDataUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class BuildEvtDataServiceImpl3 implements IBuildEvtDataService {
    private static final Log logger = LogFactory.getLog(BuildEvtDataServiceImpl3.class);

    /**
     * Batch sizes are read once, at construction; a non-numeric parameter value makes the
     * constructor throw NumberFormatException.
     */
    private final int headSaveBatchSize;
    private final int lineSaveBatchSize;
    /**
     * Used for failed-bill records and error logging; the BuildEvtContext takes its request id
     * from the job context instead.
     */
    private final long requestId;
    private final FahEventGenOprEnum eventGenOprEnum;

    // 通过setExecuteFunctions设置后才有值
    private BiConsumer<FahEvtTaskParam, List<Long>> buildEvtLineByTaskAndEvtHeadIds;

    /**
     * The line batch size falls back to the head parameter and then to "2000"; for example, with
     * only fah.evt.headSaveBatchSize set to 500, both sizes become 500.
     */
    public BuildEvtDataServiceImpl3(long requestId, FahEventGenOprEnum eventGenOprEnum) {
        this.requestId = requestId;
        this.eventGenOprEnum = eventGenOprEnum;
        this.headSaveBatchSize = Integer.parseInt(SysParamConfig.get("fah.evt.headSaveBatchSize", "2000"));
        this.lineSaveBatchSize = Integer.parseInt(SysParamConfig.get("fah.evt.lineSaveBatchSize", SysParamConfig.get("fah.evt.headSaveBatchSize", "2000")));
    }

    /**
     * Runs per dispatch: validate, build heads row by row with batch saves, and trigger line
     * creation for each saved batch.
     */
    @Override
    public void buildEvtData(EventGenerateParam eventGenerateParam, IFahJobContext fahJobContext) {
        // Comes from a thread cache and may be null; checkEventRuleLegal treats null as not
        // configured.
        EventRuleModelCfg ruleModelCfg = EvtRuleThreadCache.getEventRuleModelCfgCached(eventGenerateParam.getRuleId());
        String msg = checkEventRuleLegal(ruleModelCfg, eventGenerateParam, fahJobContext);
        // A failed check does not throw: every bill id in the request is saved as a failure with
        // category EVT_HEAD_HAS_FAILED and logged, and no head is built.
        if (null != msg) {
            // 规则不可用时，为这些单据记录失败信息
            BuildEvtDataUtil.saveFailBills(requestId, eventGenerateParam.getBillType(), eventGenerateParam.getDispatchId(), 0, eventGenerateParam.getBillIds(), msg, BillDataProcessErrorCategoryEnum.EVT_HEAD_HAS_FAILED);
            fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("%s BillType: %s, BillIds: %s", msg, eventGenerateParam.getBillType(), FahBgTaskLogger.logSizeOrDetail(eventGenerateParam.getBillIds())));
            return;
        }

        BuildEvtContext buildEvtContext = new BuildEvtContext();
        buildEvtContext.setBigEntrySizeConfig(fahJobContext.getBigEntrySizeConfig());
        buildEvtContext.setFisPreview(fahJobContext.getFisPreview());
        buildEvtContext.setRequestId(fahJobContext.getRequestId());
        buildEvtContext.setPartitionGrpCode(fahJobContext.getPartitionGrpCode());
        buildEvtContext.setBillType(eventGenerateParam.getBillType());
        buildEvtContext.setSrcSysType(eventGenerateParam.getSrcSysType());
        buildEvtContext.setSrcSysId(eventGenerateParam.getSrcSysId());
        buildEvtContext.setBillIds(eventGenerateParam.getBillIds());
        buildEvtContext.setDispatchId(eventGenerateParam.getDispatchId());
        buildEvtContext.setRuleModelCfg(ruleModelCfg);
        buildEvtContext.setFahJobContext(fahJobContext);
        buildEvtContext.setSourceEntry(eventGenerateParam.getSourceEntry());
        // The entry ids are copied into a new list, and the head map is presized to their count,
        // since heads are keyed per source entry.
        buildEvtContext.setSourceEntryIds(new ArrayList<>(eventGenerateParam.getBillEntryIds()));
        buildEvtContext.setCreateTime(new Date());
        buildEvtContext.setEvtHeadInfoMap(new HashMap<>(eventGenerateParam.getBillEntryIds().size()));
        // Called only after the context fields above are set and before the head dataset is
        // opened.
        BuildEvtDataUtil.initEvtHeadFields(buildEvtContext);

        // try-with-resources closes the dataset on both normal exit and exception.
        try (DataSet dataset = BuildEvtDataUtil.getHeadDataset(buildEvtContext, ruleModelCfg.getFieldAliasInfos())) {
            while (dataset.hasNext()) {
                Row currRow = dataset.next();
                Long srcBillEntryId = currRow.getLong(buildEvtContext.getSrcBillPkColumnName());
                buildEvtContext.setCurrRowBillId(srcBillEntryId);
                // Rows with a null or zero pk, or with an id in the context's repeat set, never
                // produce a head.
                if (null == srcBillEntryId || 0 == srcBillEntryId || buildEvtContext.getRepeatBillIds().contains(srcBillEntryId)) {
                    continue;
                }
                // When the check reports the head as already built, the row is skipped so no
                // second head is generated for it.
                boolean isAlreadyBuildHead = checkMemEvtHead(buildEvtContext);
                if (isAlreadyBuildHead) {
                    continue;
                }

                // 生成并构建事件头
                EvtHeadInfo evtHeadInfo = BuildEvtDataUtil.genEvtHeadInfo(srcBillEntryId, buildEvtContext);
                BuildEvtDataUtil.buildEvtHead(buildEvtContext, currRow, evtHeadInfo);
                // The count returned after advancing the parameter buffer is compared with the
                // batch size; with the default 2000, the 2000th buffered head triggers a save.
                int headSize = buildEvtContext.getHeadBuilder().getSqlParamBuffer().moveToNextParamRow();
                // 达到批量大小先插入头
                if (headSize >= headSaveBatchSize) {
                    // Lines are created right after each head batch is saved, so they are built
                    // batch by batch rather than after all heads exist.
                    List<Long> evtHeadIds = BuildEvtDataUtil.saveEventDataHeader(buildEvtContext);
                    createEvtLine(evtHeadIds, eventGenerateParam.getFahEvtTaskParam());
                }
                // Only rows that produced a head update the last bill id.
                buildEvtContext.setLastRowBillId(srcBillEntryId);
            }
            // The finish flag is set before the final save, which writes the heads buffered since
            // the last batch save.
            buildEvtContext.setFinish(true);
            List<Long> evtHeadIds = BuildEvtDataUtil.saveEventDataHeader(buildEvtContext);
            createEvtLine(evtHeadIds, eventGenerateParam.getFahEvtTaskParam());
        } catch (Exception e) {
            fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_buildEvtData err: %s", e.getMessage()));
            logger.error("buildEventData_buildEvtData, requestId: {}", requestId, e);
            throw e;
        }
    }

    /**
     * Does nothing when no callback was set or the saved id list is null or empty.
     */
    private void createEvtLine(List<Long> evtHeadIds, FahEvtTaskParam fahEvtTaskParam) {
        if (null == buildEvtLineByTaskAndEvtHeadIds) {
            return;
        }
        if (CollectionUtils.isEmpty(evtHeadIds)) {
            return;
        }
        buildEvtLineByTaskAndEvtHeadIds.accept(fahEvtTaskParam, evtHeadIds);
    }

    /**
     * 检查规则是否可用
     *
     * @param ruleModelCfg
     * @param eventInfo
     * @param fahJobContext
     * @return
     */
    private String checkEventRuleLegal(EventRuleModelCfg ruleModelCfg, EventGenerateParam eventInfo, IFahJobContext fahJobContext) {
        // Returns the message of the first failing check, or null when all pass. The order is:
        // rule enabled, business class enabled, business type enabled, accounting rule present and
        // enabled, accounting rule lines complete. A null enable flag counts as disabled.
        if (null == ruleModelCfg || null == ruleModelCfg.getEnable() || !ruleModelCfg.getEnable()) {
            return ResManager.loadKDString("事件规则未配置或被禁用，请检查。", "BuildEvtDataServiceImpl2_01", "fi-ai-mservice");
        }
        // validate基础资料业务大类是否禁用
        if (!checkEvtClass(ruleModelCfg.getEventClassId())) {
            return ResManager.loadKDString("事件规则中业务大类被禁用，请检查。", "BuildEvtDataServiceImpl2_02", "fi-ai-mservice");
        }
        // validate基础资料业务小类是否禁用
        if (!checkEvtType(ruleModelCfg.getEventTypeId())) {
            return ResManager.loadKDString("事件规则中业务小类被禁用，请检查。", "BuildEvtDataServiceImpl2_03", "fi-ai-mservice");
        }
        // validate核算规则与分录配置是否齐全
        XLARuleModelConfig xlaRuleModelConfig = XLARuleThreadCache.getXLARuleModelConfigCached((Long) ruleModelCfg.getId());
        if (null == xlaRuleModelConfig
                || null == xlaRuleModelConfig.getId()
                || null == xlaRuleModelConfig.getEnable()
                || !xlaRuleModelConfig.getEnable()) {
            return ResManager.loadKDString("核算规则未配置或被禁用，请检查。", "BuildEvtDataServiceImpl2_04", "fi-ai-mservice");
        }
        // Each event line must have an accounting rule configured; otherwise the message names the
        // accounting rule number.
        if (!xlaRuleModelConfig.getCompleteLine()) {
            return String.format(ResManager.loadKDString("核算规则%s未配置完整，存在部分事件行未配置核算规则，请检查。", "BuildEvtDataServiceImpl2_05", "fi-ai-mservice"), xlaRuleModelConfig.getNumber());
        }
        return null;
    }

    /**
     * 检查业务小类enable状态
     *
     * @param eventTypeId
     * @return
     */
    private boolean checkEvtType(Long eventTypeId) {
        // Queries the enable state of a single id against the business type table and unboxes the
        // result from the returned map.
        LinkedList<Long> list = new LinkedList<>();
        list.add(eventTypeId);
        Map<Long, Boolean> enableMap = FahEventRuleDao.getEvtDataEnable(list, "t_fah_biz_type");
        return enableMap.get(eventTypeId);
    }

    /**
     * 检查业务大类enable状态
     *
     * @param eventClassId
     * @return
     */
    private boolean checkEvtClass(Long eventClassId) {
        // Same single-id enable lookup as checkEvtType, but against the business class table.
        LinkedList<Long> list = new LinkedList<>();
        list.add(eventClassId);
        Map<Long, Boolean> enableMap = FahEventRuleDao.getEvtDataEnable(list, "t_fah_biz_class");
        return enableMap.get(eventClassId);
    }

    /**
     * 根据分组的事件头，生成事件行
     *
     * @param requestId
     */
    @Override
    public Collection<Long> buildEvtLineByRequest(Collection<Long> evtHeadIds, Long requestId, FahJobContext fahJobContext) {
        // Returns only the head ids whose lines all built without errors; heads from every bill
        // type and rule group are combined into one list.
        List<Long> successEvtHeadIds = new LinkedList<>();
        //清理事件行与事件临时错误数据
        deleteEvtLineAndTmp(evtHeadIds);
        fahJobContext.addDetailEntry("fah_event_line", evtHeadIds.size());
        try {
            //根据批次下的事件单分组
            Map<String, Map<Long, List<EvtEntryInfo>>> group = getEvtEntryInfoGroup(evtHeadIds);
            // Each (bill type, rule) pair gets its own buildEvtLineData call, and therefore its
            // own context and buffers.
            for (Map.Entry<String, Map<Long, List<EvtEntryInfo>>> entry : group.entrySet()) {
                String billType = entry.getKey();
                Map<Long, List<EvtEntryInfo>> evtEntryInfosByRule = entry.getValue();
                for (Map.Entry<Long, List<EvtEntryInfo>> ruleEntry : evtEntryInfosByRule.entrySet()) {
                    List<Long> subEventList = buildEvtLineData(billType, ruleEntry.getKey(), ruleEntry.getValue(), fahJobContext);
                    successEvtHeadIds.addAll(subEventList);
                }
            }
        } catch (Exception e) {
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr("buildEventData_buildEvtLineByRequest err:" + e.getMessage());
            // Runtime exceptions are rethrown as they are; checked ones are wrapped in
            // RuntimeException so the method needs no throws clause.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        return successEvtHeadIds;
    }

    /**
     * 根据批次下的事件单分组
     *
     * @param evtHeadIds
     * @return Map<BillType,＜RuleId, List<EvtEntryInfo>＞>
     */
    private static Map<String, Map<Long, List<EvtEntryInfo>>> getEvtEntryInfoGroup(Collection<Long> evtHeadIds) {
        // <BillType,＜RuleId, List<EvtEntryInfo>＞>
        Map<String, Map<Long, List<EvtEntryInfo>>> group = new HashMap<>(8);
        // Each head row becomes an EvtEntryInfo of head id, bill id, source entry and source entry
        // id, grouped first by bill type and then by rule id; the iteration order of bill types is
        // unspecified because HashMap is used.
        try (DataSet evtHeads = FahEventRuleDao.queryEvtHeads(evtHeadIds)) {
            while (evtHeads.hasNext()) {
                Row row = evtHeads.next();
                group.computeIfAbsent(row.getString("fsrc_billtype"), k -> new HashMap<>())
                        .computeIfAbsent(row.getLong("fruleid"), k -> new LinkedList<>())
                        .add(new EvtEntryInfo(row.getLong("fid"),
                                row.getLong("fsrc_billid"),
                                row.getString("fsourceentry"),
                                row.getLong("fsourceentryid")));
            }
        }
        return group;
    }

    /**
     * 清理事件行与事件临时错误数据
     *
     * @param evtHeadIds
     */
    private void deleteEvtLineAndTmp(Collection<Long> evtHeadIds) {
        // If the delete fails, the new transaction is marked for rollback before the exception is
        // rethrown, so a partial delete is not kept.
        try (final TXHandle h = TX.requiresNew()) {
            try {
                FahEventRuleDao.deleteEvtLineAndErr(evtHeadIds);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 生成事件行/统计情况、分录未找到Exception,存在多个金额、币别字段多分组逻辑及上一行判断
     *
     * @param billType         单据类型
     * @param ruleId           规则Id
     * @param evtEntryInfoList 事件头信息
     * @return
     * @throws Exception
     */
    public List<Long> buildEvtLineData(String billType, Long ruleId, List<EvtEntryInfo> evtEntryInfoList, FahJobContext fahJobContext) throws Exception {
        // isError and exception let a failure in one line group stop the group loop. Lines already
        // buffered are then saved before the exception is rethrown.
        boolean isError = false;
        Exception exception = null;
        EventRuleModelCfg ruleModelCfg = EvtRuleThreadCache.getEventRuleModelCfgCached(ruleId);
        // The enable states of every line type of the rule are fetched in one query and stored in
        // the context for the line builder.
        List<Long> lineTypeIdList = ruleModelCfg.getEventRuleLineCfgs().stream().map(EventRuleLineCfg::getEventLineTypeId).collect(Collectors.toList());
        // <id, enable>
        Map<Long, Boolean> lineTypeEnableMap = FahEventRuleDao.getEvtDataEnable(lineTypeIdList, "t_fah_evt_linetype");

        BuildEvtContext buildEvtContext = new BuildEvtContext();
        buildEvtContext.setBillType(billType);
        buildEvtContext.setRequestId(fahJobContext.getRequestId());
        buildEvtContext.setPartitionGrpCode(fahJobContext.getPartitionGrpCode());
        buildEvtContext.setBigEntrySizeConfig(fahJobContext.getBigEntrySizeConfig());
        buildEvtContext.setBillIds(evtEntryInfoList.stream().map(EvtEntryInfo::getBillId).collect(Collectors.toList()));
        buildEvtContext.setSourceEntry(ruleModelCfg.getSourceEntry());
        buildEvtContext.setSourceEntryIds(evtEntryInfoList.stream().map(EvtEntryInfo::getSourceEntryId).collect(Collectors.toList()));
        buildEvtContext.setLineTypeEnableMap(lineTypeEnableMap);
        // Head infos are keyed by source entry id, which matches the pk read from each line row
        // below.
        buildEvtContext.setEvtHeadInfoMap(genEvtHeadInfoMap(evtEntryInfoList));
        buildEvtContext.setRuleModelCfg(ruleModelCfg);
        // The flag is true only when the rule has exactly one line group.
        buildEvtContext.setSingleLineGroup(ruleModelCfg.getEventRuleLineGroups().size() == 1);
        buildEvtContext.setFahJobContext(fahJobContext);

        // Built lines and not-found-amount error rows share this one temp buffer, so they share
        // the same batch count and saves.
        BaseInsertSqlBuilder lineTmpBuilder = buildEvtContext.getLineTmpBuilder();
        ISqlParamBuffer lineTmpParamBuffer = lineTmpBuilder.getSqlParamBuffer();

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
        String sourceEntry = ruleModelCfg.getSourceEntry();
        String pkName;
        // The pk column depends on the source entry: if it is the bill itself, the bill pk; if it
        // is a sub-entry type, the sub-entry pk; otherwise the entry pk.
        if (billType.equals(sourceEntry)) {
            pkName = "srcbill_pk";
        } else {
            EntityType entityType = dataEntityType.getAllEntities().get(sourceEntry);
            if (entityType instanceof SubEntryType) {
                pkName = "srcbill_subentrypk";
            } else {
                pkName = "srcbill_entrypk";
            }
        }
        // Value handles are keyed by line config id and accumulate across groups within this call.
        Map<Long, PairTuple<IGetValueHandle, IGetValueHandle>> getValueHandleMap = new LinkedHashMap<>();
        for (EventRuleLineGroup eventRuleLineGroup : ruleModelCfg.getEventRuleLineGroups()) {
            // The current bill id is cleared so state from the previous group does not carry into
            // this one.
            buildEvtContext.setCurrRowBillId(null);

            List<EventRuleLineCfg> lineCfgList = new LinkedList<>();
            List<EventRuleLineCfg> lineCfgNotFoundAmountFieldList = new LinkedList<>();
            // Per group, the sets ensure each (line config, entry id) pair gets at most one
            // not-found-amount error row.
            Map<Long, Set<Long>> notFoundAmountBillIdsMap = new HashMap<>(8);
            for (EventRuleLineCfg lineCfg : eventRuleLineGroup.getEventRuleLineCfgs()) {
                // Disabled configs are skipped. Configs with an empty amount number go into
                // neither list, so they produce no line and no error.
                if (null == lineCfg.getEnable() || !lineCfg.getEnable()) {
                    continue;
                }
                String amountNumber = lineCfg.fetchAmountNumber();
                if (StringUtils.isNotEmpty(amountNumber)) {
                    // Only the part before the first dot is looked up on the bill entity; for
                    // "a.b" the property "a" must exist and have a non-empty alias for lines to be
                    // built.
                    String[] amountNumberArr = amountNumber.split("\\.");
                    IDataEntityProperty property = dataEntityType.findProperty(amountNumberArr[0]);
                    if (property != null && !StringUtils.isEmpty(property.getAlias())) {
                        lineCfgList.add(lineCfg);
                        DynamicExtractFieldValueSetData amountCfg = lineCfg.getAmountCfg();
                        DynamicExtractFieldValueSetData currencyCfg = lineCfg.getCurrencyCfg();
                        // A missing amount or currency config leaves its handle null in the pair.
                        IGetValueHandle amountHandle = null == amountCfg ? null : GetValueHandleFactory.getGetValueHandle(amountCfg);
                        IGetValueHandle currencyHandle = null == currencyCfg ? null : GetValueHandleFactory.getGetValueHandle(currencyCfg);
                        getValueHandleMap.put(lineCfg.getId(), new PairTuple<>(amountHandle, currencyHandle));
                    } else {
                        lineCfgNotFoundAmountFieldList.add(lineCfg);
                    }
                }
            }
            // When no config in the group can be built, no dataset is queried. An error row is
            // written for each source entry id and each not-found config, and the loop moves to
            // the next group.
            if (lineCfgList.isEmpty()) {
                for (Long billId : buildEvtContext.getSourceEntryIds()) {
                    for (EventRuleLineCfg lineCfg : lineCfgNotFoundAmountFieldList) {
                        if (notFoundAmountBillIdsMap.computeIfAbsent(lineCfg.getId(), k -> new HashSet<>(8)).add(billId)) {
                            BuildEvtDataUtil.addNotFoundAmountFailRow(buildEvtContext, billId, lineCfg);
                            int lineErrSize = lineTmpParamBuffer.moveToNextParamRow();
                            if (lineErrSize >= this.lineSaveBatchSize) {
                                BuildEvtDataUtil.saveEventDataLine(buildEvtContext);
                            }
                        }
                    }
                }
                continue;
            }
            // The field aliases for the line query are derived from the group's aliases together
            // with the configs whose amount field was not found.
            BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos = BuildEvtDataUtil.filterAmountFields(lineCfgNotFoundAmountFieldList, eventRuleLineGroup.getFieldAliasInfos());
            try (DataSet dataset = BuildEvtDataUtil.getLineDataset(buildEvtContext, fieldAliasInfos, eventRuleLineGroup.getOrderBy())) {
                while (dataset.hasNext()) {
                    Row currRow = dataset.next();
                    // Rows with a null or zero pk are skipped before any error row or line is
                    // written.
                    Long srcBillEntryId = currRow.getLong(pkName);
                    if (null == srcBillEntryId || 0 == srcBillEntryId) {
                        continue;
                    }
                    buildEvtContext.setCurrRowBillId(srcBillEntryId);

                    // Each data row also records a not-found error for every unbuildable config,
                    // removing duplicates through the per-config sets.
                    for (EventRuleLineCfg lineCfg : lineCfgNotFoundAmountFieldList) {
                        if (notFoundAmountBillIdsMap.computeIfAbsent(lineCfg.getId(), k -> new HashSet<>(8)).add(srcBillEntryId)) {
                            BuildEvtDataUtil.addNotFoundAmountFailRow(buildEvtContext, srcBillEntryId, lineCfg);
                            int lineErrSize = lineTmpParamBuffer.moveToNextParamRow();
                            if (lineErrSize >= this.lineSaveBatchSize) {
                                BuildEvtDataUtil.saveEventDataLine(buildEvtContext);
                            }
                        }
                    }

                    for (EventRuleLineCfg lineCfg : lineCfgList) {
                        if (null == lineCfg.getEnable() || !lineCfg.getEnable()) {
                            continue;
                        }
                        // 取出当前分录pk
                        Long currRowSrcBillEntryId = currRow.getLong(lineCfg.fetchAmountPKAlias());
                        if (null == currRowSrcBillEntryId || 0 == currRowSrcBillEntryId) {
                            continue;
                        }
                        // A line is skipped when this entry pk equals the last pk stored for the
                        // config. For pks 5, 5, 7, 5 lines are built for the first 5, for 7 and
                        // for the last 5.
                        boolean isAlreadyBuildLine = checkMemEvtLine(buildEvtContext, lineCfg, currRowSrcBillEntryId);
                        if (isAlreadyBuildLine) {
                            continue;
                        }

                        // A true key in the result marks the line as an error, which is counted
                        // against its head.
                        PairTuple<Boolean, String> lineResult = BuildEvtDataUtil.buildEvtLine(buildEvtContext, currRow, lineCfg, fieldAliasInfos, getValueHandleMap);
                        //事件头统计
                        EvtHeadInfo evtHeadInfo = buildEvtContext.getEvtHeadInfoMap().get(srcBillEntryId);
                        evtHeadInfo.addTotalEvtLineCnt();
                        if (lineResult.getKey()) {
                            evtHeadInfo.addErrEvtLineCnt();
                        }
                        int lineSize = lineTmpParamBuffer.moveToNextParamRow();
                        if (lineSize >= this.lineSaveBatchSize) {
                            BuildEvtDataUtil.saveEventDataLine(buildEvtContext);
                        }
                    }
                    buildEvtContext.setLastRowBillId(srcBillEntryId);
                }
            } catch (Exception e) {
                isError = true;
                exception = e;
            }
            if (isError) {
                break;
            }
        }
        // Lines buffered before the failure are saved, then the original exception is rethrown.
        if (isError) {
            BuildEvtDataUtil.saveEventDataLine(buildEvtContext);
            throw exception;
        }
        // The finish flag is set before the final save, which writes what remains in the buffer.
        buildEvtContext.setFinish(true);
        BuildEvtDataUtil.saveEventDataLine(buildEvtContext);
        List<Long> successEvtHeadIds = new LinkedList<>();
        for (Map.Entry<Long, EvtHeadInfo> entry : buildEvtContext.getEvtHeadInfoMap().entrySet()) {
            // A head counts as successful only when it has no error lines and its line status flag
            // was set.
            if (entry.getValue().getErrEvtLineCnt() == 0 && entry.getValue().isEvtLineStatusFlushDBFlag()) {
                successEvtHeadIds.add(entry.getValue().getEvtHeadId());
            }
        }
        return successEvtHeadIds;
    }

    /**
     * Delegates to the utility; a true result means the head for the current row is already built.
     */
    private boolean checkMemEvtHead(BuildEvtContext buildEvtContext) {
        return BuildEvtDataUtil.checkLastBillFinished(buildEvtContext);
    }

    /**
     * Map<id,EvtHeadInfo>
     *
     * @param evtEntryInfoList
     * @return
     */
    private Map<Long, EvtHeadInfo> genEvtHeadInfoMap(List<EvtEntryInfo> evtEntryInfoList) {
        // Keyed by source entry id; if two heads share a source entry id, the later one replaces
        // the earlier.
        Map<Long, EvtHeadInfo> evtHeadIdsMap = new HashMap<>(evtEntryInfoList.size());
        for (EvtEntryInfo evtEntryInfo : evtEntryInfoList) {
            EvtHeadInfo evtHeadInfo = new EvtHeadInfo();
            evtHeadInfo.setBillId(evtEntryInfo.getSourceEntryId());
            evtHeadInfo.setEvtHeadId(evtEntryInfo.getEvtPkId());
            evtHeadIdsMap.put(evtEntryInfo.getSourceEntryId(), evtHeadInfo);
        }
        return evtHeadIdsMap;
    }

    /**
     * 判断当前分录pk是否与该行配置上一行的分录pk相同
     *
     * @param buildEvtContext
     * @param lineCfg
     * @param currRowSrcBillEntryId
     * @return
     */
    private boolean checkMemEvtLine(BuildEvtContext buildEvtContext, EventRuleLineCfg lineCfg, Long currRowSrcBillEntryId) {
        // 从缓存取出上一行分录pk
        Long lastRowSrcBillEntryId = buildEvtContext.getLastRowSrcBillEntryIdMap().get(lineCfg.getId());
        // The stored pk is keyed by line config id and lives in this call's context; on the first
        // call it is null, so the line is built.
        if (!Objects.equals(lastRowSrcBillEntryId, currRowSrcBillEntryId)) {
            // 当前行是该Key值的第一条事件行
            buildEvtContext.getLastRowSrcBillEntryIdMap().put(lineCfg.getId(), currRowSrcBillEntryId);
            return false;
        }
        return true;
    }

    /**
     * Replaces the callback; passing null stops buildEvtData from creating lines, so only heads
     * are saved.
     */
    public void setExecuteFunctions(BiConsumer<FahEvtTaskParam, List<Long>> buildEvtLineByTaskAndEvtHeadIds) {
        this.buildEvtLineByTaskAndEvtHeadIds = buildEvtLineByTaskAndEvtHeadIds;
    }

}
