/*
 * Builds business-dimension value rows for accounting event lines and records a per-event success
 * flag. Event ids are grouped by generation rule, and also by organisation when a system parameter
 * is set. Each event line is matched to its source bill entry and turned into one row per line,
 * holding one checked value per configured dimension. Rows collect in per-table storage and are
 * flushed in batches through saveDimValue. After all groups are done, the remaining rows are
 * saved, event statuses are updated in one transaction, and a message is written into the
 * operation result.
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
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.datasource.WriteMemorySpaceHelper;
import kd.fi.v2.fah.dim.service.DimValueSaveService;
import kd.fi.v2.fah.event.mservice.util.BuildEventBizDataUtil;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.log.FahBgTaskLogger;
import kd.fi.v2.fah.meta.BizDataSimpleTableMeta;
import kd.fi.v2.fah.models.bizdims.EventRuleLineCfgGroup;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpItemDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpTypeCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimTypeCustomCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.EventRuleLineCfg;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.models.xla.AutoSetValueHandle;
import kd.fi.v2.fah.sqlbuilder.IAddSqlColumn;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.storage.tables.impl.SimpleTableColStorage;
import kd.fi.v2.fah.storage.tables.impl.SimpleTableManager;
import kd.fi.v2.fah.utils.OperationLogUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Instance fields keep state for one run: transId, maxDimCnt and the event status map. A run must
 * start through buildEventBizDimData or buildEventBizDimDataByGrp, which reset the map and transId
 * before any other method reads them.
 */
public class BuildEventBizDataServiceImpl3 {

    private final static Log logger = LogFactory.getLog(BuildEventBizDataServiceImpl3.class);
    private static final String CREATE_BIZ_DATA_GROUP_BY_ORG = "createBizDataGroupByOrg";
    private static final String CREATE_BIZ_DATA_BATCH_SIZE = "fah.evt.createBizDataBatchSize";
    private static final String DEFAULT_BATCH_SIZE = "2000";
    /**
     * Written into every dimension slot that has no usable value. The status step therefore treats
     * 0 as "no value" for all data types.
     */
    private static final Long defaultValue = 0L;
    private final OperationResult opResult;
    private final boolean groupByOrg;
    private final String dataTypeIsNull;
    private final String dataTypeNotMatch;
    private final String bigDecimalOverLength;
    /**
     * Batch id for one run. It comes from the clock or from the request id, and is passed to
     * getBizDataSimpleTableMeta and to the status update.
     */
    private long transId;
    private final SimpleTableManager<BizDataSimpleTableMeta> simpleTableManager;
    private final DimValueSaveService saveService;
    private final int createBizDataBatchSize;
    /**
     * Largest dimension count of any type config met so far, passed to the status update. It is
     * raised in dealSingleEventLine and never lowered or reset, so it carries over between runs on
     * the same instance.
     */
    private int maxDimCnt;
    /**
     * Maps event id to its event number and the combined status of its lines. The status is null
     * until the event's first line is handled, then true only while every handled line had no
     * check error.
     */
    private Map<Long, Tuple<String, Boolean>> eventNumAndBizDataStatusMap;

    /**
     * Reads two system parameters once, when the object is built. If the batch-size parameter is
     * missing, 2000 is used. A value that is not an integer makes Integer.parseInt throw here.
     */
    public BuildEventBizDataServiceImpl3(OperationResult opResult) {
        this.opResult = opResult;
        // Only the exact string "1" turns on grouping by organisation; any other value or null
        // leaves it off.
        groupByOrg = "1".equals(SysParamConfig.getFromDB(CREATE_BIZ_DATA_GROUP_BY_ORG));
        // saveDimValue is handed to the table manager as its save callback, so rows flushed by the
        // manager go through the separate transaction in saveDimValue.
        simpleTableManager = new SimpleTableManager<>(this::saveDimValue);
        dataTypeIsNull = ResManager.loadKDString("单据上对应字段值为空，无法获取业务维度值。",
                "BuildEventBizDataServiceImpl2_1", "fi-ai-mservice", new Object[0]);
        dataTypeNotMatch = ResManager.loadKDString("数据类型不匹配，请确保取值字段中配置的字段类型与业务维度数据类型一致。",
                "BuildEventBizDataServiceImpl2_2", "fi-ai-mservice", new Object[0]);
        bigDecimalOverLength = ResManager.loadKDString("数据类型不匹配，请确保取值字段中配置的字段类型与业务维度数据类型一致，数值类型长度和精度符合decimal(23, 10)。",
                "BuildEventBizDataServiceImpl2_3", "fi-ai-mservice", new Object[0]);
        saveService = new DimValueSaveService();
        createBizDataBatchSize = Integer.parseInt(Optional.ofNullable(SysParamConfig.getFromDB(CREATE_BIZ_DATA_BATCH_SIZE)).orElse(DEFAULT_BATCH_SIZE));
    }


    /**
     * Public entry for a given set of event ids. An empty or null collection returns before any
     * logging. Any exception is logged with its full stack trace to the background task log and
     * rethrown as a KDBizException with a fixed message. The end log is written in every case.
     */
    public void buildEventBizDimData(Collection<Long> eventIds) {
        if (CollectionUtils.isEmpty(eventIds)) {
            return;
        }
        eventNumAndBizDataStatusMap = new HashMap<>(eventIds.size());
        // The current time in milliseconds serves as the batch id for every row written in this
        // run.
        transId = System.currentTimeMillis();
        FahJobContext fahJobContext = new FahJobContext();
        fahJobContext.setFahBgTaskLogger(FahBgTaskLogger.create(BackgroundTaskTypeEnum.Common_Create_EventLine));
        fahJobContext.addStartLog("fah_event_line", eventIds.size());
        try {
            buildEventBizData(eventIds);
        } catch (Exception e) {
            String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            fahJobContext.getFahBgTaskLogger().addDetailEntryErr("buildEventData_buildEventBizData err:" + traceMessage);
            throw new KDBizException(ResManager.loadKDString("创建业务维度错误，请查看日志。",
                    "BuildEventBizDataServiceImpl2_4", "fi-ai-mservice", new Object[0]));
        } finally {
            fahJobContext.addEndLog();
        }
    }

    /**
     * Runs the groups in turn, then flushes the rows still buffered. Status updates and the result
     * message come only after every group is processed, so each event's status reflects all of its
     * lines.
     */
    private void buildEventBizData(Collection<Long> eventIds) {
        if (CollectionUtils.isEmpty(eventIds)) {
            return;
        }
        String opName = ResManager.loadKDString("创建业务维度", "BuildEventBizDataServiceImpl2_5", "fi-ai-mservice", new Object[0]);
        OperationLogUtils.addLog("fah_event", opName, opName);
        // This query also fills eventNumAndBizDataStatusMap, which dealSingleEventLine needs
        // before it runs.
        Map<GroupKey, List<Long>> eventIdGroups = groupEventIds(groupByOrg, eventIds);
        for (Map.Entry<GroupKey, List<Long>> eventIdGroup : eventIdGroups.entrySet()) {
            dealSingleEventGroup(eventIdGroup.getKey(), eventIdGroup.getValue());
        }
        // Saves whatever stayed below the batch size in each table's storage.
        simpleTableManager.saveTables();
        long start = System.currentTimeMillis();
        updateEventBizDataStatus();
        long end = System.currentTimeMillis();
        logger.info("buildEventData_cost_updateEventBizDataStatus: " + (end - start) + " ms; size: " + eventIds.size());
        BuildEventBizDataUtil.createMessage(opResult, eventNumAndBizDataStatusMap);
    }

    /**
     * TX.required joins a transaction already open, or starts one. A failure marks it for rollback
     * before rethrowing, so no partial status changes are committed.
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
     * Handles all events of one rule (and organisation) group. Line configs are grouped by source
     * entry entity, then event lines are streamed from the database and bucketed by the group
     * their generating line rule belongs to. Each bucket is processed once it reaches the batch
     * size, and again at the end for the rest.
     */
    private void dealSingleEventGroup(GroupKey groupKey, List<Long> eventIds) {
        EventRuleModelCfg ruleModelCfg = EvtRuleThreadCache.getEventRuleModelCfgCached(groupKey.getGenRuleId());
        Collection<EventRuleLineCfgGroup> genLineRuleEntryGroups = groupGenLineRuleByEntry(ruleModelCfg);

        // Reverse index from line rule id to its group, so each event line row finds its group
        // with one lookup.
        Map<Long, EventRuleLineCfgGroup> eventLineRuleIdMap = new HashMap<>(ruleModelCfg.getEventRuleLineCfgs().size());
        for (EventRuleLineCfgGroup lineCfgGroup : genLineRuleEntryGroups) {
            for (Long genEvtLineRuleId : lineCfgGroup.getEventRuleLineCfgIds()) {
                eventLineRuleIdMap.put(genEvtLineRuleId, lineCfgGroup);
            }
        }
        Map<EventRuleLineCfgGroup, List<EventDataInfo>> eventDataGroupByLineCfgGroup = new HashMap<>(8);


        DataSet dataSet = queryEventDataSet(eventIds);
        try (DataSet auto = dataSet) {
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
                // Lines accumulate per line-config group. The check on the next line processes the
                // bucket early once it is full. For example, with batch size 2000 and 4500 lines
                // in one group, batches of 2000 and 2000 go out during the loop, and the final 500
                // go out in the loop below.
                eventDataGroupByLineCfgGroup.computeIfAbsent(eventRuleLineCfgGroup, k -> new LinkedList<>()).add(eventDataInfo);
                checkEventDataGroupBatchSize(eventRuleLineCfgGroup, eventDataGroupByLineCfgGroup.get(eventRuleLineCfgGroup));
            }
        }

        for (Map.Entry<EventRuleLineCfgGroup, List<EventDataInfo>> eventDataGroupByLineCfgGroupEntry : eventDataGroupByLineCfgGroup.entrySet()) {
            // A bucket emptied by the last early flush is skipped, so no empty query is issued.
            if (eventDataGroupByLineCfgGroupEntry.getValue().isEmpty()) continue;
            dealSingleLineCfgGroup(eventDataGroupByLineCfgGroupEntry.getKey(), eventDataGroupByLineCfgGroupEntry.getValue());
            // Clearing after processing keeps each line from being handled twice and frees its
            // memory.
            eventDataGroupByLineCfgGroupEntry.getValue().clear();
        }
    }

    /**
     * Processes and empties the list in place when it reaches the configured batch size. It clears
     * the list object itself, so the map entry stays usable for later lines.
     */
    private void checkEventDataGroupBatchSize(EventRuleLineCfgGroup eventRuleLineCfgGroup, List<EventDataInfo> eventDataInfoList) {
        if (eventDataInfoList.size() >= createBizDataBatchSize) {
            dealSingleLineCfgGroup(eventRuleLineCfgGroup, eventDataInfoList);
            eventDataInfoList.clear();
        }
    }

    /**
     * Loads source bill data for a batch of event lines of one entry group and builds a row for
     * each event line. Several event lines can share one source entry, so each bill row fans out
     * to all lines mapped to its entry id.
     */
    private void dealSingleLineCfgGroup(EventRuleLineCfgGroup eventRuleLineCfgGroup, List<EventDataInfo> eventDataInfoList) {
        //按来源单据分录内码对事件行分组
        Map<Long, List<EventDataInfo>> eventDataInfoMap = new HashMap<>();
        for (EventDataInfo eventDataInfo : eventDataInfoList) {
            eventDataInfoMap
                    .computeIfAbsent(eventDataInfo.getSrcBillEntryId(), k -> new LinkedList<>()).add(eventDataInfo);
        }
        // Called before the aliases are read and before the query is built, since both come from
        // the group's state.
        eventRuleLineCfgGroup.setFieldAliasInfoByAuto();

        BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos = eventRuleLineCfgGroup.getFieldAliasInfos();

        DataSet dataSet = queryBillData(eventRuleLineCfgGroup, eventDataInfoList);
        try (DataSet auto = dataSet) {
            while (dataSet.hasNext()) {
                Row srcBillDataRow = dataSet.next();
                // Copies the bill row into an array positioned by field alias. The value handles
                // below read dimension values from this array, not from the row.
                Object[] spaceData = WriteMemorySpaceHelper.writeDataToSpace(srcBillDataRow, fieldAliasInfos);
                // The entry primary key is read through its alias, because the selector returns
                // aliased columns.
                Long srcBillEntryId = srcBillDataRow.getLong(fieldAliasInfos.get(eventRuleLineCfgGroup.getEntryPkField()).getAlias());
                List<EventDataInfo> subEventDataInfoList = eventDataInfoMap.get(srcBillEntryId);
                for (EventDataInfo eventDataInfo : subEventDataInfoList) {
                    dealSingleEventLine(eventDataInfo, eventRuleLineCfgGroup, spaceData, fieldAliasInfos);
                }
            }
        }
    }

    /**
     * Builds one dimension row for an event line and adds it to the table storage for its
     * dimension type. It returns early, with no row and no status change, when the line has no
     * value configs, when the type config is not found, or when it is disabled. Otherwise the row
     * holds fixed columns followed by one slot per dimension in config order. The event's combined
     * status is then updated.
     */
    private void dealSingleEventLine(EventDataInfo eventDataInfo, EventRuleLineCfgGroup eventRuleLineCfgGroup, Object[] spaceData, BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos) {
        Long genEvtLineRuleId = eventDataInfo.getGenEvtLineRuleId();
        EventRuleLineCfg eventRuleLineCfg = eventRuleLineCfgGroup.getEventRuleLineCfg(genEvtLineRuleId);
        // The type id is read before the size check below, so it is read even for lines that
        // return early.
        Long dimGrpTypeId = eventRuleLineCfg.getBizDimGrpGetValueCfgs().getDimGrpTypeId();
        if (eventRuleLineCfg.getBizDimGrpGetValueCfgs().size() == 0) {
            return;
        }
        BizDimGrpTypeCfgDTO dimGrpTypeCfg = XLARuleThreadCache.getBizDimGrpTypeCfgCached(dimGrpTypeId);
        if (null == dimGrpTypeCfg) {
            if (DebugTrace.enable()) {
                logger.info("not found dimGrpTypeCfg, dimGrpTypeId:{}", dimGrpTypeId);
            }
            return;
        }
        // A disabled type config is skipped like a missing one: no rows are built for it.
        if (!dimGrpTypeCfg.getEnable()) {
            if (DebugTrace.enable()) {
                logger.info("dimGrpTypeCfg disable, dimGrpTypeId:{}", dimGrpTypeId);
            }
            return;
        }
        BizDataSimpleTableMeta bizDataSimpleTableMeta = BuildEventBizDataUtil.getBizDataSimpleTableMeta(dimGrpTypeCfg, transId);
        SimpleTableColStorage storage = simpleTableManager.getSimpleTableStorage(bizDataSimpleTableMeta);

        // Row layout: the fixed-position columns come first (batch id, event line id, non-null
        // count, status, error message). Dimension values follow from index i, which equals the
        // number of fixed columns.
        Object[] bizDataArr = new Object[bizDataSimpleTableMeta.getColumnCnt()];
        // The event id is stored in the batch-id column, linking the row to its event.
        bizDataArr[BizDataSimpleTableMeta.batchIdFieldIndex] = eventDataInfo.getEventId();
        bizDataArr[BizDataSimpleTableMeta.evtLineIdFieldIndex] = eventDataInfo.getEventLineId();
        int i = bizDataSimpleTableMeta.getColumnCnt(IAddSqlColumn.ColumnGrpType.FixPosColumn);

        int notNullDimCnt = 0;
        // Keeps the largest dimension count seen across all lines of the run, for the status
        // update.
        maxDimCnt = dimGrpTypeCfg.size() > maxDimCnt ? dimGrpTypeCfg.size() : maxDimCnt;
        // Insertion order keeps error messages in dimension order when serialised to JSON, keyed
        // by dimension inner id.
        Map<Long, String> errorMsgMap = new LinkedHashMap<>();
        boolean eventLineBizStatus = true;

        // The custom config chosen for the line's organisation decides, by dimension sequence,
        // whether each dimension is enabled and required.
        BizDimTypeCustomCfgDTO bizDimTypeCusCfg = BuildEventBizDataUtil.getBizDimTypeCusCfg(dimGrpTypeCfg, eventDataInfo.getOrgId());
        //取值处理按事件规则行分别获取
        Map<Long, AutoSetValueHandle> handleMap = eventRuleLineCfgGroup.getFieldHandle().get(genEvtLineRuleId);

        for (BizDimGrpItemDTO dimGrpItemDTO : dimGrpTypeCfg) {
            Long dimInnerId = dimGrpItemDTO.getDimInnerId();
            String fieldFullNumAlias = eventRuleLineCfgGroup.getFieldFullNumAlias(genEvtLineRuleId, dimInnerId);
            AutoSetValueHandle autoSetValueHandle = handleMap.get(dimInnerId);

            boolean enabledValue = bizDimTypeCusCfg.getDimEnabledValue(dimGrpItemDTO.getSeq());
            // A dimension that is disabled, or that has neither a source field alias nor a value
            // handle, gets 0. It still takes its slot, so later dimensions stay at their
            // positions, and it is not counted as non-null.
            if (!enabledValue || (StringUtils.isEmpty(fieldFullNumAlias) && null == autoSetValueHandle)) {
                bizDataArr[i] = defaultValue;
                i++;
                continue;
            }
            boolean requiredValue = bizDimTypeCusCfg.getDimRequiredValue(dimGrpItemDTO.getSeq());
            Object bizValue = autoSetValueHandle.getValue(spaceData, fieldAliasInfos);
            DataValueTypeEnum dataType = dimGrpItemDTO.getDimDataType();
            // Every checked dimension writes its converted value, or 0 on failure. A failure also
            // adds a message, and only a non-zero, non-empty value of the right type raises
            // notNullDimCnt.
            CheckValueResult checkValueResult = checkValue(bizValue, requiredValue, dataType);
            bizDataArr[i] = checkValueResult.value;
            if (checkValueResult.isCheckFailed) {
                errorMsgMap.put(dimInnerId, checkValueResult.msg);
            }
            if (checkValueResult.valueNotNull) {
                notNullDimCnt++;
            }
            i++;
        }
        bizDataArr[BizDataSimpleTableMeta.notNullDimCntFieldIndex] = notNullDimCnt;
        // The row is a success only when no dimension failed; otherwise its status is FAIL and the
        // error column holds the JSON map from dimension inner id to message.
        if (errorMsgMap.isEmpty()) {
            bizDataArr[BizDataSimpleTableMeta.statusFieldIndex] = BizDataStatusEnum.SUCCESS.getCode();
            bizDataArr[BizDataSimpleTableMeta.errMsgFieldIndex] = null;
        } else {
            eventLineBizStatus = false;
            bizDataArr[BizDataSimpleTableMeta.statusFieldIndex] = BizDataStatusEnum.FAIL.getCode();
            bizDataArr[BizDataSimpleTableMeta.errMsgFieldIndex] = JSON.toJSONString(errorMsgMap);
        }
        storage.addEx(bizDataArr);
        // Saves and empties this table's storage once it reaches the batch size, bounding memory
        // per dimension type; smaller rests are saved by saveTables.
        if (storage.size() >= createBizDataBatchSize) {
            simpleTableManager.saveTable(bizDataSimpleTableMeta, storage);
            storage.clear();
        }
        Tuple<String, Boolean> evtNumAndBizDataStatus = eventNumAndBizDataStatusMap.get(eventDataInfo.getEventId());
        Boolean lastEventLineBizStatus = eventNumAndBizDataStatusMap.get(eventDataInfo.getEventId()).item2;
        // The event status starts as null from groupEventIds, takes the first line's result, and
        // then is ANDed with each later line. Lines with results true, false, true leave the event
        // at false.
        eventLineBizStatus = lastEventLineBizStatus == null ? eventLineBizStatus : lastEventLineBizStatus && eventLineBizStatus;
        eventNumAndBizDataStatusMap.put(eventDataInfo.getEventId(), Tuple.create(evtNumAndBizDataStatus.item1, eventLineBizStatus));
    }

    /**
     * Converts a raw dimension value to what is stored and decides whether it fails the check. For
     * every type, a missing value stores 0 and fails only when the dimension is required. A value
     * of the wrong Java type always fails with the mismatch message and stores 0. Types not listed
     * throw.
     */
    private CheckValueResult checkValue(Object bizValue, boolean requiredValue, DataValueTypeEnum dataType) {
        CheckValueResult checkValueResult = new CheckValueResult();
        switch (dataType) {
            case BaseProp:
            case AssistProp:
                // For base and assist properties, null and a Long or Integer of 0 both count as
                // empty, because 0 is the "no value" id.
                if (null == bizValue) {
                    if (requiredValue) {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeIsNull;
                        checkValueResult.value = defaultValue;
                    } else {
                        checkValueResult.value = defaultValue;
                    }
                } else if (bizValue instanceof Long || bizValue instanceof Integer) {
                    // Only Long and Integer are accepted. Other numeric types such as BigDecimal
                    // fall to the mismatch branch below.
                    if (bizValue instanceof Long && 0 == (Long) bizValue || bizValue instanceof Integer && 0 == (Integer) bizValue) {
                        if (requiredValue) {
                            checkValueResult.isCheckFailed = true;
                            checkValueResult.msg = dataTypeIsNull;
                            checkValueResult.value = defaultValue;
                        } else {
                            checkValueResult.value = defaultValue;
                        }
                    } else {
                        checkValueResult.value = bizValue;
                        checkValueResult.valueNotNull = true;
                    }

                } else {
                    checkValueResult.isCheckFailed = true;
                    checkValueResult.msg = dataTypeNotMatch;
                    checkValueResult.value = defaultValue;
                }
                break;
            case String:
                // For strings, emptiness is checked before the type, so an empty value of any type
                // is treated as missing, not as a mismatch.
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
                } else {
                    if (bizValue instanceof Boolean) {
                        // true is stored as 1 and false as -1, leaving 0 free to mean "no value";
                        // both count as non-null.
                        if ((Boolean) bizValue) {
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
                }
                break;
            case Date:
                if (null == bizValue) {
                    if (requiredValue) {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeIsNull;
                        checkValueResult.value = defaultValue;
                    } else {
                        checkValueResult.value = defaultValue;
                    }
                } else {
                    if (bizValue instanceof Date) {
                        checkValueResult.value = bizValue;
                        checkValueResult.valueNotNull = true;
                    } else {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeNotMatch;
                        checkValueResult.value = defaultValue;
                    }
                }
                break;
            case Decimal:
                if (null == bizValue) {
                    if (requiredValue) {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeIsNull;
                        checkValueResult.value = defaultValue;
                    } else {
                        checkValueResult.value = defaultValue;
                    }
                } else {
                    // Any Number is accepted and rebuilt from its string form, so Integer, Long,
                    // Double and BigDecimal all pass through BigDecimal here.
                    if (bizValue instanceof Number) {
                        BigDecimal bigDecimalValue = new BigDecimal(bizValue.toString());
                        // Enforces decimal(23, 10): at most 23 digits, at most 10 after the point,
                        // at most 13 before it. For 12345678901234.5, precision 15 and scale 1
                        // give 14 integer digits, so it fails. For 0.00000000001, scale 11 exceeds
                        // 10, so it fails too.
                        if (bigDecimalValue.precision() > 23 || bigDecimalValue.scale() > 10 || bigDecimalValue.precision() - bigDecimalValue.scale() > 13) {
                            checkValueResult.isCheckFailed = true;
                            checkValueResult.msg = bigDecimalOverLength;
                            checkValueResult.value = defaultValue;
                        } else {
                            checkValueResult.value = bigDecimalValue;
                            checkValueResult.valueNotNull = true;
                        }
                    } else {
                        checkValueResult.isCheckFailed = true;
                        checkValueResult.msg = dataTypeNotMatch;
                        checkValueResult.value = defaultValue;
                    }
                }
                break;
            default:
                throw new RuntimeException("not support data type:" + dataType);
        }
        return checkValueResult;
    }

    /**
     * Save callback for the table manager and for batch flushes. Null or empty storage is ignored.
     * TX.requiresNew runs each save in its own transaction, committed apart from any outer one; a
     * failure rolls back only this batch and is rethrown.
     */
    private void saveDimValue(BizDataSimpleTableMeta bizDataSimpleTableMeta, SimpleTableColStorage storage) {
        if (null == storage || storage.isEmpty()) {
            return;
        }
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
     * Queries the source entity for the bills and entries behind a batch of event lines, using the
     * group's selector and order. The id sets remove duplicates when several lines point at the
     * same bill or entry.
     */
    private DataSet queryBillData(EventRuleLineCfgGroup eventRuleLineCfgGroup, List<EventDataInfo> eventDataInfoList) {
        Set<Long> srcBillIds = new HashSet<>(eventDataInfoList.size());
        Set<Long> srcBillEntryIds = new HashSet<>(eventDataInfoList.size());
        for (EventDataInfo eventDataInfo : eventDataInfoList) {
            srcBillIds.add(eventDataInfo.srcBillId);
            srcBillEntryIds.add(eventDataInfo.srcBillEntryId);
        }
        String entityName = eventRuleLineCfgGroup.getEntityName();
        String orderBy = eventRuleLineCfgGroup.getOrderBy();
        List<QFilter> qFilters = new LinkedList<>();
        qFilters.add(new QFilter(eventRuleLineCfgGroup.getPkField(), "in", srcBillIds));
        // The entry id filter is added only when the entry entity differs from the bill entity.
        // When the amount field sits on the bill header, the bill id filter alone is enough.
        if (!Objects.equals(entityName, eventRuleLineCfgGroup.getEntryEntityName())) {
            qFilters.add(new QFilter(eventRuleLineCfgGroup.getEntryPkField(), "in", srcBillEntryIds));
        }
        String selector = eventRuleLineCfgGroup.getSqlPrefix();
        return QueryServiceHelper.queryDataSet("BuildEventBizDataService.queryBillData", entityName, selector, qFilters.toArray(new QFilter[0]), orderBy);
    }

    /**
     * Reads the lines of the given events, keeping only lines whose generating line rule has a
     * non-zero dimension type id. Both header and line ids are restricted to the list, and rows
     * come ordered by event id, then line id.
     */
    private DataSet queryEventDataSet(List<Long> eventIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid,a.forgid,a.fruleid,a.fsrc_billid,b.fentryid,b.fsrcbillentryid,b.fsrclineruleid from t_fah_event_header a, t_fah_event_line b , t_fah_evtline_gen_rule c where a.fid=b.fid", new Object[0]);
        sqlBuilder.append("and b.fsrclineruleid = c.fentryid and c.fdimgrptypeid != 0", new Object[0]);
        sqlBuilder.appendIn("and a.fid", eventIds.toArray());
        sqlBuilder.appendIn("and b.fid", eventIds.toArray());
        sqlBuilder.append("order by a.fid, b.fentryid", new Object[0]);
        return DB.queryDataSet("getEventDataSet", FAHCommonConstant.AI, sqlBuilder);
    }

    /**
     * Reads headers for the given ids and buckets them by rule id and organisation. With grouping
     * off, the organisation is fixed at 0, so a rule whose events span orgs 1 and 2 forms one
     * group (rule, 0) instead of two. It also seeds the status map with each event number and a
     * null status.
     */
    private Map<GroupKey, List<Long>> groupEventIds(boolean groupByOrg, Collection<Long> eventIds) {
        Map<GroupKey, List<Long>> eventIdGroups = new HashMap<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, forgid,fruleid,fnumber from t_fah_event_header where", new Object[0]);
        sqlBuilder.appendIn("fid", eventIds.toArray());
        DataSet dataSet = DB.queryDataSet("groupEventIds", FAHCommonConstant.AI, sqlBuilder);
        try (DataSet auto = dataSet) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long evtId = row.getLong("fid");
                Long genRuleId = row.getLong("fruleid");
                String evtNo = row.getString("fnumber");
                Long orgId = groupByOrg ? row.getLong("forgid") : 0L;
                eventIdGroups.computeIfAbsent(GroupKey.of(genRuleId, orgId), k -> new LinkedList<>()).add(evtId);
                eventNumAndBizDataStatusMap.put(evtId, Tuple.create(evtNo, null));
            }
        }
        return eventIdGroups;
    }

    /**
     * Groups a rule's line configs by the entry entity that holds each line's amount field, so
     * lines on the same entry share one source query. The entity type is loaded once from the
     * rule's source page.
     */
    private Collection<EventRuleLineCfgGroup> groupGenLineRuleByEntry(EventRuleModelCfg ruleModelCfg) {

        Map<String, EventRuleLineCfgGroup> entryGroupMap = new HashMap<>(4);
        String srcBillType = ruleModelCfg.getSourcePage();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(srcBillType);

        for (EventRuleLineCfg eventRuleLineCfg : ruleModelCfg.getEventRuleLineCfgs()) {

            String amountFieldNumber = eventRuleLineCfg.fetchAmountNumber();

            // 金额字段带"."时只取第一段字段名
            String currBillTypeAmountFieldShortNumber = amountFieldNumber.contains(".") ?
                    amountFieldNumber.substring(0, amountFieldNumber.indexOf(".")) : amountFieldNumber;

            IDataEntityProperty property = dataEntityType.findProperty(currBillTypeAmountFieldShortNumber);
            String entryEntityName = property.getParent().getName();
            entryGroupMap.computeIfAbsent(entryEntityName, k -> new EventRuleLineCfgGroup(srcBillType, entryEntityName)).addLineCfg(eventRuleLineCfg);
        }
        return entryGroupMap.values();
    }

    /**
     * Entry for a request partition. It loads event ids by request and partition code and uses the
     * request id as batch id. Unlike buildEventBizDimData, it writes no background task log and
     * does not wrap exceptions. It returns the number of event ids loaded.
     */
    public int buildEventBizDimDataByGrp(Long requestId, Long partitionGrpCode) {
        Collection<Long> evtIds = BuildEventBizDataUtil.queryEvtIdsByGrp(requestId, partitionGrpCode);
        eventNumAndBizDataStatusMap = new HashMap<>(evtIds.size());
        transId = requestId;
        buildEventBizData(evtIds);
        return evtIds.size();
    }

    /**
     * Hash key for event groups. Equality and hash both use rule id and organisation id, so events
     * with the same pair share one list.
     */
    private static class GroupKey {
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
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GroupKey groupKey = (GroupKey) o;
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
     * One event line with its event, organisation, source bill and entry ids, and the line rule
     * that generated it. It carries data from the event query to the bill query and row building.
     */
    private static class EventDataInfo {
        private Long eventId;
        private Long eventLineId;
        private Long orgId;
        private Long srcBillId;
        private Long srcBillEntryId;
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
     * Result of checkValue. The flags default to false and msg to null, so a passing value only
     * needs value and valueNotNull set.
     */
    private static class CheckValueResult {
        private boolean isCheckFailed;
        private String msg;
        private Object value;
        private boolean valueNotNull;
    }
}
