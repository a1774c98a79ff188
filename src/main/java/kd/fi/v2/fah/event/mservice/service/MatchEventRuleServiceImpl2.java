/*
 * Routes a batch of bills of one bill type through that type's dispatch schemes and turns each
 * match into event-generation job parameters for a caller-supplied consumer. First, each bill's
 * purpose-organization value picks a dispatch scheme. Then each value zone of that scheme is
 * queried row by row, and the row's condition-field values are looked up in the zone's rule map.
 * Matched rows collect per event-generation rule group, and each group is flushed to the consumer
 * whenever it fills a batch and once more at the end. Bills with no scheme, no valid rule, or a
 * rule that says no event is needed are written to their own skip, failure or no-event records.
 */
package kd.fi.v2.fah.event.mservice.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.service.IMatchEventRuleService;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.DebugTrace;
import kd.fi.v2.fah.cache.threadcache.EvtRuleThreadCache;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.dao.event.FahNoEvtBillsDao;
import kd.fi.v2.fah.datasource.QueryDataSourceFactory;
import kd.fi.v2.fah.dto.FahTaskNoEvtBillInfo;
import kd.fi.v2.fah.event.EventDispatchResult;
import kd.fi.v2.fah.event.EventGenerateParam;
import kd.fi.v2.fah.event.FahEvtTaskParam;
import kd.fi.v2.fah.job.IFahJobContext;
import kd.fi.v2.fah.models.event.dispatch.ConditionField;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchScheme;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchSchemeCollection;
import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;
import kd.fi.v2.fah.models.event.dispatch.ValueZone;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.util.BuildEvtDataUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Each instance holds only configuration read once at construction. All per-batch state lives in
 * local variables of dispatchSchemeEvtRules, so one call shares nothing with another.
 */
public class MatchEventRuleServiceImpl2 implements IMatchEventRuleService {

    private static final Log logger = LogFactory.getLog(MatchEventRuleServiceImpl2.class);

    private final FahEventGenOprEnum eventGenOprEnum;


    /**
     * Read from system parameters when the object is created, with a default of 999. A non-numeric
     * setting makes construction throw NumberFormatException.
     */
    private final int dispatchResultBatchSize = Integer.parseInt(SysParamConfig.get("fah.evt.dispatchResultBatchSize", "999"));

    /**
     * Caps how many distinct unmatched-condition messages are kept per bill. The default is 100.
     */
    private final int maxUnMatchEvtRuleMsgCount = Integer.parseInt(SysParamConfig.get("fah.evt.maxUnMatchEvtRuleMsgCount", "100"));

    public MatchEventRuleServiceImpl2(FahEventGenOprEnum eventGenOprEnum) {
        this.eventGenOprEnum = eventGenOprEnum;
    }

    @Override
    public void dispatchSchemeEvtRules(String billType, Collection<Long> billIds, IFahJobContext fahJobContext, Consumer<EventGenerateParam> consumer) {
        // Keyed by event-generation rule group id. It holds the pending bills and entries for each
        // group until they are flushed by handleDispatchResult or by the final loop below.
        Map<Long, EventDispatchResult> resultMap = new HashMap<>(8);
        // Computed once per call from the bill type prefix, and passed into every generated
        // parameter.
        PairTuple<Integer, Long> srcSysTuple = getSrcSystemInfo(billType);

        // 通过单据类型,获取关联的分流规则集
        EventDispatchSchemeCollection eventDispatchSchemeCollection = EvtRuleThreadCache.getEvtDisSchemeCollCfgCached(billType);

        // The short-circuit order matters: the collection is checked for null before its org field
        // and org map are read. If any check fails, no bill can be routed, so all input ids are
        // recorded as skipped and nothing reaches the consumer.
        if (null == eventDispatchSchemeCollection//分流方案集配置不存在
                || StringUtils.isEmpty(eventDispatchSchemeCollection.getBillOrgValueSource())//分流方案集的用途组织字段未配置
                || null == eventDispatchSchemeCollection.getOrgToDispatchScheme()
                || CollectionUtils.isEmpty(eventDispatchSchemeCollection.getOrgToDispatchScheme().keySet())) {//启用且有效的分流方案都未配置
            String noFoundEnableDispatchRule = ResManager.loadKDString("\u5355\u636e\u672a\u914d\u7f6e\u5206\u6d41\u89c4\u5219\uff0c\u6216\u5206\u6d41\u89c4\u5219\u88ab\u7981\u7528\uff0c\u6216\u672a\u914d\u7f6e\u7ec4\u7ec7\u53d6\u503c\u5b57\u6bb5\u3002",
                    "MatchEventRuleServiceImpl_02", "fi-ai-mservice");
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr(noFoundEnableDispatchRule);
            // 记录哪些单据没有分流规则
            final HashMap<BillDataProcessErrorCategoryEnum, Collection<Long>> skipBillIdsMap = new HashMap<>(1);
            skipBillIdsMap.put(BillDataProcessErrorCategoryEnum.UNMATCHED_DISPATCH_RULE, billIds);
            BuildEvtDataUtil.saveSkipBills(fahJobContext.getRequestId(), billType, skipBillIdsMap);
            return;
        }
        // 执行分流规则, 找到匹配的分流规则
        // key1: 分流规则id,value: 根据用途组织分组的单据id分组
        final Map<Long, Map<Long, List<Long>>> orgDispatchBillIds = getDispatchBillIds(eventDispatchSchemeCollection, billIds);

        // Splits the input into bills grouped by dispatch id and bills that got no dispatch id at
        // all. Bills dropped by the org filter or by an org without a scheme fall into the second
        // set.
        PairTuple<Map<Long, Set<Long>>, Set<Long>> matchedAndUnMatchDispatchRuleBillIds = checkUnMatchDispatchRule(billIds, orgDispatchBillIds);
        if (matchedAndUnMatchDispatchRuleBillIds.getValue().size() > 0) {//有未匹配分流规则的单据
            logger.info("buildEventData_unMatchDispatchRuleBillIds.size:{}", matchedAndUnMatchDispatchRuleBillIds.getValue().size());
            fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_unMatchDispatchRuleBillIds.size: %d", matchedAndUnMatchDispatchRuleBillIds.getValue().size()));

            // 记录哪些单据没有分流规则
            final HashMap<BillDataProcessErrorCategoryEnum, Collection<Long>> skipBillIdsMap = new HashMap<>(1);
            skipBillIdsMap.put(BillDataProcessErrorCategoryEnum.UNMATCHED_DISPATCH_RULE, matchedAndUnMatchDispatchRuleBillIds.getValue());
            BuildEvtDataUtil.saveSkipBills(fahJobContext.getRequestId(), billType, skipBillIdsMap);

        }
        // The matched groups are only logged here. Actual routing below iterates
        // orgDispatchBillIds directly.
        if (matchedAndUnMatchDispatchRuleBillIds.getKey().size() > 0) {
            for (Map.Entry<Long, Set<Long>> dispatchGroups : matchedAndUnMatchDispatchRuleBillIds.getKey().entrySet()) {
                logger.info("buildEventData_DispatchRuleId: {}, matchDispatchRuleBillIds.size: {}", dispatchGroups.getKey(), dispatchGroups.getValue().size());
                fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_DispatchRuleId: %d, matchDispatchRuleBillIds.size: %d", dispatchGroups.getKey(), dispatchGroups.getValue().size()));
            }
        }
        // One timestamp for the whole call, so every rule's effective and expiry dates are tested
        // against the same instant.
        final Date date = new Date();
        // 通过分流规则获取到生成方案的规则组，并将其生成事件生成作业参数,以供生成事件
        // unMatch any EvtRule billIds
        final Map<Long, Map<Long, Set<String>>> unMatchEvtRuleBillIdsMap = new HashMap<>(orgDispatchBillIds.size());
        // Collected across all schemes and zones, then saved in a single call at the end.
        List<FahTaskNoEvtBillInfo> noEvtBillInfoList = new ArrayList<>(8);
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : orgDispatchBillIds.entrySet()) {
            Long dispatchId = entry.getKey();
            Map<Long, List<Long>> billIdOrgGroup = entry.getValue();
            // Flattens the per-org lists into one set of bill ids per dispatch scheme, so each
            // value zone needs a single query.
            Set<Long> allBillIds = billIdOrgGroup.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            Map<Long, Set<String>> unMatchBillIds = new HashMap<>(allBillIds.size());
            // Registered before any row is read, so a dispatch id with no failures still appears
            // with an empty map. The final loop skips such entries.
            unMatchEvtRuleBillIdsMap.put(dispatchId, unMatchBillIds);

            // 通过分流方案id,获取分流方案
            EventDispatchScheme eventDispatchScheme = EvtRuleThreadCache.getEvtDisSchemeCfgCached(dispatchId);
            // 遍历分流方案的值域，查询对应的条件字段的值
            for (ValueZone valueZone : eventDispatchScheme.getDefinedValueZones()) {
                // One dataset per value zone. A bill with several entries in that zone yields
                // several rows, and each row is matched on its own.
                DataSet dataSet = BuildEvtDataUtil.getDatasetForDispatch(eventDispatchScheme.getSrcBillType(),
                        valueZone.getSelector(), valueZone.getOrderBy(), eventDispatchScheme.getBillPkField(), allBillIds);
                try (dataSet) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // The bill id and org are read from the fixed aliases "fid" and "forgid".
                        // The bill number and entry id come from scheme- and zone-specific names.
                        Long billId = row.getLong("fid");
                        String billNo = row.getString(eventDispatchScheme.getBillNoField());
                        Long billEntryId = row.getLong(valueZone.getBillEntryIdAlias());
                        Long orgId = row.getLong("forgid");
                        // The lookup key is the list of condition values as strings, in the order
                        // of getOrgConditionFieldList. With no condition fields the key is an
                        // empty list.
                        List<Object> conditionValueList = new LinkedList<>();
                        // 单据的条件字段值
                        List<ConditionField> conditionFields = valueZone.getOrgConditionFieldList();
                        if (CollectionUtils.isNotEmpty(conditionFields)) {
                            for (ConditionField conditionField : conditionFields) {
                                conditionValueList.add(row.getString(conditionField.getAlias()));
                            }
                        }
                        // 首先从用途组织维度缓存查找分流规则，如果不能找到，则从分流方案默认组织维度缓存查找
                        BaseMutableArrayMapStorage<List<Object>, EventDispatchRuleData> eventDispatchRuleDataMap = valueZone.getLookupRuleMap().get(orgId);
                        EventDispatchRuleData eventDispatchRuleData = null == eventDispatchRuleDataMap ? null : eventDispatchRuleDataMap.get(conditionValueList);
                        // The fallback runs only when the org-specific lookup gave nothing. An
                        // org-specific rule always wins, even if it later fails the date checks.
                        if (null == eventDispatchRuleData) {
                            eventDispatchRuleDataMap = valueZone.getLookupRuleMap().get(eventDispatchScheme.getDefaultOrg());
                            eventDispatchRuleData = null == eventDispatchRuleDataMap ? null : eventDispatchRuleDataMap.get(conditionValueList);
                        }
                        // 以下三种情况将按照未匹配事件生成规则单据处理
                        // 1、值域未找到合适的规则数据
                        // 2、规则数据未生效或失效
                        // 3、需要生成事件，但规则组不存在或未配置目标事件生成规则
                        if (null == eventDispatchRuleData ||
                                eventDispatchRuleData.getEffectDate().after(date) || eventDispatchRuleData.getExpireDate().before(date)
                                || "1".equals(eventDispatchRuleData.getNeedGenEvt()) && (null == eventDispatchRuleData.getEventGenRuleGrp()
                                || CollectionUtils.isEmpty(eventDispatchRuleData.getEventGenRuleGrp().getTargetEvtGenRules()))
                        ) {
                            // Reaches here when no rule was found, when the rule's effect date is
                            // after now or its expire date is before now, or when the rule needs
                            // an event but has no group or no target rules. Since && binds tighter
                            // than ||, the group check applies only to rules whose flag is "1".
                            String unMatchConditionFieldValue = BuildEvtDataUtil.buildUnMatchConditionFieldValue(billType, valueZone, conditionFields, conditionValueList);
                            // The LinkedHashSet drops duplicate messages for the same bill and
                            // keeps them in first-seen order. One bill can fail on several rows or
                            // zones.
                            Set<String> msgSet = unMatchBillIds.computeIfAbsent(billId, k -> new LinkedHashSet<>());
                            // For example, with the default cap of 100, a bill's 101st distinct
                            // message is dropped. The bill is still recorded as unmatched.
                            if (msgSet.size() < maxUnMatchEvtRuleMsgCount) {
                                msgSet.add(unMatchConditionFieldValue);
                            }
                            // The detailed per-row error is only logged when debug tracing is on.
                            // This keeps large batches from flooding the task log.
                            if (DebugTrace.enable()) {
                                String dispatchUnMatchGenRule = String.format(ResManager.loadKDString("%1$s\uff0c\u8bf7\u68c0\u67e5\u6761\u4ef6\u914d\u7f6e\u6216\u65e5\u671f\u914d\u7f6e\uff0c\u5355\u636eID\uff1a\u201c%2$d\u201d\uff0c\u5355\u636e\u4f53\u201c%3$s\u201dID\uff1a\u201c%4$d\u201d\u3002",
                                        "MatchEventRuleServiceImpl_01", "fi-ai-mservice"), unMatchConditionFieldValue, billId, valueZone.getEntityName(), billEntryId);
                                fahJobContext.getFahBgTaskLogger().addDetailEntryErr(dispatchUnMatchGenRule);
                            }
                            // An unmatched row adds nothing to resultMap, but other rows of the
                            // same bill can still match.
                            continue;
                        }
                        // 不需要生成事件的单据， 需要记录到不需要生成事件的单据表中
                        if (!"1".equals(eventDispatchRuleData.getNeedGenEvt())) {
                            // Any flag value other than "1", including null, means the row is
                            // recorded as needing no event rather than as a failure.
                            String noNeedGenEvtConditionFieldValue = BuildEvtDataUtil.buildConditionFieldValue(conditionFields, conditionValueList);
                            FahTaskNoEvtBillInfo noEvtBillInfo = new FahTaskNoEvtBillInfo();
                            noEvtBillInfo.setRequestId(fahJobContext.getRequestId());
                            noEvtBillInfo.setBillInfo(billType, billId, billNo, valueZone.getEntityName(), billEntryId);
                            // The dispatch version is always passed as 0 here.
                            noEvtBillInfo.setDispatchIdAndVersion(dispatchId, 0);
                            noEvtBillInfo.setMsg(noNeedGenEvtConditionFieldValue);
                            noEvtBillInfoList.add(noEvtBillInfo);
                            if (DebugTrace.enable()) {
                                String noNeedGenEvtConditionFieldValueLog = BuildEvtDataUtil.buildNoNeedGenEvtConditionFieldValue(billType, valueZone, conditionFields, conditionValueList);
                                String noNeedGenEvtLogMsg = String.format(ResManager.loadKDString("%1$s\uff0c\u5355\u636eID\uff1a\u201c%2$d\u201d\uff0c\u5355\u636e\u4f53\u201c%3$s\u201dID\uff1a\u201c%4$d\u201d\u3002",
                                        "MatchEventRuleServiceImpl_03", "fi-ai-mservice"), noNeedGenEvtConditionFieldValueLog, billId, valueZone.getEntityName(), billEntryId);
                                fahJobContext.getFahBgTaskLogger().addDetailEntryWarning(noNeedGenEvtLogMsg);
                            }
                            continue;
                        }
                        // 匹配到规则，通过事件生成规则对象生成事件
                        EventGenRuleGrp eventGenRuleGrp = eventDispatchRuleData.getEventGenRuleGrp();
                        // Only rows that passed every check reach this point. They accumulate
                        // under their rule group and may trigger an immediate batch flush.
                        handleDispatchResult(resultMap, consumer, eventDispatchScheme.getSrcBillType(), valueZone.getEntityName(), billId,
                                billEntryId, eventGenRuleGrp, srcSysTuple, fahJobContext);
                    }
                }
            }
        }

        // Final flush for each group's leftovers below the batch size. Groups emptied by an
        // earlier flush are skipped inside buildEventGenerateParams.
        for (EventDispatchResult eventDispatchResult : resultMap.values()) {
            buildEventGenerateParams(eventDispatchResult, srcSysTuple, consumer, fahJobContext);
        }

        // Failures are saved per dispatch id, because the save call takes the dispatch id, with
        // version 0.
        for (Map.Entry<Long, Map<Long, Set<String>>> unMatchAnyEvtRuleBillIdsEntry : unMatchEvtRuleBillIdsMap.entrySet()) {
            Long dispatchId = unMatchAnyEvtRuleBillIdsEntry.getKey();
            Map<Long, Set<String>> unMatchAnyEvtRuleBillIds = unMatchAnyEvtRuleBillIdsEntry.getValue();

            logger.info("buildEventData_unMatchEvtRuleBillIds.size:{} , dispatchId: {}", unMatchAnyEvtRuleBillIds.size(), dispatchId);
            // Dispatch ids whose rows all matched still have an empty map, registered earlier, so
            // they are logged but not saved.
            if (unMatchAnyEvtRuleBillIds.isEmpty()) {
                continue;
            }
            fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("buildEventData_unMatchEvtRuleBillIds.size: %d, dispatchId: %d, unMatchAnyEvtRuleBillIds: %s", unMatchAnyEvtRuleBillIds.size(), dispatchId, unMatchAnyEvtRuleBillIds));

            BuildEvtDataUtil.saveFailBillsUnMatchEvtRule(fahJobContext.getRequestId(), billType, dispatchId, 0, unMatchAnyEvtRuleBillIds, BillDataProcessErrorCategoryEnum.UNMATCHED_GEN_RULE);

        }

        // Runs after all dispatching, so no-event records are written even if the consumer
        // produced nothing.
        FahNoEvtBillsDao.saveNoEvtBillInfoList(noEvtBillInfoList);
    }

    /**
     * 检查单据是否匹配分流规则，返回按分流规则分组的已匹配单据id及未匹配任何分流规则的单据id
     */
    private PairTuple<Map<Long, Set<Long>>, Set<Long>> checkUnMatchDispatchRule(Collection<Long> ids, Map<Long, Map<Long, List<Long>>> orgDispatchBillIds) {
        // 匹配到分流规则的单据id
        Set<Long> matched = new HashSet<>(ids.size());
        // The dispatch ids here reflect only bills the query actually returned under an org that
        // has a scheme.
        Map<Long, Set<Long>> matchedMap = new HashMap<>(orgDispatchBillIds.size());

        for (Map.Entry<Long, Map<Long, List<Long>>> dispatchMapEntry : orgDispatchBillIds.entrySet()) {
            for (List<Long> matchedIds : dispatchMapEntry.getValue().values()) {
                // Empty per-org lists add nothing and create no entry for the dispatch id.
                if (matchedIds.size() == 0) {
                    continue;
                }
                matched.addAll(matchedIds);
                matchedMap.computeIfAbsent(dispatchMapEntry.getKey(), k -> new HashSet<>(16)).addAll(matchedIds);
            }
        }
        Set<Long> idSet = new HashSet<>(ids);
        // For example, ids {1,2,3} with dispatch 10 grouping org 7 to [1,2] give matched
        // {10:{1,2}} and unmatched {3}.
        idSet.removeAll(matched);
        return new PairTuple<>(matchedMap, idSet);
    }

    /**
     * 处理分流结果分组，于长度达到分批参数的值后或全批次处理后,处理事件生成
     */
    private void handleDispatchResult(Map<Long, EventDispatchResult> resultMap, Consumer<EventGenerateParam> consumer,
                                      String srcBillType,
                                      String entityName, Long fid, Long billEntryId, EventGenRuleGrp eventGenRuleGrp,
                                      PairTuple<Integer, Long> srcSysTuple, IFahJobContext fahJobContext) {
        // Groups are keyed only by rule group id. The first call for a group fixes its dispatch
        // id, bill type, target rules and entity name, and later rows of that group reuse them.
        EventDispatchResult eventDispatchResult = resultMap.computeIfAbsent(eventGenRuleGrp.getId(),
                k -> new EventDispatchResult(eventGenRuleGrp.getDispatchId(), eventGenRuleGrp.getId(),
                        srcBillType, eventGenRuleGrp.getTargetEvtGenRules(), entityName));
        // A bill with several matching entries is added once per entry. billEntryIdMap also
        // records which entries belong to each bill.
        eventDispatchResult.getBillIds().add(fid);
        eventDispatchResult.getBillEntryIds().add(billEntryId);
        eventDispatchResult.getBillEntryIdMap().computeIfAbsent(fid, k -> new LinkedList<>()).add(billEntryId);
        // Counts entries, not bills. With the default of 999, the 999th entry added to a group
        // flushes it, and the cleared group then starts filling again.
        if (eventDispatchResult.getBillEntryIds().size() >= dispatchResultBatchSize) {
            buildEventGenerateParams(eventDispatchResult, srcSysTuple, consumer, fahJobContext);
        }
    }

    /**
     * Emits one parameter per generation rule id of the group. Every parameter carries the same
     * bill and entry ids, and the group's id collections are cleared afterwards.
     */
    private void buildEventGenerateParams(EventDispatchResult eventDispatchResult, PairTuple<Integer, Long> srcSysTuple, Consumer<EventGenerateParam> consumer,
                                          IFahJobContext fahJobContext) {
        // Skips groups that were just flushed by handleDispatchResult and are empty at the final
        // pass.
        if (eventDispatchResult.getBillEntryIds().isEmpty()) {
            return;
        }
        // 处理分流结果数据，生成事件生成的job参数
        for (Long genRuleId : eventDispatchResult.getGenRuleIds()) {
            EventGenerateParam eventGenerateParam = new EventGenerateParam();
            // Dispatch version 0 and the group's bill type identify the task. The job context
            // supplies no version.
            eventGenerateParam.setFahEvtTaskParam(new FahEvtTaskParam(eventDispatchResult.getDispatchId(), 0, eventDispatchResult.getBillType()));
            eventGenerateParam.setRuleId(genRuleId);
            eventGenerateParam.setSrcSysType(srcSysTuple.getKey());
            eventGenerateParam.setSrcSysId(srcSysTuple.getValue());
            // Copies into new LinkedHashSets, so the sets handed to the consumer are unaffected by
            // the clear that follows.
            eventGenerateParam.setBillIds(new LinkedHashSet<>(eventDispatchResult.getBillIds()));
            eventGenerateParam.setSourceEntry(eventDispatchResult.getSourceEntry());
            eventGenerateParam.setBillEntryIds(new LinkedHashSet<>(eventDispatchResult.getBillEntryIds()));
            // 交给消费者处理
            consumer.accept(eventGenerateParam);
            // The full parameter is serialized to JSON only under debug tracing, since it can hold
            // up to a batch of ids.
            if (DebugTrace.enable()) {
                fahJobContext.getFahBgTaskLogger().addDetailEntry("eventGenerateParam:" + JSON.toJSONString(eventGenerateParam));
            }
        }
        // 处理完成后，清空当前分流结果分组中的数据
        eventDispatchResult.getBillIds().clear();
        // Only the two id collections are emptied. The group object stays in resultMap and keeps
        // its fixed scheme data for later rows.
        eventDispatchResult.getBillEntryIds().clear();
    }

    /**
     * 执行分流规则, 找到匹配的分流规则
     *
     * @param eventDispatchSchemeCollection 分流方案集配置
     * @param ids                           单据id
     * @return 根据分流规则和组织字段分组的单据id
     */
    private Map<Long, Map<Long, List<Long>>> getDispatchBillIds(EventDispatchSchemeCollection eventDispatchSchemeCollection, Collection<Long> ids) {
        // select pk fid, org org
        String select = String.join(",", eventDispatchSchemeCollection.getPrimaryKey(), eventDispatchSchemeCollection.getBillOrgValueSource());
        // 根据用途组织字段的值分组单据
        // 组织数量过多时不加组织过滤条件
        QFilter orgIdsFilter = eventDispatchSchemeCollection.getOrgToDispatchScheme().size() < 5000 ?
                new QFilter(eventDispatchSchemeCollection.getBillOrgValueSource(), "in", eventDispatchSchemeCollection.getOrgToDispatchScheme().keySet()) : null;

        // key1: 分流规则id,value: 根据用途组织分组的单据id分组
        final Map<Long, Map<Long, List<Long>>> orgDispatchBillIds = new LinkedHashMap<>();
        // Selects only the primary key and the purpose-org field. The -1 limit argument is passed
        // straight to queryBillDataInfo.
        try (DataSet dataset = QueryDataSourceFactory.getQueryDataSource(eventDispatchSchemeCollection.getSrcBillType()).queryBillDataInfo(new ArrayList<>(ids), orgIdsFilter, select, null, -1)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                // The org filter above is built only when there are fewer than 5000 orgs. For
                // example, 4999 orgs gives an "in" filter, while 5000 gives null, and every bill
                // is returned for filtering here instead.
                Long useOrgId = row.getLong(eventDispatchSchemeCollection.getBillOrgValueSource());
                // A null dispatch id means the bill's org has no entry in the collection's
                // org-to-scheme map.
                final Long dispatchId = eventDispatchSchemeCollection.getOrgToDispatchScheme().get(useOrgId);
                //当前组织未配置分流方案或禁用分流方案
                if (null == dispatchId) {
                    // Such bills get no group here, so checkUnMatchDispatchRule reports them as
                    // unmatched.
                    continue;
                }
                // Linked maps and lists keep dataset order, so schemes, orgs and bill ids are
                // processed in the order rows arrived.
                orgDispatchBillIds.computeIfAbsent(dispatchId, k -> new LinkedHashMap<>())
                        .computeIfAbsent(useOrgId, k -> new LinkedList<>())
                        .add(row.getLong(eventDispatchSchemeCollection.getPrimaryKey()));
            } // while
        } // dataset

        // Never null. It is empty when no row found a scheme, and then every input bill ends up
        // unmatched.
        return orgDispatchBillIds;
    }

    /**
     * 根据单据类型前缀区分数据来源系统类型及来源系统id
     */
    private PairTuple<Integer, Long> getSrcSystemInfo(String billType) {
        long srcSysId = 0L;
        // Only the "fah_e_" prefix gives type 1. Any other bill type gives type 0.
        Integer srcSysType = billType.startsWith("fah_e_") ? 1 : 0;
        // A non-zero type is paired with the fixed id 1001.
        if (srcSysType != 0) {
            srcSysId = 1001L;
            return new PairTuple<>(srcSysType, srcSysId);
        }

        // The default pairing is type 0 with id 0.
        return new PairTuple<>(srcSysType, srcSysId);
    }

}
