/*
 * Static helpers for generating events from source bills. One group keeps request rows in
 * t_fah_request_task, locks and filters bills, removes earlier unfinished events and keeps each
 * bill's voucher status in t_fah_bill_status. Another group records skipped and failed bills in
 * t_fah_task_failbill. Event heads and lines are built in parameter buffers held by
 * BuildEvtContext: genEvtHeadInfo registers a head, buildEvtHead fills it and saveEventDataHeader
 * flushes the batch. buildEvtLine and addNotFoundAmountFailRow fill line rows, which
 * saveEventDataLine splits into normal and error tables before updating head status once the
 * context is finished.
 */
package kd.fi.v2.fah.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.Currency;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventHeadStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventStageEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.dao.FahCheckXLADataDao;
import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.dao.event.context.BuildEvtContext;
import kd.fi.v2.fah.event.EvtHeadInfo;
import kd.fi.v2.fah.event.FahEvtTaskParam;
import kd.fi.v2.fah.getvaluehandle.IGetValueHandle;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.models.event.dispatch.ConditionField;
import kd.fi.v2.fah.models.event.dispatch.ValueZone;
import kd.fi.v2.fah.models.event.eventrule.EventRuleLineCfg;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.EventRuleUtils;

/**
 * 事件生成的取数、构建与保存
 */
public class BuildEvtDataUtil {

    /**
     * Column order of the head buffer; each H_ index below names one of these positions, with fid
     * at 0.
     */
    public static final String[] HEAD_COLUMNS = {"fid", "fnumber", "frequestid", "fruleid", "fdispatchid", "fsrc_billtype",
            "fsrc_billid", "fsrc_billno", "fsourceentry", "fsourceentryid", "forgid", "fsrc_systype", "fsrc_sysid",
            "fpartitiongrpcode", "faccount", "fispreview", "fcreatestage", "fstatus", "fcreatetime"};
    /**
     * Index 0 (fid) has no constant because genEvtHeadInfo and saveEventDataHeader read it
     * directly. H_PARTITION is filled only when a batch is saved.
     */
    private static final int H_NUMBER = 1, H_REQUEST = 2, H_RULE = 3, H_DISPATCH = 4, H_BILLTYPE = 5, H_BILLID = 6,
            H_BILLNO = 7, H_SOURCEENTRY = 8, H_SOURCEENTRYID = 9, H_ORG = 10, H_SYSTYPE = 11, H_SYSID = 12,
            H_PARTITION = 13, H_ACCOUNT = 14, H_PREVIEW = 15, H_STAGE = 16, H_STATUS = 17, H_CREATETIME = 18;

    /**
     * 事件行缓冲的列；fmsg 不为空的是失败行，写入 t_fah_event_line_err
     */
    public static final String[] LINE_COLUMNS = {"fentryid", "fid", "fsrclineruleid", "flinetypeid", "fsrcbillentryid",
            "famount", "fcurrencyid", "fmsg"};
    /**
     * Index 0 is the line's entry id. saveEventDataLine keeps indexes 0 to 6 for good lines and
     * takes 0, L_HEAD, L_RULE, L_ENTRY and L_MSG for error lines.
     */
    private static final int L_HEAD = 1, L_RULE = 2, L_LINETYPE = 3, L_ENTRY = 4, L_AMOUNT = 5, L_CURRENCY = 6, L_MSG = 7;

    /**
     * 单据的凭证状态
     */
    private static final String PROCESSING = "PROCESSING", EVT_CREATED = "EVT_CREATED", VCH_CREATED = "VCH_CREATED", NONE = "NONE";

    // ------------------------------------------------------------------ 请求与单据

    public static void updateFahRequestTaskStatusToRunning(long requestId) {
        // Upsert keyed by fid: it creates the request row if missing, otherwise sets status
        // RUNNING and the modify time.
        DB.update(FAHCommonConstant.AI, "merge into t_fah_request_task (fid, fstatus, fmodifytime) key (fid) values (?, 'RUNNING', ?)",
                new Object[]{requestId, new Date()});
    }

    public static void updateFahRequestTaskStatusToBizDataRunning(Long requestId) {
        updateRequestBizDataStatus(requestId, "RUNNING");
    }

    public static void updateFahRequestTaskStatusToBizDataEnd(Long requestId) {
        updateRequestBizDataStatus(requestId, "END");
    }

    private static void updateRequestBizDataStatus(Long requestId, String status) {
        // Same upsert, but on the separate business-data status column, so fstatus is left as it
        // is.
        DB.update(FAHCommonConstant.AI, "merge into t_fah_request_task (fid, fbizdatastatus, fmodifytime) key (fid) values (?, ?, ?)",
                new Object[]{requestId, status, new Date()});
    }

    /**
     * 请求结束：记下单据数，未失败的请求置为完成
     */
    public static void updateFahRequestFinal(long requestId, int billCount) {
        // A request already marked FAILED keeps that status; any other status becomes FINISHED.
        DB.update(FAHCommonConstant.AI, "update t_fah_request_task set fbillcount = ?, fmodifytime = ?,"
                + " fstatus = case when fstatus = 'FAILED' then fstatus else 'FINISHED' end where fid = ?", new Object[]{billCount, new Date(), requestId});
    }

    /**
     * 本次请求要处理的单据，按单据类型分组
     */
    public static Iterator<PairTuple<String, Collection<Long>>> getBillIdsIterator(Map<String, Object> params, String billType, Collection<Long> billIds) {
        // Yields exactly one pair, the given bill type with the given ids; params does not affect
        // the result.
        return Collections.singletonList(new PairTuple<>(billType, billIds)).iterator();
    }

    public static void saveFahTaskBatch(long requestId, int seq, String billType, Collection<Long> billIds) {
        // One batch row per bill, all sharing the request id, sequence number and bill type.
        List<Object[]> params = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            params.add(new Object[]{requestId, seq, billType, billId});
        }
        DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_task_batch (frequestid, fseq, fbilltype, fbillid) values (?,?,?,?)", params);
    }

    /**
     * 给单据加锁
     *
     * @return (加锁成功的单据, 已被锁定的单据)
     */
    public static PairTuple<Set<Long>, Set<Long>> lockBillIds(String billType, Collection<Long> billIds) {
        // The returned set is taken as the bills now locked. Every other given id, without
        // duplicates, goes into the second element.
        Set<Long> locked = MutexRequireUtil.requireMutexBatch(billType, new HashSet<>(billIds));
        Set<Long> unlocked = new HashSet<>(billIds);
        unlocked.removeAll(locked);
        return new PairTuple<>(locked, unlocked);
    }

    public static void releaseLock(Map<String, Set<Long>> lockedBillsMap) {
        // Releases each bill type's ids with one batch call.
        lockedBillsMap.forEach(MutexRequireUtil::batchRelease);
    }

    /**
     * 已审核（billstatus 为 C）的单据通过；单据没有单据状态字段时都通过
     *
     * @return (通过的单据, 未通过的单据)
     */
    public static PairTuple<Collection<Long>, Collection<Long>> checkBillStatus(String billType, Collection<Long> billIds) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        // An empty list, or a bill type without a billstatus property, lets every bill pass
        // without any query.
        if (billIds.isEmpty() || null == entityType.findProperty("billstatus")) {
            return new PairTuple<>(new ArrayList<>(billIds), new ArrayList<>());
        }
        String pkField = entityType.getPrimaryKey().getName();
        Set<Long> passed = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BuildEvtDataUtil.checkBillStatus", billType, pkField,
                new QFilter[]{new QFilter(pkField, "in", billIds), new QFilter("billstatus", "=", "C")}, null)) {
            dataSet.forEach(row -> passed.add(row.getLong(pkField)));
        }
        return splitBills(billIds, passed);
    }

    /**
     * 已生成凭证的单据不通过
     *
     * @return (通过的单据, 已生成凭证的单据)
     */
    public static PairTuple<Collection<Long>, Collection<Long>> checkBillEvtAndVchStatus(String billType, Collection<Long> billIds) {
        // Only bills whose recorded status is VCH_CREATED are rejected. Bills in PROCESSING,
        // EVT_CREATED or NONE, or with no status row, pass.
        Set<Long> vchCreated = new HashSet<>(billStatus(billType, billIds, VCH_CREATED));
        Set<Long> passed = new HashSet<>(billIds);
        passed.removeAll(vchCreated);
        return splitBills(billIds, passed);
    }

    private static PairTuple<Collection<Long>, Collection<Long>> splitBills(Collection<Long> billIds, Set<Long> passed) {
        List<Long> pass = new ArrayList<>();
        List<Long> notPass = new ArrayList<>();
        // Keeps the input order, and an id given twice is placed twice.
        for (Long billId : billIds) {
            (passed.contains(billId) ? pass : notPass).add(billId);
        }
        return new PairTuple<>(pass, notPass);
    }

    /**
     * 删除单据预览的事件与未完成（创建中或失败）的事件，及其事件行与临时表中的XLA
     */
    public static void deleteTmpEvtOrFailedEvt(String billType, Collection<Long> billIds, int batchSize) {
        List<Long> ids = new ArrayList<>(billIds);
        // Works in slices of batchSize, which must be positive: 250 ids with batchSize 100 give
        // slices 0-99, 100-199 and 200-249.
        for (int from = 0; from < ids.size(); from += batchSize) {
            List<Long> batch = ids.subList(from, Math.min(from + batchSize, ids.size()));
            // Parameter order is bill type, status code, then the slice ids, matching the where
            // clause. Each statement embeds that clause once, so the same array serves all five.
            List<Object> params = new ArrayList<>(batch.size() + 2);
            params.add(billType);
            params.add(FahEventHeadStatusEnum.TEMPORARY_STORAGE.getCode());
            params.addAll(batch);
            // Targets headers in any status other than TEMPORARY_STORAGE, plus preview headers in
            // any status.
            String where = "fsrc_billtype = ? and (fstatus <> ? or fispreview = '1') and fsrc_billid in (" + placeholders(batch.size()) + ")";
            String heads = "select fid from t_fah_event_header where " + where;
            // Dependent rows go first because their filters reach head ids through
            // t_fah_event_header; deleting the headers earlier would leave those rows behind.
            DB.execute(FAHCommonConstant.AI, "delete from t_fah_ae_lines_tmp where fid in (select fid from t_fah_ae_headers_tmp where fsrceventid in (" + heads + "))", params.toArray());
            DB.execute(FAHCommonConstant.AI, "delete from t_fah_ae_headers_tmp where fsrceventid in (" + heads + ")", params.toArray());
            DB.execute(FAHCommonConstant.AI, "delete from t_fah_event_line where fid in (" + heads + ")", params.toArray());
            DB.execute(FAHCommonConstant.AI, "delete from t_fah_event_line_err where fid in (" + heads + ")", params.toArray());
            DB.execute(FAHCommonConstant.AI, "delete from t_fah_event_header where " + where, params.toArray());
        }
    }

    public static void updateBillVchStatusProcessing(String billType, Collection<Long> billIds) {
        setBillStatus(billType, billIds, PROCESSING);
    }

    /**
     * 按单据现有的事件回写单据的凭证状态：有已入总账的事件为已生成凭证，有完成的事件为已生成事件，否则为未生成。
     * 没有给出单据时回写所有处理中的单据。
     */
    public static void writeBackBillVchStatus(long requestId, boolean isException, Map<String, Set<Long>> processingBillsMap,
                                              FahEventGenOprEnum eventGenOprEnum, FahJobContext fahJobContext) {
        Map<String, Collection<Long>> bills = new HashMap<>();
        // With no map given, every bill whose status is still PROCESSING is re-evaluated, grouped
        // by bill type.
        if (null == processingBillsMap) {
            try (DataSet dataSet = DB.queryDataSet("writeBackBillVchStatus", FAHCommonConstant.AI,
                    "select fbilltype, fbillid from t_fah_bill_status where fvchstatus = ?", new Object[]{PROCESSING})) {
                dataSet.forEach(row -> bills.computeIfAbsent(row.getString("fbilltype"), k -> new ArrayList<>()).add(row.getLong("fbillid")));
            }
        } else {
            bills.putAll(processingBillsMap);
        }
        for (Map.Entry<String, Collection<Long>> entry : bills.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            Map<Long, String> statusMap = new HashMap<>();
            // Only completed headers, those in TEMPORARY_STORAGE status, count toward the new
            // status.
            SqlBuilder sql = new SqlBuilder().append("select fsrc_billid, fcreatestage from t_fah_event_header where fsrc_billtype = ? and fstatus = ? and",
                    entry.getKey(), FahEventHeadStatusEnum.TEMPORARY_STORAGE.getCode()).appendIn("fsrc_billid", entry.getValue());
            try (DataSet dataSet = DB.queryDataSet("writeBackBillVchStatus", FAHCommonConstant.AI, sql)) {
                for (Row row : dataSet) {
                    boolean toGL = FahEventStageEnum.CREATING_GL.getStage().equals(row.getString("fcreatestage"));
                    // VCH_CREATED sticks once seen. A bill with one completed head at stage
                    // CREATING_GL and another at a different stage ends as VCH_CREATED, whatever
                    // the row order.
                    statusMap.merge(row.getLong("fsrc_billid"), toGL ? VCH_CREATED : EVT_CREATED, (a, b) -> VCH_CREATED.equals(a) ? a : b);
                }
            }
            Map<String, List<Long>> byStatus = new HashMap<>();
            for (Long billId : entry.getValue()) {
                // Bills without a completed head fall back to NONE, so every listed bill gets a
                // status written.
                byStatus.computeIfAbsent(statusMap.getOrDefault(billId, NONE), k -> new ArrayList<>()).add(billId);
            }
            // One batch upsert per distinct status within the bill type.
            byStatus.forEach((status, ids) -> setBillStatus(entry.getKey(), ids, status));
        }
        // requestId, isException and eventGenOprEnum are used only in this log entry, which is
        // skipped without a job context.
        if (null != fahJobContext) {
            fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format("writeBackBillVchStatus, requestId: %d, exception: %b, operation: %s",
                    requestId, isException, eventGenOprEnum));
        }
    }

    private static List<Long> billStatus(String billType, Collection<Long> billIds, String status) {
        return FahGroupMergeDataDao.ids(new SqlBuilder().append("select fbillid from t_fah_bill_status where fbilltype = ? and fvchstatus = ? and",
                billType, status).appendIn("fbillid", billIds));
    }

    private static void setBillStatus(String billType, Collection<Long> billIds, String status) {
        List<Object[]> params = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            params.add(new Object[]{billType, billId, status});
        }
        // Upsert keyed by bill type and bill id, so each bill has one status row that each call
        // overwrites.
        DB.executeBatch(FAHCommonConstant.AI, "merge into t_fah_bill_status (fbilltype, fbillid, fvchstatus) key (fbilltype, fbillid) values (?,?,?)", params);
    }

    /**
     * 金额的小数位数不超过币别的金额精度；币别不存在时不校验
     */
    public static boolean checkAmountWithCurrency(Object amount, Object currencyId) {
        // Non-numeric amounts and missing currency ids pass without a check.
        if (!(amount instanceof Number) || null == currencyId) {
            return true;
        }
        Currency currency = FahCheckXLADataDao.getCurrencyFromThreadCache(ObjectConverterFactory.getLong(currencyId));
        // The amount's text form keeps its decimal digits. After trailing zeros are stripped,
        // 12.3400 has scale 2 and passes a precision of 2, while 1.005 has scale 3 and fails. 100
        // becomes 1E+2 with scale -2 and passes any precision of zero or more.
        return null == currency || new BigDecimal(amount.toString()).stripTrailingZeros().scale() <= currency.getAmtprecision();
    }

    // ------------------------------------------------------------------ 分流

    public static DataSet getDatasetForDispatch(String billType, String selector, String orderBy, String billPkField, Set<Long> billIds) {
        return QueryServiceHelper.queryDataSet("BuildEvtDataUtil.getDatasetForDispatch", billType, selector,
                new QFilter(billPkField, "in", billIds).toArray(), orderBy);
    }

    public static String buildConditionFieldValue(List<ConditionField> conditionFields, List<Object> values) {
        StringJoiner joiner = new StringJoiner("，");
        // A null field list yields an empty string. Otherwise values needs at least as many
        // entries as the fields, e.g. fields [org, type] with values [100, A] give org=100，type=A.
        for (int i = 0; null != conditionFields && i < conditionFields.size(); i++) {
            joiner.add(conditionFields.get(i).getField() + "=" + values.get(i));
        }
        return joiner.toString();
    }

    public static String buildUnMatchConditionFieldValue(String billType, ValueZone valueZone, List<ConditionField> conditionFields, List<Object> values) {
        return String.format(ResManager.loadKDString("单据“%1$s”的“%2$s”未匹配到有效的分流规则，条件值：%3$s",
                "BuildEvtDataUtil_01", "fi-ai-mservice"), billType, valueZone.getEntityName(), buildConditionFieldValue(conditionFields, values));
    }

    public static String buildNoNeedGenEvtConditionFieldValue(String billType, ValueZone valueZone, List<ConditionField> conditionFields, List<Object> values) {
        return String.format(ResManager.loadKDString("单据“%1$s”的“%2$s”按分流规则无需生成事件，条件值：%3$s",
                "BuildEvtDataUtil_02", "fi-ai-mservice"), billType, valueZone.getEntityName(), buildConditionFieldValue(conditionFields, values));
    }

    // ------------------------------------------------------------------ 跳过与失败的单据

    public static void saveSkipBills(long requestId, String billType, Map<BillDataProcessErrorCategoryEnum, Collection<Long>> skipBillIdsMap) {
        for (Map.Entry<BillDataProcessErrorCategoryEnum, Collection<Long>> entry : skipBillIdsMap.entrySet()) {
            // Skipped bills are stored as failures of their category, with no dispatch id, version
            // 0 and no message.
            saveFailBills(requestId, billType, null, 0, entry.getValue(), null, entry.getKey());
        }
    }

    public static void saveFailBills(long requestId, String billType, Long dispatchId, int version, Collection<Long> billIds, String msg,
                                     BillDataProcessErrorCategoryEnum category) {
        List<Object[]> params = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            params.add(new Object[]{requestId, billType, billId, dispatchId, version, category.name(), msg});
        }
        insertFailBills(params);
    }

    public static void saveFailBillsUnMatchEvtRule(long requestId, String billType, Long dispatchId, int version,
                                                   Map<Long, Set<String>> billMsgs, BillDataProcessErrorCategoryEnum category) {
        List<Object[]> params = new ArrayList<>(billMsgs.size());
        for (Map.Entry<Long, Set<String>> entry : billMsgs.entrySet()) {
            // A bill's messages are joined with newlines into one fmsg value.
            params.add(new Object[]{requestId, billType, entry.getKey(), dispatchId, version, category.name(), String.join("\n", entry.getValue())});
        }
        insertFailBills(params);
    }

    /**
     * 事件头对应的单据记为失败
     */
    public static void saveFailBillsByEvtIds(long requestId, FahEvtTaskParam taskParam, Set<Long> evtHeadIds, BillDataProcessErrorCategoryEnum category) {
        // An empty set returns before any query or insert.
        if (evtHeadIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder().append("select distinct fsrc_billid from t_fah_event_header where").appendIn("fid", evtHeadIds);
        // distinct and the HashSet give a bill with several failed heads a single failure row.
        saveFailBills(requestId, taskParam.getBillType(), taskParam.getDispatchId(), taskParam.getVersion(), new HashSet<>(FahGroupMergeDataDao.ids(sql)),
                ResManager.loadKDString("事件行生成失败，请查看事件行错误信息。", "BuildEvtDataUtil_03", "fi-ai-mservice"), category);
    }

    private static void insertFailBills(List<Object[]> params) {
        // Empty input skips the batch insert.
        if (!params.isEmpty()) {
            DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_task_failbill (frequestid, fbilltype, fbillid, fdispatchid, fversion, fcategory, fmsg) values (?,?,?,?,?,?,?)", params);
        }
    }

    // ------------------------------------------------------------------ 事件头

    /**
     * 来源实体主键在查询结果中的列名
     */
    public static String getSrcBillPkColumnName(String billType, String sourceEntry) {
        // When the source entity is the bill header itself, the header key alias is used. A
        // sub-entry uses the sub-entry alias, and any other entity, including one missing from the
        // metadata, uses the entry alias.
        if (Objects.equals(billType, sourceEntry)) {
            return "srcbill_pk";
        }
        EntityType entityType = EntityMetadataCache.getDataEntityType(billType).getAllEntities().get(sourceEntry);
        return entityType instanceof SubEntryType ? "srcbill_subentrypk" : "srcbill_entrypk";
    }

    /**
     * 记下已有本规则事件的来源实体，避免重复生成
     */
    public static void initEvtHeadFields(BuildEvtContext context) {
        // An existing header for the same rule and source entity counts whatever its status.
        SqlBuilder sql = new SqlBuilder().append("select fsourceentryid from t_fah_event_header where fruleid = ? and fsourceentry = ?",
                context.getRuleModelCfg().getId(), context.getSourceEntry()).appendIn("and fsourceentryid", context.getSourceEntryIds());
        context.setRepeatBillIds(new HashSet<>(FahGroupMergeDataDao.ids(sql)));
    }

    public static DataSet getHeadDataset(BuildEvtContext context, BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos) {
        // Head rows come from the same query as line rows, ordered by primary key.
        return getLineDataset(context, fieldAliasInfos, null);
    }

    public static DataSet getLineDataset(BuildEvtContext context, BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos, String orderBy) {
        String pkField = EventRuleUtils.getPkFieldFullNum(context.getBillType(), context.getSourceEntry());
        // The source key is selected under the alias held by the context, so each row can be
        // matched to its registered head. The field list is appended only when non-empty.
        String select = pkField + " " + context.getSrcBillPkColumnName() + (fieldAliasInfos.isEmpty() ? "" : "," + FieldAliasInfo.toSelect(fieldAliasInfos));
        // Sorting by the key by default keeps all rows of one source entity next to each other,
        // which checkLastBillFinished relies on when it compares with the previous row only.
        return QueryServiceHelper.queryDataSet("BuildEvtDataUtil.querySrcEntryData", context.getBillType(), select,
                new QFilter(pkField, "in", context.getSourceEntryIds()).toArray(), null == orderBy ? pkField : orderBy);
    }

    /**
     * 当前行与上一行是同一来源实体时返回 true，此行不再生成事件头
     */
    public static boolean checkLastBillFinished(BuildEvtContext context) {
        return Objects.equals(context.getCurrRowBillId(), context.getLastRowBillId());
    }

    public static EvtHeadInfo genEvtHeadInfo(Long srcEntryId, BuildEvtContext context) {
        EvtHeadInfo evtHeadInfo = new EvtHeadInfo();
        evtHeadInfo.setBillId(srcEntryId);
        // The head id is read from column 0 of the current head buffer row, so that row must
        // already hold its fid. A repeated srcEntryId replaces the earlier map entry.
        evtHeadInfo.setEvtHeadId((Long) context.getHeadBuilder().getSqlParamBuffer().get(0));
        context.getEvtHeadInfoMap().put(srcEntryId, evtHeadInfo);
        return evtHeadInfo;
    }

    public static void buildEvtHead(BuildEvtContext context, Row row, EvtHeadInfo evtHeadInfo) {
        EventRuleModelCfg rule = context.getRuleModelCfg();
        BaseMutableArrayMapStorage<String, FieldAliasInfo> fields = rule.getFieldAliasInfos();
        ISqlParamBuffer head = context.getHeadBuilder().getSqlParamBuffer();
        // The event number is the head id with an EVT- prefix, e.g. EVT-1001.
        head.set(H_NUMBER, "EVT-" + evtHeadInfo.getEvtHeadId());
        head.set(H_REQUEST, context.getRequestId());
        head.set(H_RULE, rule.getId());
        head.set(H_DISPATCH, context.getDispatchId());
        head.set(H_BILLTYPE, context.getBillType());
        // The bill id comes from the header key field. H_SOURCEENTRYID below holds the source
        // entity id, which differs when events are built per entry.
        head.set(H_BILLID, row.getLong(fields.get(EventRuleUtils.getPkFieldFullNum(context.getBillType(), context.getBillType())).getAlias()));
        head.set(H_BILLNO, row.getString(fields.get(rule.getBillNoField()).getAlias()));
        head.set(H_SOURCEENTRY, context.getSourceEntry());
        head.set(H_SOURCEENTRYID, evtHeadInfo.getBillId());
        head.set(H_ORG, row.getLong(fields.get(rule.getOrgField()).getAlias()));
        head.set(H_SYSTYPE, context.getSrcSysType());
        head.set(H_SYSID, context.getSrcSysId());
        head.set(H_ACCOUNT, rule.isAccount());
        head.set(H_PREVIEW, context.getFisPreview());
        // New heads start at stage CREATING_EVT with status CREATING; saveEventDataLine moves them
        // on once the context is finished.
        head.set(H_STAGE, FahEventStageEnum.CREATING_EVT.getStage());
        head.set(H_STATUS, FahEventHeadStatusEnum.CREATING.getCode());
        head.set(H_CREATETIME, context.getCreateTime());
    }

    /**
     * 保存缓冲的事件头，同批事件头取同一分区编码
     *
     * @return 保存的事件头id
     */
    public static List<Long> saveEventDataHeader(BuildEvtContext context) {
        BaseInsertSqlBuilder headBuilder = context.getHeadBuilder();
        List<Long> evtHeadIds = new ArrayList<>(headBuilder.getSqlParamRowCnt());
        // An empty buffer returns an empty list without drawing a partition code.
        if (headBuilder.getSqlParamRowCnt() == 0) {
            return evtHeadIds;
        }
        // Each non-empty call takes the next value of the shared counter, so successive batches
        // get successive codes, e.g. 4 then 5.
        int partitionGrpCode = context.getPartitionGrpCode().incrementAndGet();
        for (Object[] row : headBuilder.getSqlParams()) {
            row[H_PARTITION] = partitionGrpCode;
            evtHeadIds.add((Long) row[0]);
        }
        BaseFlexFieldDao.doInsert(headBuilder);
        // Clearing after the insert lets the buffer collect the next batch.
        headBuilder.clearSqlParamData();
        return evtHeadIds;
    }

    // ------------------------------------------------------------------ 事件行

    /**
     * 去掉找不到金额字段的规则行所在实体的字段
     */
    public static BaseMutableArrayMapStorage<String, FieldAliasInfo> filterAmountFields(List<EventRuleLineCfg> notFoundAmountLineCfgs,
                                                                                        BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos) {
        Set<String> notFoundPrefixes = new HashSet<>();
        for (EventRuleLineCfg lineCfg : notFoundAmountLineCfgs) {
            // Only the part before the first dot counts. An amount number entry.amount marks
            // entry, and every field whose number starts with entry. or equals entry is dropped.
            notFoundPrefixes.add(lineCfg.fetchAmountNumber().split("\\.")[0]);
        }
        // Returns a new storage; the input storage is not changed.
        BaseMutableArrayMapStorage<String, FieldAliasInfo> result = new BaseMutableArrayMapStorage<>();
        for (String key : fieldAliasInfos.keySet()) {
            FieldAliasInfo info = fieldAliasInfos.get(key);
            if (!notFoundPrefixes.contains(info.getFieldNum().split("\\.")[0])) {
                result.put(key, info);
            }
        }
        return result;
    }

    public static void addNotFoundAmountFailRow(BuildEvtContext context, Long srcEntryId, EventRuleLineCfg lineCfg) {
        EvtHeadInfo evtHeadInfo = context.getEvtHeadInfoMap().get(srcEntryId);
        // The head must already be registered for srcEntryId. Its error counter later decides
        // whether the head fails.
        evtHeadInfo.addErrEvtLineCnt();
        ISqlParamBuffer line = context.getLineTmpBuilder().getSqlParamBuffer();
        line.set(L_HEAD, evtHeadInfo.getEvtHeadId());
        line.set(L_RULE, lineCfg.getId());
        line.set(L_LINETYPE, lineCfg.getEventLineTypeId());
        // The non-null message is what makes saveEventDataLine send this row to the error table.
        line.set(L_MSG, String.format(ResManager.loadKDString("单据上找不到金额字段“%s”。", "BuildEvtDataUtil_04", "fi-ai-mservice"),
                lineCfg.fetchAmountNumber()));
    }

    /**
     * 构建一条事件行
     *
     * @return (是否失败, 失败信息)
     */
    public static PairTuple<Boolean, String> buildEvtLine(BuildEvtContext context, Row row, EventRuleLineCfg lineCfg,
                                                          BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos,
                                                          Map<Long, PairTuple<IGetValueHandle, IGetValueHandle>> getValueHandleMap) {
        PairTuple<IGetValueHandle, IGetValueHandle> handles = getValueHandleMap.get(lineCfg.getId());
        // A missing amount or currency handle gives a null value instead of failing.
        Object amount = null == handles.getKey() ? null : handles.getKey().getValue(row, fieldAliasInfos);
        Object currency = null == handles.getValue() ? null : handles.getValue().getValue(row, fieldAliasInfos);
        String msg = null;
        // The line-type check comes first, so its message wins when the amount is also missing.
        // Only Boolean.TRUE counts as enabled.
        if (!Boolean.TRUE.equals(context.getLineTypeEnableMap().get(lineCfg.getEventLineTypeId()))) {
            msg = ResManager.loadKDString("事件行类型未配置或被禁用，请检查。", "BuildEvtDataUtil_05", "fi-ai-mservice");
        } else if (!(amount instanceof Number)) {
            msg = String.format(ResManager.loadKDString("单据上金额字段“%s”的值为空。", "BuildEvtDataUtil_06", "fi-ai-mservice"), lineCfg.fetchAmountNumber());
        }
        ISqlParamBuffer line = context.getLineTmpBuilder().getSqlParamBuffer();
        // The row's source key picks the head registered by genEvtHeadInfo.
        line.set(L_HEAD, context.getEvtHeadInfoMap().get(row.getLong(context.getSrcBillPkColumnName())).getEvtHeadId());
        line.set(L_RULE, lineCfg.getId());
        line.set(L_LINETYPE, lineCfg.getEventLineTypeId());
        line.set(L_ENTRY, row.getLong(lineCfg.fetchAmountPKAlias()));
        // Converting through toString keeps the digits as shown: a double 0.1 becomes 0.1, not the
        // long binary expansion that new BigDecimal(double) gives.
        line.set(L_AMOUNT, amount instanceof Number ? new BigDecimal(amount.toString()) : null);
        line.set(L_CURRENCY, currency);
        // The row is buffered even when it fails; the message alone marks it as an error row.
        line.set(L_MSG, msg);
        return new PairTuple<>(null != msg, msg);
    }

    /**
     * 保存缓冲的事件行与失败行；结束时按事件行的结果更新事件头状态
     */
    public static void saveEventDataLine(BuildEvtContext context) {
        BaseInsertSqlBuilder lineBuilder = context.getLineTmpBuilder();
        List<Object[]> lines = new ArrayList<>();
        List<Object[]> errLines = new ArrayList<>();
        for (Object[] row : lineBuilder.getSqlParams()) {
            if (null == row[L_MSG]) {
                // copyOf with length L_MSG drops the null message column, leaving the seven insert
                // columns.
                lines.add(Arrays.copyOf(row, L_MSG));
            } else {
                // Error rows keep only entry id, head, line rule, source entry and message.
                errLines.add(new Object[]{row[0], row[L_HEAD], row[L_RULE], row[L_ENTRY], row[L_MSG]});
            }
        }
        if (!lines.isEmpty()) {
            DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_event_line (fentryid, fid, fsrclineruleid, flinetypeid, fsrcbillentryid, famount, fcurrencyid) values (?,?,?,?,?,?,?)", lines);
        }
        if (!errLines.isEmpty()) {
            DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_event_line_err (fentryid, fid, fsrclineruleid, fsrcbillentryid, fmsg) values (?,?,?,?,?)", errLines);
        }
        lineBuilder.clearSqlParamData();
        // Before the context is finished only lines are written; head status waits for the
        // finishing call.
        if (!context.isFinish()) {
            return;
        }
        Set<Long> successIds = new HashSet<>();
        Set<Long> failIds = new HashSet<>();
        // A head with zero error lines succeeds; one or more error lines fail it.
        for (EvtHeadInfo evtHeadInfo : context.getEvtHeadInfoMap().values()) {
            (evtHeadInfo.getErrEvtLineCnt() == 0 ? successIds : failIds).add(evtHeadInfo.getEvtHeadId());
        }
        // Successful heads move to stage CREATING_SL with TEMPORARY_STORAGE status; failed ones
        // stay at CREATING_EVT with FAIL.
        batchUpdateHeadStatus(successIds, FahEventStageEnum.CREATING_SL, FahEventHeadStatusEnum.TEMPORARY_STORAGE);
        batchUpdateHeadStatus(failIds, FahEventStageEnum.CREATING_EVT, FahEventHeadStatusEnum.FAIL);
        for (EvtHeadInfo evtHeadInfo : context.getEvtHeadInfoMap().values()) {
            evtHeadInfo.setEvtLineStatusFlushDBFlag(true);
        }
    }

    public static void batchUpdateHeadStatus(Set<Long> evtHeadIds, FahEventStageEnum stage, FahEventHeadStatusEnum status) {
        // Returning on empty input keeps placeholders from producing an empty in () list.
        if (evtHeadIds.isEmpty()) {
            return;
        }
        // Parameter order is stage, status, then ids, matching the statement.
        List<Object> params = new ArrayList<>(evtHeadIds.size() + 2);
        params.add(stage.getStage());
        params.add(status.getCode());
        params.addAll(evtHeadIds);
        DB.update(FAHCommonConstant.AI, "update t_fah_event_header set fcreatestage = ?, fstatus = ? where fid in (" + placeholders(evtHeadIds.size()) + ")", params.toArray());
    }

    /**
     * n 个参数占位符："?,?,?"
     */
    public static String placeholders(int n) {
        // n = 0 gives an empty string. batchUpdateHeadStatus returns early on empty input, and
        // deleteTmpEvtOrFailedEvt slices are non-empty for a positive batchSize.
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /**
     * 事件头是否需要核算
     */
    public static Map<Long, Boolean> queryEvtHeadAccountMap(Collection<Long> evtHeadIds) {
        Map<Long, Boolean> accountMap = new HashMap<>(evtHeadIds.size());
        SqlBuilder sql = new SqlBuilder().append("select fid, faccount from t_fah_event_header where").appendIn("fid", evtHeadIds);
        try (DataSet dataSet = DB.queryDataSet("queryEvtHeadAccountMap", FAHCommonConstant.AI, sql)) {
            // faccount maps to true only for the text 1. Heads not found are absent from the map
            // rather than false.
            dataSet.forEach(row -> accountMap.put(row.getLong("fid"), "1".equals(row.getString("faccount"))));
        }
        return accountMap;
    }
}
