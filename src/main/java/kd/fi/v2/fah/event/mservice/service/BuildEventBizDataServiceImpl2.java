/*
 * Builds business-dimension value rows for accounting event lines that are still in temporary
 * storage. Events are grouped by generation rule, and also by organization when the system
 * parameter is on. For each group the code reads the event lines, queries the source bill fields
 * that each rule line maps to dimensions, and validates each value into one row per line. Rows are
 * buffered in simple-table storages and flushed in batches through saveDimValue; then one
 * transaction activates the rows and updates event statuses. Both entry points must reset
 * eventNumAndBizDataStatusMap and transId before buildEventBizData, because every later step reads
 * these shared fields.
 */
package kd.fi.v2.fah.event.mservice.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.bd.util.DebugTrace;
import kd.fi.v2.fah.cache.cacheservice.XLARuleThreadCache;
import kd.fi.v2.fah.cache.threadcache.EvtRuleThreadCache;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.event.BizDataStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventHeadStatusEnum;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dim.service.DimValueSaveService;
import kd.fi.v2.fah.event.mservice.util.BuildEventBizDataUtil;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.log.FahBgTaskLogger;
import kd.fi.v2.fah.meta.BizDataSimpleTableMeta;
import kd.fi.v2.fah.models.event.eventrule.BizDimGetValueCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpItemDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpTypeCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimTypeCustomCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EventRuleLineCfg;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.sqlbuilder.IAddSqlColumn;
import kd.fi.v2.fah.storage.tables.impl.SimpleTableColStorage;
import kd.fi.v2.fah.storage.tables.impl.SimpleTableManager;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.OperationLogUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 创建事件行的维度数据
 *
 */
public class BuildEventBizDataServiceImpl2 {
    private static final Log logger = LogFactory.getLog(BuildEventBizDataServiceImpl2.class);
    /**
     * System parameter key read once in the constructor; only the exact value "1" turns on
     * grouping by organization, and any other value or an absent one leaves all events of a rule
     * in one group.
     */
    private static final String CREATE_BIZ_DATA_GROUP_BY_ORG = "createBizDataGroupByOrg";
    /**
     * 创建业务维度批量大小
     */
    private static final String CREATE_BIZ_DATA_BATCH_SIZE = "fah.evt.createBizDataBatchSize";
    /**
     * Used when the batch-size parameter is absent; the chosen text goes through Integer.parseInt,
     * so a non-numeric parameter value makes the constructor throw.
     */
    private static final String DEFAULT_BATCH_SIZE = "2000";
    /**
     * Filler written for any dimension that is disabled, unmapped, empty or invalid, so no column
     * is left null; Bool values avoid it by mapping true and false to 1 and -1.
     */
    private static final Long defaultValue = 0L;

    /**
     * Receives the per-event result messages built at the very end of buildEventBizData from
     * eventNumAndBizDataStatusMap.
     */
    private final OperationResult opResult;

    private final boolean groupByOrg;

    /**
     * Localized messages are loaded once here and copied into the per-dimension error JSON of each
     * failed row.
     */
    private final String dataTypeIsNull;
    private final String dataTypeNotMatch;
    private final String bigDecimalOverLength;
    /**
     * Batch identifier handed to the table metadata and to the activation step;
     * buildEventBizDimData sets it to the current time in milliseconds, and
     * buildEventBizDimDataByGrp sets it to the request id.
     */
    private long transId;
    private final SimpleTableManager<BizDataSimpleTableMeta> simpleTableManager;
    private final DimValueSaveService saveService;
    /**
     * One value drives two thresholds: pending event lines per rule-line group before they are
     * processed, and buffered rows per storage before they are flushed.
     */
    private final int createBizDataBatchSize;

    /**
     * Largest dimension count of any group type handled so far, passed to activation; it only
     * grows and is never reset here, so a reused instance carries the highest value across calls.
     */
    private int maxDimCnt;

    /**
     * Event id to (event number, combined status). groupEventIds fills it with a null status, a
     * null meaning no line has written a row yet, and each processed line then ANDs its own result
     * in.
     */
    private Map<Long, Tuple<String, Boolean>> eventNumAndBizDataStatusMap;
    public BuildEventBizDataServiceImpl2(OperationResult operationResult) {
        this.opResult = operationResult;
        groupByOrg = "1".equals(SysParamConfig.getFromDB(CREATE_BIZ_DATA_GROUP_BY_ORG));
        // The manager gets saveDimValue as its save callback, so every table flush goes through
        // the new-transaction save below.
        simpleTableManager = new SimpleTableManager<>(this::saveDimValue);
        dataTypeIsNull = ResManager.loadKDString("单据上对应字段值为空，无法获取业务维度值。", "BuildEventBizDataServiceImpl2_1", "fi-ai-mservice", new Object[]{});
        dataTypeNotMatch = ResManager.loadKDString("数据类型不匹配，请确保取值字段中配置的字段类型与业务维度数据类型一致。"
                , "BuildEventBizDataServiceImpl2_2", "fi-ai-mservice", new Object[]{});
        bigDecimalOverLength = ResManager.loadKDString("数据类型不匹配，请确保取值字段中配置的字段类型与业务维度数据类型一致，数值类型"
                + "长度和精度符合decimal(23, 10)。", "BuildEventBizDataServiceImpl2_3", "fi-ai-mservice", new Object[]{});
        saveService = new DimValueSaveService();
        // A null parameter falls back to the default text before parsing; for example, with no
        // parameter set the batch size is 2000.
        createBizDataBatchSize = Integer.parseInt(Optional.ofNullable(SysParamConfig.getFromDB(CREATE_BIZ_DATA_BATCH_SIZE)).orElse(DEFAULT_BATCH_SIZE));
    }

    /**
     * 构建事件业务维度数据
     * @param eventIds 事件id
     */
    public void buildEventBizDimData(Collection<Long> eventIds) {
        // An empty or null input returns before any state is touched or any job log is written.
        if (CollectionUtils.isEmpty(eventIds)) {
            return;
        }
        // Each call starts a fresh status map, so results never mix with those of an earlier call
        // on the same instance.
        eventNumAndBizDataStatusMap = new HashMap<>(eventIds.size());
        // 事务
        transId = System.currentTimeMillis();

        // The background-task logger records the start with the input count and, in the finally
        // block, the end, whether or not the build fails.
        FahJobContext fahJobContext = new FahJobContext();
        fahJobContext.setFahBgTaskLogger(FahBgTaskLogger.create(BackgroundTaskTypeEnum.Common_Create_EventLine));
        fahJobContext.addStartLog("fah_event_line", eventIds.size());
        try {
            buildEventBizData(eventIds);
        } catch (Exception e) {
            // Any failure is written with its full stack trace to the task log, then replaced by a
            // generic localized business exception; the original exception is not attached to it.
            String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr("buildEventData_buildEventBizData err:" + traceMessage);
            throw new KDBizException(ResManager.loadKDString("创建业务维度错误，请查看日志。",
                    "BuildEventBizDataServiceImpl2_4", "fi-ai-mservice", new Object[]{}));
        } finally {
            fahJobContext.addEndLog();
        }
    }

    /**
     * Order of steps matters: all groups are processed, then every remaining buffered row is
     * saved, and only then does activation run, so it sees each row written in this pass.
     */
    private void buildEventBizData(Collection<Long> eventIds) {
        if (CollectionUtils.isEmpty(eventIds)) {
            return;
        }
        // 操作日志
        String opName = ResManager.loadKDString("创建业务维度", "BuildEventBizDataServiceImpl2_5", "fi-ai-mservice", new Object[]{});
        // One operation log entry is written per build, whatever the number of events.
        OperationLogUtils.addLog("fah_event", opName, opName);

        // key 生成规则+组织，value 事件id
        Map<GroupKey, List<Long>> eventIdGroups = groupEventIds(groupByOrg, eventIds);
        // Each group shares one rule model, so the rule's configuration is looked up once per
        // group rather than per event.
        for (Map.Entry<GroupKey, List<Long>> eventIdGroup : eventIdGroups.entrySet()) {
            dealSingleEventGroup(
                    eventIdGroup.getKey(),
                    eventIdGroup.getValue()
            );
        }
        // 批量保存维度表的数据
        simpleTableManager.saveTables();

        // Timing covers only the activation and status update, logged with the input size.
        long start = System.currentTimeMillis();

        // 激活维度表数据，更新事件状态
        updateEventBizDataStatus();
        long end = System.currentTimeMillis();
        logger.info("buildEventData_cost_updateEventBizDataStatus: " + (end - start) + " ms; size: " + eventIds.size());

        // 增加返回提示信息
        BuildEventBizDataUtil.createMessage(opResult, eventNumAndBizDataStatusMap);
    }

    /**
     * Activation joins the current transaction or starts one; any failure marks it for rollback
     * and is rethrown, so dimension values are activated and statuses updated together or not at
     * all.
     */
    private void updateEventBizDataStatus() {
        try (TXHandle h = TX.required()) {
            try {
                BuildEventBizDataUtil.activateDimValAndUpdateStatus1(eventNumAndBizDataStatusMap, transId, maxDimCnt);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 按事件生成规则处理单个事件组
     */
    private void dealSingleEventGroup(
            GroupKey groupKey,
            List<Long> eventIds) {
        // 事件生成模型
        EventRuleModelCfg ruleModelCfg = EvtRuleThreadCache.getEventRuleModelCfgCached(groupKey.getGenRuleId());
        // 获取单据分录分组
        Collection<EventRuleLineCfgGroup> genLineRuleEntryGroups = groupGenLineRuleByEntry(ruleModelCfg);
        // 存入对应的map，用以查询，key: 生成规则行id
        Map<Long, EventRuleLineCfgGroup> eventLineRuleIdMap = new HashMap<>(ruleModelCfg.getEventRuleLineCfgs().size());
        // Reverse index from each rule line id to the bill-entry group holding it, so each event
        // line row finds its group by the rule line that produced it.
        for (EventRuleLineCfgGroup lineCfgGroup : genLineRuleEntryGroups) {
            for (Long genEvtLineRuleId : lineCfgGroup.getEventRuleLineCfgIds()) {
                eventLineRuleIdMap.put(genEvtLineRuleId, lineCfgGroup);
            }
        }

        // 分类处理事件数据
        // key 事件组配置，value 事件行数据信息
        Map<EventRuleLineCfgGroup, List<EventDataInfo>> eventDataGroupByLineCfgGroup = new HashMap<>(8);
        // Rows come back ordered by event id and then line id, and each row is sorted into the
        // list of its rule-line group.
        DataSet dataSet = queryEventDataSet(eventIds);
        try (dataSet) {
            while (dataSet.hasNext()) {
                Row evtLineRow = dataSet.next();
                Long evtLineRuleId = evtLineRow.getLong("fsrclineruleid");
                EventDataInfo eventDataInfo = new EventDataInfo();
                eventDataInfo.setEventId(evtLineRow.getLong("fid"));
                eventDataInfo.setEventLineId(evtLineRow.getLong("fentryid"));
                eventDataInfo.setOrgId(evtLineRow.getLong("forgid"));
                eventDataInfo.setSrcBillId(evtLineRow.getLong("fsrc_billid"));
                eventDataInfo.setSrcBillEntryId(evtLineRow.getLong("fsrcbillentryid"));
                eventDataInfo.setGenEvtLineRuleId(evtLineRuleId);
                EventRuleLineCfgGroup eventRuleLineCfgGroup = eventLineRuleIdMap.get(evtLineRuleId);
                // Appending can fill a list to the batch size; the check right after then
                // processes and clears that list in place while the query is still being read,
                // which bounds memory per group.
                eventDataGroupByLineCfgGroup.computeIfAbsent(eventRuleLineCfgGroup, k -> new LinkedList<>()).add(eventDataInfo);
                // 校验批量大小。超过了直接处理
                checkEventDataGroupBatchSize(eventRuleLineCfgGroup, eventDataGroupByLineCfgGroup.get(eventRuleLineCfgGroup));
            }
        }
        // 处理事件行维度
        for (Map.Entry<EventRuleLineCfgGroup, List<EventDataInfo>> eventDataGroupByLineCfgGroupEntry : eventDataGroupByLineCfgGroup.entrySet()) {
            // A list may be empty here when a mid-stream flush cleared it and no more rows arrived
            // for that group.
            if (eventDataGroupByLineCfgGroupEntry.getValue().size() == 0) {
                continue;
            }
            // 处理事件行数据
            dealSingleLineCfgGroup(eventDataGroupByLineCfgGroupEntry.getKey(), eventDataGroupByLineCfgGroupEntry.getValue());
            // 清空
            eventDataGroupByLineCfgGroupEntry.getValue().clear();
        }
    }

    /**
     * 检查批量大小，如果超过批量大小直接处理
     */
    private void checkEventDataGroupBatchSize(EventRuleLineCfgGroup eventRuleLineCfgGroup, List<EventDataInfo> eventDataInfoList) {
        // With a batch size of 2000, the 2000th line added to a group triggers processing; the
        // cleared list stays in the map and refills from zero.
        if (eventDataInfoList.size() >= createBizDataBatchSize) {
            // 处理事件行
            dealSingleLineCfgGroup(eventRuleLineCfgGroup, eventDataInfoList);
            // 清空
            eventDataInfoList.clear();
        }
    }

    /**
     * 处理单个事件行配置组
     */
    private void dealSingleLineCfgGroup(EventRuleLineCfgGroup eventRuleLineCfgGroup,
                                        List<EventDataInfo> eventDataInfoList) {
        // 事件数据按单据分录分组
        Map<Long, List<EventDataInfo>> eventDataInfoMap = new HashMap<>();
        // Several event lines can point at the same source entry, one per rule line, so each bill
        // row is applied to every event line keyed by that entry id.
        for (EventDataInfo eventDataInfo : eventDataInfoList) {
            eventDataInfoMap.computeIfAbsent(eventDataInfo.getSrcBillEntryId(), k -> new LinkedList<>())
                    .add(eventDataInfo);
        }
        // Bill rows are fetched for the whole batch in one query, restricted to the bill ids and,
        // for entry-level groups, the entry ids of the batch.
        DataSet dataSet = queryBillData(eventRuleLineCfgGroup, eventDataInfoList);
        try (dataSet) {
            while (dataSet.hasNext()) {
                Row srcBillDataRow = dataSet.next();
                // 获取单据的分录id
                Long srcBillEntryId = srcBillDataRow.getLong(eventRuleLineCfgGroup.entryPkFieldAlias);
                // The entry id is read through the alias column, which for a header-level group is
                // the bill primary key itself.
                List<EventDataInfo> subEventDataInfoList = eventDataInfoMap.get(srcBillEntryId);
                // 对应事件行写入业务维度
                for (EventDataInfo eventDataInfo : subEventDataInfoList) {
                    // 处理单个事件行
                    dealSingleEventLine(eventDataInfo, srcBillDataRow, eventRuleLineCfgGroup);
                }
            }
        }
    }

    /**
     * 处理单个事件行
     */
    private void dealSingleEventLine(EventDataInfo eventDataInfo,
                                     Row srcBillDataRow,
                                     EventRuleLineCfgGroup eventRuleLineCfgGroup) {
        // Rule line config of this event line, found in the group that the same rule line id was
        // indexed under.
        Long genEvtLineRuleId = eventDataInfo.getGenEvtLineRuleId();
        EventRuleLineCfg eventRuleLineCfg = eventRuleLineCfgGroup.getEventRuleLineCfg(genEvtLineRuleId);
        Long dimGrpTypeId = eventRuleLineCfg.getBizDimGrpGetValueCfgs().getDimGrpTypeId();
        // A rule line with no dimension get-value configs writes no row and leaves the event's
        // status untouched for this line.
        if (eventRuleLineCfg.getBizDimGrpGetValueCfgs().size() == 0) {
            return;
        }
        // A missing group-type config ends processing of this line the same way, logged only when
        // debug tracing is on.
        BizDimGrpTypeCfgDTO dimGrpTypeCfg = XLARuleThreadCache.getBizDimGrpTypeCfgCached(dimGrpTypeId);
        if (null == dimGrpTypeCfg) {
            // 未找到业务维度组配置
            if (DebugTrace.enable()) {
                logger.info("not found dimGrpTypeCfg, dimGrpTypeId:{}", dimGrpTypeId);
            }
            return;
        }
        // A disabled group is skipped like a missing one: no values are written for it.
        if (!dimGrpTypeCfg.getEnable()) {
            // 业务维度组配置停用
            if (DebugTrace.enable()) {
                logger.info("dimGrpTypeCfg disable, dimGrpTypeId:{}", dimGrpTypeId);
            }
            return;
        }
        // Metadata depends on the group type and transId, and the manager hands back one storage
        // per metadata, so rows of one group type in one batch share a buffer.
        BizDataSimpleTableMeta bizDataSimpleTableMeta = BuildEventBizDataUtil.getBizDataSimpleTableMeta(dimGrpTypeCfg, transId);
        SimpleTableColStorage storage = simpleTableManager.getSimpleTableStorage(bizDataSimpleTableMeta);
        // Row layout: fixed-position columns first (batch id, event line id, status, error
        // message, non-null count), then one column per dimension in the group's item order,
        // starting at the fixed-column count.
        Object[] bizDataArr = new Object[bizDataSimpleTableMeta.getColumnCnt()];
        // 事件id、事件行id
        bizDataArr[BizDataSimpleTableMeta.batchIdFieldIndex] = eventDataInfo.getEventId();
        bizDataArr[BizDataSimpleTableMeta.evtLineIdFieldIndex] = eventDataInfo.getEventLineId();
        // 从维度开始处理
        int i = bizDataSimpleTableMeta.getColumnCnt(IAddSqlColumn.ColumnGrpType.FixPosColumn);
        // Counts dimensions that got a real value; defaults and failed values are not counted.
        int notNullDimCnt = 0;
        // Tracks the widest group type seen so far, for the activation step.
        maxDimCnt = dimGrpTypeCfg.size() > maxDimCnt ? dimGrpTypeCfg.size() : maxDimCnt;
        // 存放错误信息，维度id，错误信息
        Map<Long, String> errorMsgMap = new LinkedHashMap<>();

        //事件行状态
        boolean eventLineBizStatus = true;
        // 获取维度类型自定义配置
        BizDimTypeCustomCfgDTO bizDimTypeCusCfg = BuildEventBizDataUtil.getBizDimTypeCusCfg(dimGrpTypeCfg, eventDataInfo.getOrgId());
        // 从头开始处理
        for (BizDimGrpItemDTO dimGrpItemDTO : dimGrpTypeCfg) {
            // The column index advances on every item, including defaulted ones, so each dimension
            // keeps the column position given by its order in the group.
            Long dimInnerId = dimGrpItemDTO.getDimInnerId();
            // Null when this rule line maps no field to the dimension.
            String fieldFullNumAlias = eventRuleLineCfgGroup.getFieldFullNumAlias(genEvtLineRuleId, dimInnerId);
            // 维度未启用或未配置取值字段时，与是否必录无关，填充默认值
            boolean enabledValue = bizDimTypeCusCfg.getDimEnabledValue(dimGrpItemDTO.getSeq());
            // A disabled dimension or one with no mapped field gets the default value without any
            // required check, counts as empty and records no error.
            if (!enabledValue || StringUtils.isEmpty(fieldFullNumAlias)) {
                bizDataArr[i] = defaultValue;
                i++;
                continue;
            }
            // 维度必填
            boolean requiredValue = bizDimTypeCusCfg.getDimRequiredValue(dimGrpItemDTO.getSeq());
            // 业务维度获取值
            Object bizValue = srcBillDataRow.get(fieldFullNumAlias);
            // 维度数据类型
            DataValueTypeEnum dataType = dimGrpItemDTO.getDimDataType();
            // 维度值检查
            CheckValueResult checkValueResult = checkValue(bizValue, requiredValue, dataType);
            // The checked value is always written, the default value on failure, so the row stays
            // complete even with errors.
            bizDataArr[i] = checkValueResult.value;
            if (checkValueResult.isCheckFailed) {
                // Errors are keyed by dimension inner id in iteration order, giving one message
                // per failed dimension.
                errorMsgMap.put(dimInnerId, checkValueResult.msg);
            }
            if (checkValueResult.valueNotNull) {
                notNullDimCnt++;
            }
            i++;
        }
        bizDataArr[BizDataSimpleTableMeta.notNullDimCntFieldIndex] = notNullDimCnt;
        // 设置状态
        if (errorMsgMap.isEmpty()) {
            // With no errors the row is marked success and the error column cleared.
            bizDataArr[BizDataSimpleTableMeta.statusFieldIndex] = BizDataStatusEnum.SUCCESS.getCode();
            bizDataArr[BizDataSimpleTableMeta.errMsgFieldIndex] = null;
        } else {
            eventLineBizStatus = false;
            bizDataArr[BizDataSimpleTableMeta.statusFieldIndex] = BizDataStatusEnum.FAIL.getCode();
            // A failed row stores every failed dimension's message as one JSON object and turns
            // the line's status to false.
            bizDataArr[BizDataSimpleTableMeta.errMsgFieldIndex] = JSON.toJSONString(errorMsgMap);
        }

        // The row is buffered, not saved; saving happens on the threshold below or in saveTables
        // at the end of the build.
        storage.addEx(bizDataArr);

        // 检验批量
        if (storage.size() >= createBizDataBatchSize) {
            // A full storage is saved through the callback and emptied, so a long run writes in
            // chunks of the batch size.
            simpleTableManager.saveTable(bizDataSimpleTableMeta, storage);
            storage.clear();
        }
        // Combined status of the event: the first line sets it, later lines AND into it; for
        // example success, fail, success gives true, then false, then still false.
        Tuple<String, Boolean> evtNumAndBizDataStatus = eventNumAndBizDataStatusMap.get(eventDataInfo.getEventId());
        Boolean lastEventLineBizStatus = eventNumAndBizDataStatusMap.get(eventDataInfo.getEventId()).item2;
        eventLineBizStatus = lastEventLineBizStatus == null ? eventLineBizStatus : lastEventLineBizStatus && eventLineBizStatus;
        eventNumAndBizDataStatusMap.put(eventDataInfo.getEventId(), Tuple.create(evtNumAndBizDataStatus.item1, eventLineBizStatus));
    }

    /**
     * 维度值检查
     * 值为空、数据类型不匹配或数值超长时记录检查失败，并填充默认值
     */
    private CheckValueResult checkValue(Object bizValue, boolean requiredValue, DataValueTypeEnum dataType) {
        // A value is set on every path, the default value whenever the input is empty or rejected;
        // valueNotNull is set only when a real value is kept, and a failure is reported only for a
        // mismatch, an over-long number or an empty required value.
        CheckValueResult checkValueResult = new CheckValueResult();
        switch (dataType) {
            // Only a java.util.Date instance is accepted; any other non-null type is a mismatch.
            case Date:
                if (null == bizValue) {
                    if (requiredValue) {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeIsNull;
                        checkValueResult.value = defaultValue;
                    } else {
                        checkValueResult.value = defaultValue;
                    }
                    break;
                }
                if (bizValue instanceof Date) {
                    checkValueResult.value = bizValue;
                    checkValueResult.valueNotNull = true;
                } else {
                    checkValueResult.isCheckFailed = true;
                    checkValueResult.msg = dataTypeNotMatch;
                    checkValueResult.value = defaultValue;
                }
                break;
            // Any Number is converted through its string form into a BigDecimal before the range
            // check.
            case Decimal:
                if (null == bizValue) {
                    if (requiredValue) {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeIsNull;
                        checkValueResult.value = defaultValue;
                    } else {
                        checkValueResult.value = defaultValue;
                    }
                    break;
                }
                if (bizValue instanceof Number) {
                    BigDecimal bigDecimalValue = new BigDecimal(bizValue.toString());
                    // Fits decimal(23, 10): at most 23 digits, at most 10 decimals and at most 13
                    // integer digits; for example 12345.678 has precision 8 and scale 3 and
                    // passes, while 12345678901234.5 has 14 integer digits and fails.
                    if (bigDecimalValue.precision() <= 23 && bigDecimalValue.scale() <= 10
                            && (bigDecimalValue.precision() - bigDecimalValue.scale()) <= 13) {
                        checkValueResult.value = bigDecimalValue;
                        checkValueResult.valueNotNull = true;
                    } else {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = bigDecimalOverLength;
                        checkValueResult.value = defaultValue;
                    }
                } else {
                    checkValueResult.isCheckFailed = true;
                    checkValueResult.msg = dataTypeNotMatch;
                    checkValueResult.value = defaultValue;
                }
                break;
            // Base data and assist data arrive as Long or Integer ids; other types are mismatches.
            case BaseProp:
            case AssistProp:
                if (null == bizValue) {
                    if (requiredValue) {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeIsNull;
                        checkValueResult.value = defaultValue;
                    } else {
                        checkValueResult.value = defaultValue;
                    }
                } else if (bizValue instanceof Long || bizValue instanceof Integer) {
                    // 取值可能为 Long 或 Integer
                    if ((bizValue instanceof Long && 0L == (Long)bizValue)
                            || (bizValue instanceof Integer && 0 == (Integer)bizValue)) {
                        // 基础 / 辅助资料没有填写的，为0表示没维度
                        if (requiredValue) {
                            // An id of 0 means the field was not filled, so it is handled like
                            // null: a failure if required, otherwise the default with no error.
                            checkValueResult.isCheckFailed = true;
                            checkValueResult.msg = dataTypeIsNull;
                            checkValueResult.value = defaultValue;
                        } else {
                            checkValueResult.value = defaultValue;
                        }
                    } else {
                        // The id is stored as read, so an Integer id stays an Integer in the row.
                        checkValueResult.value = bizValue;
                        checkValueResult.valueNotNull = true;
                    }
                } else{
                    checkValueResult.isCheckFailed = true;
                    checkValueResult.msg = dataTypeNotMatch;
                    checkValueResult.value = defaultValue;
                }
                break;
            // The emptiness check runs on the raw object, before the String type check; a
            // non-empty value of another type is a mismatch.
            case String:
                if (StringUtils.isEmpty(bizValue)) {
                    if (requiredValue) {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeIsNull;
                        checkValueResult.value = defaultValue;
                    } else {
                        checkValueResult.value = defaultValue;
                    }
                } else {
                    if (bizValue instanceof String) {
                        checkValueResult.value = bizValue;
                        checkValueResult.valueNotNull = true;
                    } else {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeNotMatch;
                        checkValueResult.value = defaultValue;
                    }
                }
                break;
            case Bool:
                if (null == bizValue) {
                    if (requiredValue) {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeIsNull;
                        checkValueResult.value = defaultValue;
                    } else {
                        checkValueResult.value = defaultValue;
                    }
                    break;
                }
                if (bizValue instanceof Boolean) {
                    if ((Boolean) bizValue) {
                        // true is stored as 1 and false as -1, keeping 0 free to mean no value.
                        checkValueResult.value = 1L;
                    } else {
                        checkValueResult.value = -1L;
                    }
                    checkValueResult.valueNotNull = true;
                } else {
                    checkValueResult.isCheckFailed = true;
                    checkValueResult.msg = dataTypeNotMatch;
                    checkValueResult.value = defaultValue;
                }
                break;
            default:
                // Unsupported types throw, aborting the whole build rather than marking the single
                // row as failed.
                throw new RuntimeException("not support data type:" + dataType);
        }
        return checkValueResult;
    }

    /**
     * 批量保存维度值
     */
    private void saveDimValue(BizDataSimpleTableMeta bizDataSimpleTableMeta, SimpleTableColStorage storage) {
        // A null or empty storage saves nothing, so callers can flush without checking first.
        if (null == storage || storage.isEmpty()) {
            return;
        }
        // Each flush runs in a new transaction of its own, separate from any surrounding one; a
        // failure rolls back only this flush and is rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                long start = System.currentTimeMillis();
                saveService.saveDimValue(bizDataSimpleTableMeta, storage);
                long end = System.currentTimeMillis();
                logger.info("buildEventData_cost_saveDimValue: " + (end - start) + " ms; size: " + storage.size());
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 查询单据数据
     */
    private DataSet queryBillData(
            EventRuleLineCfgGroup eventRuleLineCfgGroup,
            List<EventDataInfo> eventDataInfoList) {
        // Sets remove duplicates, since many event lines can share a bill or an entry.
        Set<Long> srcBillIds = new HashSet<>(eventDataInfoList.size());
        Set<Long> srcBillEntryIds = new HashSet<>(eventDataInfoList.size());
        for (EventDataInfo eventDataInfo : eventDataInfoList) {
            srcBillIds.add(eventDataInfo.srcBillId);
            srcBillEntryIds.add(eventDataInfo.srcBillEntryId);
        }
        String entityName = eventRuleLineCfgGroup.getEntityName();
        String select = eventRuleLineCfgGroup.getSelect();
        String orderBy = eventRuleLineCfgGroup.getOrderBy();
        List<QFilter> qFilters = new LinkedList<>();
        // Filters on the bill primary key; the entry filter is added only when the entry is a
        // separate entity from the bill, as a header-level group has no entry key of its own.
        qFilters.add(new QFilter(eventRuleLineCfgGroup.pkField, "in", srcBillIds));
        // 分录与单据不同时，增加分录过滤
        if (!Objects.equals(entityName, eventRuleLineCfgGroup.getEntryEntityName())) {
            qFilters.add(new QFilter(eventRuleLineCfgGroup.entryPkField, "in", srcBillEntryIds));
        }
        // Columns and order come from the group's cached select and order-by strings, built after
        // all rule lines were added to the group.
        return QueryServiceHelper.queryDataSet("BuildEventBizDataService.queryBillData",
                entityName, select,
                qFilters.toArray(new QFilter[0]),
                orderBy);
    }

    /**
     * 查询事件行数据
     */
    private DataSet queryEventDataSet(List<Long> eventIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Joins event headers to their lines and each line to its generation rule line, keeping
        // only lines whose rule has a dimension group type and whose header is in temporary
        // storage.
        sqlBuilder.append("select a.fid,a.forgid,a.fruleid,a.fsrc_billid,b.fentryid,b.fsrcbillentryid,b.fsrclineruleid from t_fah_event_header a, t_fah_event_line b , t_fah_evtline_gen_rule c where a.fid=b.fid");
        // 事件行关联生成规则行
        sqlBuilder.append("and b.fsrclineruleid = c.fentryid");
        // 仅处理配置了业务维度组的规则行
        sqlBuilder.append("and c.fdimgrptypeid != 0");
        // 事件
        sqlBuilder.appendIn("and a.fid", eventIds.toArray());
        // 事件行
        sqlBuilder.appendIn("and b.fid", eventIds.toArray());
        sqlBuilder.append("and a.fstatus = ?", FahEventHeadStatusEnum.TEMPORARY_STORAGE.getCode());
        sqlBuilder.append("order by a.fid, b.fentryid");
        // Both the header id and the line id are filtered on the same event ids, and the order by
        // event and line gives a stable processing order.
        return DB.queryDataSet("getEventDataSet", FAHCommonConstant.AI, sqlBuilder);
    }

    /**
     * 按创建规则分组处理，开启按组织分组时再按业务组织分组
     */
    private Map<GroupKey, List<Long>> groupEventIds(boolean groupByOrg, Collection<Long> eventIds) {
        // Reads only headers in temporary storage, so events in any other status are left out of
        // every later step and out of the result messages.
        Map<GroupKey, List<Long>> eventIdGroups = new HashMap<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, forgid,fruleid,fnumber from t_fah_event_header where");
        sqlBuilder.appendIn("fid", eventIds.toArray());
        sqlBuilder.append("and fstatus = ?", FahEventHeadStatusEnum.TEMPORARY_STORAGE.getCode());
        DataSet dataSet = DB.queryDataSet("groupEventIds", FAHCommonConstant.AI, sqlBuilder);
        try (dataSet) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long evtId = row.getLong("fid");
                Long genRuleId = row.getLong("fruleid");
                String evtNo = row.getString("fnumber");
                // With org grouping off the org part of the key is 0 for every event, so each rule
                // forms a single group.
                Long orgId = groupByOrg ? row.getLong("forgid") : 0L;
                eventIdGroups.computeIfAbsent(GroupKey.of(genRuleId, orgId), k -> new LinkedList<>()).add(evtId);
                // The status starts as null; it stays null for an event whose lines write no row.
                eventNumAndBizDataStatusMap.put(evtId, Tuple.create(evtNo, null));
            }
        }
        return eventIdGroups;
    }

    /**
     * The rule line's amount field decides which bill entity its rule lines read from; rule lines
     * whose amount field sits on the same entity share one group and one bill query.
     */
    private Collection<EventRuleLineCfgGroup> groupGenLineRuleByEntry(EventRuleModelCfg ruleModelCfg) {
        Map<String, EventRuleLineCfgGroup> entryGroupMap = new HashMap<>(4);
        String srcBillType = ruleModelCfg.getSourcePage();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(srcBillType);
        for (EventRuleLineCfg eventRuleLineCfg : ruleModelCfg.getEventRuleLineCfgs()) {
            // A dotted number keeps only its first segment, for example a.b becomes a, which is
            // then looked up on the source bill.
            String amountFieldNumber = eventRuleLineCfg.fetchAmountNumber();
            // 金额字段编码带点时取其首段作为当前单据的字段编码
            String currBillTypeAmountFieldShortNumber = amountFieldNumber.contains(".") ?
                    amountFieldNumber.substring(0, amountFieldNumber.indexOf(".")) : amountFieldNumber;
            IDataEntityProperty property = dataEntityType.findProperty(currBillTypeAmountFieldShortNumber);
            // The property's parent entity names the group; for a header field this is the bill
            // itself, so entity and entry names match and the group works at header level.
            String entryEntityName = property.getParent().getName();
            entryGroupMap.computeIfAbsent(entryEntityName, k -> new EventRuleLineCfgGroup(srcBillType, entryEntityName))
                    .addLineCfg(eventRuleLineCfg);
        }
        return entryGroupMap.values();
    }

    /**
     * 按分组构建事件业务维度数据
     */
    public int buildEventBizDimDataByGrp(Long requestId, Long partitionGrpCode) {

        // 查询分组内的事件id
        Collection<Long> evtIds = BuildEventBizDataUtil.queryEvtIdsByGrp(requestId, partitionGrpCode);
        // This entry point resets the shared state itself and reuses the request id as transId; it
        // has no empty check or job logging, and exceptions reach the caller unwrapped.
        eventNumAndBizDataStatusMap = new HashMap<>(evtIds.size());
        // 事务
        transId = requestId;

        buildEventBizData(evtIds);
        // Returns the count of ids queried for the group, not the count of events actually
        // processed.
        return evtIds.size();
    }

    /**
     * 分组标识
     * 创建规则、组织id相同则相等
     */
    private static class GroupKey {
        /**
         * Key of one event group; orgId is 0 for every key when org grouping is off.
         */
        private final Long genRuleId;
        private final Long orgId;

        public GroupKey(Long genRuleId, Long orgId) {
            this.genRuleId = genRuleId;
            this.orgId = orgId;
        }

        public static GroupKey of(Long genRuleId, Long orgId) {
            return new GroupKey(genRuleId, orgId);
        }

        public Long getGenRuleId() {
            return genRuleId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            GroupKey groupKey = (GroupKey) o;
            // Two keys are equal only when both rule id and org id match, null-safely, matching
            // the hash below.
            return Objects.equals(genRuleId, groupKey.genRuleId) && Objects.equals(orgId, groupKey.orgId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(genRuleId, orgId);
        }

        public Long getOrgId() {
            return orgId;
        }

    }

    /**
     * 单据分录规则组
     */
    private static class EventRuleLineCfgGroup {
        /**
         * 单据类型，如费用申请单
         */
        private final String entityName;
        /**
         * 分录类型，如费用申请单明细
         */
        private final String entryEntityName;
        /**
         * select的字段集，key：字段number，value：tuple1：完整字段加实体前缀，tuple2：加底杠的字段简化编码
         */
        private final Map<String, Tuple<String, String>> selectFieldNumMap;
        /**
         * 单据主键
         */
        private final String pkField;
        /**
         * 分录主键，带实体前缀的完整编码
         */
        private final String entryPkField;
        /**
         * 分录主键别名
         */
        private final String entryPkFieldAlias;
        /**
         * sql的select字段
         */
        private String select;
        /**
         * sql的order by
         */
        private String orderBy;
        /**
         * key：事件规则行id，value事件规则分录配置模型
         */
        private final Map<Long, EventRuleLineCfg> eventRuleLineCfgMap = new HashMap<>(8);
        /**
         * 存放取维度值映射关系，外层map的key为事件规则行id，内层的key为维度id，值为字段别名。
         */
        private final Map<Long, Map<Long, String>> bizDataGetValueFieldCfgMap = new HashMap<>(8);

        /**
         * Selected columns keep insertion order: the bill primary key always comes first, aliased
         * to its own name, and for an entry-level group the entry key follows under its full
         * dotted name, aliased with dots turned into underscores.
         */
        public EventRuleLineCfgGroup(String entityName, String entryEntityName) {
            this.entityName = entityName;
            this.entryEntityName = entryEntityName;
            selectFieldNumMap = new LinkedHashMap<>(16);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            // The bill primary key name also serves as the order-by column and the bill-id filter
            // field.
            pkField = dataEntityType.getPrimaryKey().getName();
            selectFieldNumMap.put(pkField, Tuple.create(pkField, pkField));
            if (Objects.equals(entityName, entryEntityName)) {
                entryPkField = pkField;
                entryPkFieldAlias = pkField;
            } else {
                EntityType entityType = dataEntityType.getAllEntities().get(entryEntityName);
                String entryPkFieldShort = entityType.getPrimaryKey().getName();
                String entryPkFieldFull = EventRuleUtils.getFieldFullNum(entityType, entryPkFieldShort);
                entryPkField = entryPkFieldFull;
                // The alias is the full number with dots replaced, for example e.id becomes e_id,
                // which is the column name later read from each row.
                entryPkFieldAlias = entryPkFieldFull.replace(".", "_");
                selectFieldNumMap.put(entryPkField, Tuple.create(entryPkFieldFull, entryPkFieldAlias));
            }
        }

        public String getEntityName() {
            return entityName;
        }

        public String getEntryEntityName() {
            return entryEntityName;
        }

        public EventRuleLineCfg getEventRuleLineCfg(Long genEvtLineRuleId) {
            return eventRuleLineCfgMap.get(genEvtLineRuleId);
        }

        public Set<Long> getEventRuleLineCfgIds() {
            // Returns the live key set of the map, not a copy.
            return eventRuleLineCfgMap.keySet();
        }
        public void addLineCfg(EventRuleLineCfg eventRuleLineCfg) {
            // A rule line added twice keeps its latest config under the same id.
            eventRuleLineCfgMap.put(eventRuleLineCfg.getId(), eventRuleLineCfg);
            for (BizDimGetValueCfgDTO bizDimGetValueCfgDTO : eventRuleLineCfg.getBizDimGrpGetValueCfgs()) {
                // The custom config wins over the system preset; when both are missing the
                // dimension gets no mapping and later falls back to the default value.
                DynamicExtractFieldValueSetData dynamicExtractFieldValueSetData = Optional.ofNullable(bizDimGetValueCfgDTO.getCustomCfgGrp())
                        .orElseGet(bizDimGetValueCfgDTO::getSysPresetCfgGrp);
                if (null == dynamicExtractFieldValueSetData) {
                    continue;
                }
                // 取第一个取值字段
                String fieldNum = dynamicExtractFieldValueSetData.getFieldValueSetList().get(0).getTextValue();
                // The first field value of the set is expanded to a full number relative to the
                // bill, so entry fields carry their entity prefix.
                String fieldFullNum = EventRuleUtils.getFieldFullNumByBillType(entityName, fieldNum);
                // 字段全名中的点替换为下划线，作为别名
                String fieldFullNumAlias = fieldFullNum.replace(".", "_");
                // The alias is recorded per rule line and dimension, which lets different rule
                // lines in a group map the same dimension to different fields.
                bizDataGetValueFieldCfgMap.computeIfAbsent(eventRuleLineCfg.getId(), k -> new HashMap<>())
                        .put(bizDimGetValueCfgDTO.getDimInnerId(), fieldFullNumAlias);
                // 存放字段
                selectFieldNumMap.put(fieldNum, Tuple.create(fieldFullNum, fieldFullNumAlias));
            }
        }

        /**
         * The select string is built on first use and then cached, so every addLineCfg call must
         * happen before it; groupGenLineRuleByEntry finishes all additions before any query runs.
         */
        public String getSelect() {
            if (null == select) {
                StringBuilder stringBuilder = new StringBuilder();
                boolean isFirst = true;
                for (Tuple<String, String> fieldNumTuple : selectFieldNumMap.values()) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        stringBuilder.append(",");
                    }
                    // Each column is written as the full number and its alias, joined by a space,
                    // with commas between columns.
                    stringBuilder.append(fieldNumTuple.item1).append(" ").append(fieldNumTuple.item2);
                }
                select = stringBuilder.toString();
            }
            return select;
        }

        /**
         * 获取字段别名
         */
        public String getFieldFullNumAlias(Long genEvtLineRuleId, Long dimInnerId) {
            // Null when the rule line mapped no dimension at all; the caller then treats every
            // dimension as unmapped.
            Map<Long, String> dimInnerIdFieldFullNumAliasMap = bizDataGetValueFieldCfgMap.get(genEvtLineRuleId);
            if (null == dimInnerIdFieldFullNumAliasMap) {
                return  null;
            }
            return dimInnerIdFieldFullNumAliasMap.get(dimInnerId);
        }

        /**
         * 排序，按单据主键和分录主键排序
         */
        public String getOrderBy() {
            // Cached like the select; a header-level group orders by the bill key only, an
            // entry-level group by the bill key and then the entry key.
            if (null == orderBy) {
                if (Objects.equals(pkField, entryPkField)) {
                    orderBy = pkField;
                } else {
                    orderBy = String.join(",", pkField, entryPkField);
                }
            }
            return orderBy;
        }

        @Override
        public String toString() {
            // Includes the cached select and order-by strings, which read null until their getters
            // run.
            return "EventRuleLineCfgGroup{" +
                    "entityName='" + entityName + '\'' +
                    ", entryEntityName='" + entryEntityName + '\'' +
                    ", selectFieldNumMap=" + selectFieldNumMap +
                    ", pkField='" + pkField + '\'' +
                    ", entryPkField='" + entryPkField + '\'' +
                    ", entryPkFieldAlias='" + entryPkFieldAlias + '\'' +
                    ", select='" + select + '\'' +
                    ", orderBy='" + orderBy + '\'' +
                    ", eventRuleLineCfgMap=" + eventRuleLineCfgMap +
                    ", bizDataGetValueFieldCfgMap=" + bizDataGetValueFieldCfgMap +
                    '}';
        }
    }

    /**
     * 事件行数据
     */
    private static class EventDataInfo {
        /**
         * 事件id
         */
        private Long eventId;
        /**
         * 事件行id
         */
        private Long eventLineId;
        /**
         * 业务组织id
         */
        private Long orgId;
        /**
         * 源单id
         */
        private Long srcBillId;
        /**
         * 源单分录id
         */
        private Long srcBillEntryId;
        /**
         * 生成规则行id
         */
        private Long genEvtLineRuleId;

        public Long getEventId() {
            return eventId;
        }

        public void setEventId(Long eventId) {
            this.eventId = eventId;
        }

        public Long getEventLineId() {
            return eventLineId;
        }

        public void setEventLineId(Long eventLineId) {
            this.eventLineId = eventLineId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public Long getSrcBillId() {
            return srcBillId;
        }

        public void setSrcBillId(Long srcBillId) {
            this.srcBillId = srcBillId;
        }

        public Long getSrcBillEntryId() {
            return srcBillEntryId;
        }

        public void setSrcBillEntryId(Long srcBillEntryId) {
            this.srcBillEntryId = srcBillEntryId;
        }

        public Long getGenEvtLineRuleId() {
            return genEvtLineRuleId;
        }

        public void setGenEvtLineRuleId(Long genEvtLineRuleId) {
            this.genEvtLineRuleId = genEvtLineRuleId;
        }
    }

    /**
     * 维度值检查结果
     */
    private static class CheckValueResult {
        /**
         * 是否为检查失败
         */
        private boolean isCheckFailed ;
        /**
         * 检查的错误描述
         */
        private String msg;
        /**
         * 处理后的维度值
         */
        private Object value;
        /**
         * 是否不为null
         */
        private boolean valueNotNull;
    }
}
