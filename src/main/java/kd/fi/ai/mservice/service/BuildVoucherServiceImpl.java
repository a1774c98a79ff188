/*
 * Generates vouchers for a set of bills of one entity type. Each public entry point writes a first
 * progress entry, may take a mutex lock on the bills, removes bills that still sit in an
 * unfinished distributed transaction, runs generateVoucherProcess, and releases the locks in a new
 * transaction from its finally block. generateVoucherProcess splits the ids into batches. For each
 * batch it separates bills that already have an unlinked business voucher from those that have
 * none, and runs a GenerateVoucherProcess for each group. After the last batch it runs one final
 * merge. All of these steps share one JSON parameter string, which the private helpers parse again
 * for each key they need. Progress is kept as a JSON map in a distributed cache entry named by the
 * process key; if that entry carries a "stop" key, the loop halts before the next batch.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.builder.reporter.DapReportUtil;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.service.BuildVoucherService;
import kd.fi.ai.util.BuildVoucherUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.TccUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.v2.fah.log.FahPoaFeatureMonitor;
import kd.fi.v2.fah.utils.DateValueUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 生凭的服务类的实现;
 */
public class BuildVoucherServiceImpl implements BuildVoucherService {

    private final static Log log = LogFactory.getLog(BuildVoucherServiceImpl.class);

    /**
     * Passes no parameters and no scheme. The helpers then fall back to their defaults: locking
     * on, opr "generateVoucher", buildType "A" and BuildVoucherType "0".
     */
    public String buildVoucher(String entityKey, Set<Long> billids) {
        return this.buildVoucher(entityKey, billids, null,null);
    }

    public String buildVoucher(String entityKey, Set<Long> billids, String paramJson) {
        return this.buildVoucher(entityKey, billids, paramJson ,null);
    }

    /**
     * Only the bills that actually get locked are generated. When locking is on, requireMutexBatch
     * returns the subset it locked and lockIDs is replaced by that subset. When locking is off, or
     * "preBuild" is present, every passed id goes on. schemeStr is turned into a BuildVchScheme by
     * getschema.
     */
    public String buildVoucher(String entityKey, Set<Long> billids, String paramJson , String schemeStr) {
        // Writes progress 1 with a locking message before any lock is requested, so a poller sees
        // activity while locks are pending.
        genVoucherTip(paramJson);
        Set<Long> lockIDs = new HashSet<>(billids);
        boolean isOpenMutexLock = getIsOpenMutexLock(paramJson);
        Map<String, Object> paramMap = parseFromJsonString(paramJson);
        try {
            /*对单据加锁*/
            if (isOpenMutexLock && !paramMap.containsKey("preBuild")) {
                lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            }
            // The copy matters because checkUnfinishedTx removes ids in place. lockIDs must keep
            // every locked id so that the finally block can release all of them, including bills
            // dropped for open transactions.
            final Set<Long> lockBillIds = new HashSet<>(lockIDs);
            if (TccUtil.isDtxEnable()) {
                //未结束的事务
                checkUnfinishedTx(entityKey, lockBillIds);
            }
            // This path runs with onTime and iep set to false and eventClass 0L. opr and buildType
            // come from paramJson.
            return generateVoucherProcess(entityKey, lockBillIds, false, paramJson, false, null, getschema(schemeStr), getopr(paramJson), getbuildType(paramJson), 0L);
        } finally {
            if (isOpenMutexLock) {
                // The release runs in its own new transaction, so it commits independently of any
                // outer transaction. A failure only rolls back that inner transaction and is
                // swallowed, so it never replaces the method's result or an exception already in
                // flight.
                try (TXHandle th = TX.requiresNew()) {
                    try{
                        MutexRequireUtil.batchRelease(entityKey, lockIDs);
                    }catch(Throwable t){
                        th.markRollback();
                    }

                }
            }
        }
    }

    public String onTimeBuildVoucher(String entityKey, Set<Long> billids) {
        return onTimeBuildVoucher(entityKey, null, billids);
    }

    public String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids) {
        return onTimeBuildVoucher(entityKey, onTimeOperateKey, billids, null);
    }

    /**
     * Scheduled generation. It passes onTime=true, no scheme, and a fixed opr "generateVoucher"
     * and buildType "E". onTimeOperateKey is handed to each GenerateVoucherProcess.
     */
    @Override
    public String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids, String params) {
        genVoucherTip(params);
        Set<Long> lockIDs = new HashSet<>(billids);
        boolean isOpenMutexLock = getIsOpenMutexLock(params);
        Map<String, Object> paramMap = parseFromJsonString(params);
        try {
            /*对单据加锁*/
            if (isOpenMutexLock && !paramMap.containsKey("preBuild")) {
                lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            }
            final Set<Long> lockBillIds = new HashSet<>(lockIDs);
            if (TccUtil.isDtxEnable()) {
                //未结束的事务
                checkUnfinishedTx(entityKey, lockBillIds);
            }
            return generateVoucherProcess(entityKey, lockBillIds, true, params, false, onTimeOperateKey, null, "generateVoucher", "E", 0L);
        } finally {
            if (isOpenMutexLock) {
                try (TXHandle th = TX.requiresNew()) {
                    try{
                        MutexRequireUtil.batchRelease(entityKey, lockIDs);
                    }catch(Throwable t){
                        th.markRollback();
                    }

                }
            }
        }
    }

    /**
     * Unlike the other entry points, this one always locks, whatever the parameters, and writes no
     * progress tip. lockIDs starts empty, so if requireMutexBatch throws, the finally block has
     * nothing to release. It runs with iep=true and buildType "B".
     */
    @Override public String iepBuildVoucher(String entityKey, Set<Long> billids) {
        Set<Long> lockIDs = new HashSet<>();
        try {
            /*对单据加锁*/
            lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            final Set<Long> lockBillIds = new HashSet<>(lockIDs);
            if (TccUtil.isDtxEnable()) {
                //未结束的事务
                checkUnfinishedTx(entityKey, lockBillIds);
            }
            return generateVoucherProcess(entityKey, lockBillIds, false, null, true, null, null, "generateVoucher", "B", 0L);
        } finally {
            try (TXHandle th = TX.requiresNew()) {
                try{
                    MutexRequireUtil.batchRelease(entityKey, lockIDs);
                }catch(Throwable t){
                    th.markRollback();
                }

            }
        }
    }

    /**
     * Same flow as buildVoucher with no scheme, but eventClass is passed through. A nonzero
     * eventClass later turns on the event flag of the exception report.
     */
    public String eventBuildVoucher(String entityKey, Set<Long> billids, String paramJson, Long eventClass) {
        genVoucherTip(paramJson);
        Set<Long> lockIDs = new HashSet<>(billids);
        boolean isOpenMutexLock = getIsOpenMutexLock(paramJson);
        Map<String, Object> paramMap = parseFromJsonString(paramJson);
        try {
            /*对单据加锁*/
            if (isOpenMutexLock && !paramMap.containsKey("preBuild")) {
                lockIDs = MutexRequireUtil.requireMutexBatch(entityKey, billids);
            }
            final Set<Long> lockBillIds = new HashSet<>(lockIDs);
            if (TccUtil.isDtxEnable()) {
                //未结束的事务
                checkUnfinishedTx(entityKey, lockBillIds);
            }
            String opr = getopr(paramJson);
            String buildType = getbuildType(paramJson);
            return generateVoucherProcess(entityKey, lockBillIds, false, paramJson, false, null, null, opr, buildType, eventClass);
        } finally {
            if (isOpenMutexLock) {
                try (TXHandle th = TX.requiresNew()) {
                    try{
                        MutexRequireUtil.batchRelease(entityKey, lockIDs);
                    }catch(Throwable t){
                        th.markRollback();
                    }

                }
            }
        }
    }

    /**
     * Delegates to a new MergeGLVoucherImpl on every call.
     */
    public String mergeGLVouchers(String mergeCode, String billEntityKey) {
        return new MergeGLVoucherImpl().mergeGLVouchers(mergeCode, billEntityKey);
    }

    /**
     * 结构化的实现生凭过程;
     *
     * @param billTypeKey 单据类型
     * @param billids     单据ID
     * @param onTime      是否为 onTimeBuildVoucher 调用
     */
    private String generateVoucherProcess(String billTypeKey, Set<Long> billids, boolean onTime, String paramJson, boolean iep, String onTimeOperateKey, BuildVchScheme schema, String opr, String buildType, Long eventClass) {
        /* 初始化生凭进度缓存 */
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // Uses the caller's GenerateProcessKey when one is given. Otherwise it uses a random
        // "-neverneedprocess-" key, unique to this call, whose entry is removed in the finally
        // block below.
        String generateProcessKey = getGenerateProcessKey(paramJson);
        String currTaskKey = "currProgress";
        Date start = new Date();
        // gvMemory holds the state shared across batches: bills done so far, progress, vouchers
        // waiting for the final merge, and entry ordering. A single-task gvMemory skips both the
        // per-batch progress text and the final merge.
        GenVoucherMemoryMergeTask gvMemory = new GenVoucherMemoryMergeTask(generateProcessKey, billids, billTypeKey);
        Map<String, Object> cacheDataMap = new HashMap<>(8);
        String progressinfo = String.format(ResManager.loadKDString("正在处理分批数据，当前总任务单据数为：“%1$s”。",
            "BuildVoucherServiceImpl_7", "fi-ai-mservice", new Object[0]), billids.size());
        cacheDataMap.put(currTaskKey, gvMemory.getCurr_progress());
        cacheDataMap.put(currTaskKey + "_info", progressinfo);
        // The full id set is stored in the cache entry next to the progress fields, so readers of
        // the entry can see which bills the task covers.
        cacheDataMap.put("billids", SerializationUtils.toJsonString(billids));
        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        /* 解析操作参数 */
        Map<String, Object> paramMap = parseFromJsonString(paramJson);
        // The batch size grows for large jobs. For example, 15000 bills use 2000 per batch, while
        // exactly 10000 bills use 1000, because the test is strictly greater than.
        int split_size = billids.size() > 10000 ? 2000 : 1000;
        List<Set<Long>> all_task_billids = DapBuildVoucherCommonUtil.splitSet(billids, split_size);

        /* 分批生成凭证，并根据情况进行凭证合并 */
        String result = null;
        int finalProgress = 0;
        long startTime = 0;
        int batchIdx = 0;
        try {
            for (Set<Long> currIds : all_task_billids) {
                batchIdx++;
                startTime = System.currentTimeMillis();
                //判断是否终止进度条
                String currProgress = distributeCache.get(generateProcessKey);
                if (currProgress != null) {
                    // The local map is replaced by the cached one, so later writes keep the stop
                    // flag and any other keys that others put in the entry.
                    cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
                    Object stop = cacheDataMap.get("stop");
                    if (stop != null) {
                        //当前单据重新回到原来状态
                        BuildVoucherUtils.rebackCurrTaskBizVoucherData(gvMemory.getProgressTaskHasDone(), start, billTypeKey);
                        poaFeatureMonitor_output(billTypeKey, billids.size(), true, onTime, iep, schema != null, buildType, eventClass, generateProcessKey);
                        return null;
                    }
                }
                if (!gvMemory.isSingleTask()) {
                    progressinfo =
                        String.format(ResManager.loadKDString("已生成凭证批次“%1$s”条，已完成生成凭证“%2$s”条。",
                            "BuildVoucherServiceImpl_8", "fi-ai-mservice", new Object[0]), currIds.size(),
                            gvMemory.getProgressTaskHasDone().size() + " / " + billids.size());
                    cacheDataMap.put(currTaskKey, gvMemory.getCurr_progress());
                    cacheDataMap.put(currTaskKey + "_info", progressinfo);
                    distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
                }

                // Splits this batch into bills with a business voucher still unlinked to a
                // general-ledger voucher and bills with none. The two sets are disjoint.
                Map<String, Set<Long>> spitBillBuildVoucherType = spitBillBuildVoucherType(billTypeKey, currIds);
                Set<Long> isHasBizVoucher = spitBillBuildVoucherType.get("isHasBizVoucher");
                Set<Long> isNotHasBizVoucher = spitBillBuildVoucherType.get("isNotHasBizVoucher");
                if (!isHasBizVoucher.isEmpty()) {
                    // When the entries of business vouchers exceed the limit, the whole
                    // has-voucher group of this batch is skipped and only a message is recorded.
                    // In every assignment to result, the first non-null message wins, so later
                    // messages never replace it.
                    boolean checkHasBizVoucherMaxSize = checkHasBizVoucherMaxSize(isHasBizVoucher);
                    if (checkHasBizVoucherMaxSize) {
                        result =  result != null ? result : ResManager.loadKDString("当前批次业务凭证分录数大于100000，暂不支持由业务凭证生成总账凭证。", "BuildVoucherServiceImpl_6", "fi-ai-mservice", new Object[0]);
                    } else {
                        //由业务凭证生成总账凭证
                        GenerateVoucherProcess generateVoucherProcess =
                                new GenerateVoucherProcess(billTypeKey, isHasBizVoucher, onTime, insertisBizGenerateVoucherParams(paramJson), iep, schema, opr, buildType, gvMemory, eventClass);
                        generateVoucherProcess.setOnTimeOperateKey(onTimeOperateKey);
                        generateVoucherProcess.setBuildVoucherType(getbuildVoucherType(paramJson));
                        String generateVoucher = generateVoucherProcess.generateVoucher();
                        if (generateVoucher != null){
                            result =  result != null ? result : generateVoucher;
                        }
                    }
                }
                if (!isNotHasBizVoucher.isEmpty()) {
                    GenerateVoucherProcess generateVoucherProcess =
                        new GenerateVoucherProcess(billTypeKey, isNotHasBizVoucher, onTime, paramJson, iep, schema, opr, buildType, gvMemory, eventClass);
                    generateVoucherProcess.setOnTimeOperateKey(onTimeOperateKey);
                    generateVoucherProcess.setBuildVoucherType(getbuildVoucherType(paramJson));
                    String generateVoucher = generateVoucherProcess.generateVoucher();
                    if (generateVoucher != null){
                        result =  result != null ? result : generateVoucher;
                    }
                }
                // The batch counts as done after both groups, including bills skipped by the size
                // limit. A later stop therefore reverts them as well.
                gvMemory.currTaskToDone(currIds);
                log.info(String.format("第%1$s批单据完成生成凭证，当前批次生成凭证单据%2$s条，已完成生成凭证单据%3$s/%4$s条，当前批次耗时：%5$sms", batchIdx,currIds.size(),gvMemory.getProgressTaskHasDone().size(),billids.size(), (System.currentTimeMillis() - startTime)));
            }
            /* 若有凭证模板遴选方式为合并凭证，则执行最终的凭证合并 */
            if (!gvMemory.isSingleTask()) {
                startTime = System.currentTimeMillis();
                int mergeSize = gvMemory.getNeed_mergeVoucher_headerSize();
                progressinfo = String.format(ResManager.loadKDString("正在执行最终合并，共需要执行“%1$s”份。",
                    "BuildVoucherServiceImpl_9", "fi-ai-mservice", new Object[0]), mergeSize);
                cacheDataMap.put(currTaskKey, 90);
                cacheDataMap.put(currTaskKey + "_info", progressinfo);
                distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
                Map<Long, Integer> glVoucher_seq_entry = gvMemory.getGlVoucher_seq_entry();
                String mergeGLVouchers = null;
                if (!paramMap.containsKey("preBuild")) {
                    mergeGLVouchers = MergeGLVoucherServiceUtil.mergeGLVouchers(
                        gvMemory.getCurr_task_needMergeVoucher(),
                        billTypeKey,
                        gvMemory.getVch_tpl_entry_sort(),
                        gvMemory.getTrackersNotToSave(),
                        glVoucher_seq_entry,
                        gvMemory.getBuildVchTask_contextData(),
                        gvMemory.getInsertedEntryIdMap());
                }
                if (mergeGLVouchers != null) {
                    result =  result != null ? result : mergeGLVouchers;
                }
                log.info("执行最终凭证合并耗时：" + (System.currentTimeMillis() - startTime) + "ms");
            }
            // finalProgress is written again in the finally block. It ends at 99 on success, 100
            // after an exception, and 0 after a stop.
            finalProgress = 99;
            cacheDataMap.put(currTaskKey, 99);
            cacheDataMap.put(currTaskKey + "_info", ResManager.loadKDString("生成凭证完成，正在构造凭证生成报告，正在组装操作结果。",
                "BuildVoucherServiceImpl_10", "fi-ai-mservice", new Object[0]));
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        } catch (Exception e) {
            // The exception is logged and not rethrown. The method goes on to the monitor output
            // and returns whatever result held before the failure, which may be null.
            log.error(e);
            // Unboxes eventClass. The report marks an event-driven run when the value is nonzero;
            // entry points other than eventBuildVoucher pass 0L.
            boolean ec = eventClass != 0;
            cacheDataMap.put(currTaskKey + "_error", ResManager.loadKDString("凭证生成异常，请查看生成报告。",
                "BuildVoucherServiceImpl_11", "fi-ai-mservice", new Object[0]));
            finalProgress = 100;
            cacheDataMap.put(currTaskKey, 100);
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
            // The exception report and the reverting of every bill in the task, not just the
            // current batch, share one new transaction. If either throws, both are rolled back and
            // the error is only logged.
            try (TXHandle th = TX.requiresNew()) {
                /* 生成异常报告 */
                try{
                    DapVoucherUtil.generateExceptionReport(e, billTypeKey, new ArrayList<>(billids), e.getMessage(), null, null, ec, null, start);
                    /* 把当前任务所有单据重新回到未处理状态 */
                    BuildVoucherUtils.rebackCurrTaskBuildVoucherData(billids, start, billTypeKey);
                }catch(Throwable t){
                    log.error(t);
                    th.markRollback();
                }

            }
        } finally {
            cacheDataMap.put(currTaskKey, finalProgress);
            distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
            if (generateProcessKey.contains("neverneedprocess")) {
                distributeCache.remove(generateProcessKey);
            }
        }
        poaFeatureMonitor_output(billTypeKey, billids.size(), false, onTime, iep, schema != null, buildType, eventClass, generateProcessKey);
        return result;
    }

    /**
     * A null or empty string gives an empty map, so containsKey checks work without a null guard.
     */
    private Map<String, Object> parseFromJsonString(String paramJson) {
        return StringUtils.isEmpty(paramJson) ? new HashMap<>(0) : SerializationUtils.fromJsonString(paramJson, Map.class);
    }

    /**
     * Deserializes the whole string as a BuildVchScheme. buildVoucher passes schemeStr here, not
     * paramJson; null gives no scheme.
     */
    private BuildVchScheme getschema(String paramJson) {
        BuildVchScheme schema = null;
        if (paramJson != null) {
            schema = SerializationUtils.fromJsonString(paramJson, BuildVchScheme.class);
        }
        return schema;
    }

    /**
     * Returns the "opr" value as a string, or "generateVoucher" when the JSON is null or has no
     * such key.
     */
    private String getopr(String paramsJson) {
        String opr = null;
        if (paramsJson != null) {
            Map<String, Object> params = SerializationUtils.fromJsonString(paramsJson, Map.class);
            opr = params.get("opr") != null ? params.get("opr").toString() : null;
        }
        opr = opr == null ? "generateVoucher" : opr;
        return opr;
    }

    /**
     * Returns the "buildType" value as a string, defaulting to "A".
     */
    private String getbuildType(String paramsJson) {
        String buildType = null;
        if (paramsJson != null) {
            Map<String, Object> params = SerializationUtils.fromJsonString(paramsJson, Map.class);
            buildType = params.get("buildType") != null ? params.get("buildType").toString() : null;
        }
        buildType = buildType == null ? "A" : buildType;
        return buildType;
    }

    /**
     * Returns the "BuildVoucherType" value, defaulting to "0". The value is cast, so it must be a
     * JSON string.
     */
    private String getbuildVoucherType(String params) {
        String bvType = "0";
        if (params != null) {
            Map<String, Object> param = SerializationUtils.fromJsonString(params, Map.class);
            if (param != null && param.get("BuildVoucherType") != null) {
                bvType = (String)param.get("BuildVoucherType");
            }
        }
        return bvType;
    }

    /**
     * A call with no GenerateProcessKey gets a fresh UUID each time. Two calls on the same null
     * parameters therefore return different keys.
     */
    private String getGenerateProcessKey(String params) {
        String gpk = "-neverneedprocess-" + UUID.randomUUID().toString();
        if (params != null) {
            Map<String, Object> param = SerializationUtils.fromJsonString(params, Map.class);
            if (param != null && param.get("GenerateProcessKey") != null) {
                gpk = (String)param.get("GenerateProcessKey");
            }
        }
        return gpk;
    }

    /**
     * Bills found in ai_bizvoucher for this bill type with glvoucherid 0 move into the has-voucher
     * set. Business vouchers with no entry rows are then deleted. Their bills return to the
     * not-has set unless another voucher of the same bill has entries. For example, with {100→7,
     * 101→7} where only voucher 100 has entries, 101 is deleted, goodBills becomes {7}, and bill 7
     * stays in the has-voucher set.
     */
    private Map<String, Set<Long>> spitBillBuildVoucherType(String billTypeKey, Set<Long> billids) {
        Map<String, Set<Long>> result = new HashMap<>(2);
        Set<Long> isNotHasBizVoucherCol = new HashSet<>(billids);
        Set<Long> isHasBizVoucherCol = new HashSet<>(billids.size());
        // Keyed by business voucher id, so a bill with several vouchers appears once per voucher.
        Map<Long,Long> bizVoucherToBillID = new HashMap<>(2);
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.service.BuildVoucherServiceImpl", "ai_bizvoucher", "id,sourcebillid",
                new QFilter[] { new QFilter("sourcebill", "=", billTypeKey), new QFilter("sourcebillid", "in", billids),new QFilter("glvoucherid", "=",0L) }, null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long sid = row.getLong("sourcebillid");
                isHasBizVoucherCol.add(sid);
                isNotHasBizVoucherCol.remove(sid);
                bizVoucherToBillID.put(row.getLong("id"), row.getLong("sourcebillid"));
            }
        }
        if (bizVoucherToBillID.size() > 0) {
            Set<Long> hasEntryBizVoucherIds = hasEntryBizVoucherIds(bizVoucherToBillID.keySet());
            Set<Long> goodBills = new HashSet<>(2);
            // The cleanup runs only when at least one voucher lacks entries. When all have
            // entries, the sets from the query stand as they are.
            if (hasEntryBizVoucherIds.size() < bizVoucherToBillID.size()) {
                for (Long bvid : hasEntryBizVoucherIds) {
                    goodBills.add(bizVoucherToBillID.remove(bvid));
                }
                String joinIds = QFilterBuilder.buildSQLParamHolder(bizVoucherToBillID.size());
                DB.execute(DBRoute.of("ai"),
                    "delete from t_ai_bizvoucher where fid in " + joinIds,
                    bizVoucherToBillID.keySet().toArray());
                // Order matters. Removing the bills of deleted vouchers first and then adding
                // goodBills back keeps bills that still have a valid voucher. The two lines below
                // mirror this for the not-has set.
                isHasBizVoucherCol.removeAll(bizVoucherToBillID.values());
                isHasBizVoucherCol.addAll(goodBills);
                isNotHasBizVoucherCol.addAll(bizVoucherToBillID.values());
                isNotHasBizVoucherCol.removeAll(goodBills);
            }
        }
        result.put("isHasBizVoucher", isHasBizVoucherCol);
        result.put("isNotHasBizVoucher", isNotHasBizVoucherCol);
        return result;
    }
    
    /**
     * Returns the subset of the given ids whose header has at least one row in
     * t_ai_bizvoucherentry, using an EXISTS subquery.
     */
    private Set<Long> hasEntryBizVoucherIds(Collection<Long> bizVoucherIdList) {
        Set<Long> normalIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder
            .append("select b.fid as id from t_ai_bizvoucher as b where ")
            .appendIn(" b.fid", new ArrayList<Long>(bizVoucherIdList))
            .append(" and exists ( select 1 from t_ai_bizvoucherentry as e where e.fid=b.fid )");

        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("ai"), sqlBuilder)) {
            Iterator<Row> it = ds.iterator();
            while (it.hasNext()) {
                Row row=  it.next();
                normalIds.add(row.getLong("id"));
            }
        }
        return normalIds;
    }

    /**
     * Locking defaults to on. A boolean "isopenmutexlock" can turn it off. Any "preBuild" key
     * forces false, whatever "isopenmutexlock" says.
     */
    private boolean getIsOpenMutexLock(String params) {
        boolean result = true;
        if (params != null) {
            Map<String, Object> param = SerializationUtils.fromJsonString(params, Map.class);
            if (param != null && param.get("isopenmutexlock") != null) {
                result = (Boolean)param.get("isopenmutexlock");
            }
            if (param != null && param.get("preBuild") != null) {
                return false;
            }
        }
        return result;
    }

    /**
     * Keeps every existing key and adds isBizGenerateVoucher=true. A null input gives a map with
     * only that flag.
     */
    private String insertisBizGenerateVoucherParams(String paramJson) {
        String params = "";
        if (paramJson != null) {
            Map<String, Object> pj = SerializationUtils.fromJsonString(paramJson, Map.class);
            pj.put("isBizGenerateVoucher", true);
            params = SerializationUtils.toJsonString(pj);
        } else {
            Map<String, Object> pj = new HashMap<>(1);
            pj.put("isBizGenerateVoucher", true);
            params = SerializationUtils.toJsonString(pj);
        }
        return params;
    }

    /**
     * Writes progress 1 with a locking message under the same key rules as getGenerateProcessKey.
     * Nothing else is stored in this first entry.
     */
    private void genVoucherTip(String paramJson) {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        String generateProcessKey = getGenerateProcessKey(paramJson);
        String currTaskKey = "currProgress";
        Map<String, Object> cacheDataMap = new HashMap<>(8);
        String progressinfo = ResManager.loadKDString("正在对待生成凭证单据进行锁定。",
            "BuildVoucherServiceImpl_12", "fi-ai-mservice", new Object[0]);
        cacheDataMap.put(currTaskKey, 1);
        cacheDataMap.put(currTaskKey + "_info", progressinfo);
        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
    }
    
    /**
     * The limit starts at 100000 and is replaced by the fvalue of any matching system parameter
     * row, where the last row read wins. The count covers entries of all business vouchers whose
     * source bill id is in the set. For example, two bills with 60000 entries each give 120000 >
     * 100000, which returns true.
     */
    private boolean checkHasBizVoucherMaxSize(Set<Long> isHasBizVoucher) {
        boolean result = false;
        String sql = "select fvalue from t_ai_sysparam where fkey = 'bizvoucherbuildvouchermaxsize';";
        int max_size = 100000;
        try (DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.operate.BuildVoucher", DBRoute.of("fi"), sql)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                max_size = iterator.next().getInteger("fvalue");
            }
        }
        String joinIds = QFilterBuilder.buildSQLParamHolder(isHasBizVoucher.size());
        sql =
            "select count(fentryid) as sizes from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fsourcebillid in " + joinIds + ")";
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.mservice.service.BuildVoucherServiceImpl", DBRoute.of("fi"), sql,
            isHasBizVoucher.toArray())) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Integer entryCount = iterator.next().getInteger("sizes");
                if (entryCount > max_size) {
                    result = true;
                }
            }
        }
        return result;
    }

    public String getVoucherEntity(Long voucherid) {
        return VchPlugProxy.getVoucherEntity(voucherid);
    }

    /**
     * 查询生成的凭证关联的实体;
     * @param orgId 财务组织
     * @param booktypeId 账簿类型
     * @return 实体编码
     */
    public String getPreviewVoucherEntity(Long orgId, Long booktypeId) {
        return VchPlugProxy.getPreviewVoucherEntity(orgId, booktypeId);
    }

    /**
     * Removes, in place, every bill that has a transaction still open in the "dap_"+entityKey
     * group. It then saves a report naming those bills. Null or empty input returns at once. The
     * removal has already happened when report creation fails, and that failure is only logged.
     */
    public static void checkUnfinishedTx(String entityKey, Set<Long> billIds) {
        if (null == billIds || billIds.isEmpty()) {
            return;
        }

        // Ids go to the transaction check as strings and come back as strings, which are parsed
        // back to Long before removal.
        List<String> businessIds = billIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<String> unFinishedIds = TxCheckUtil.loadUnfinishedTx("dap_" + entityKey, businessIds);
        if (null != unFinishedIds && !unFinishedIds.isEmpty()) {
            List<Long> unFinishedIdList = unFinishedIds.stream().map(Long::parseLong).collect(Collectors.toList());
            // 去除未结束的单据
            unFinishedIdList.forEach(billIds::remove);

            try {
                // The primary key name comes from entity metadata, so the load works for any
                // entity. Only the key and bill number fields are loaded, which is enough for the
                // report.
                String pkKey = EntityMetadataCache.getDataEntityType(entityKey).getPrimaryKey().getName();
                DynamicObject[] billDysColl = BusinessDataServiceHelper.load(
                        entityKey, pkKey + "," + DapBuildVoucherCommonUtil.getBillNoFormBill(entityKey),
                        new QFilter(pkKey, "in", unFinishedIdList).toArray());
                // 生成生凭单凭证的异常报告
                if (null != billDysColl && billDysColl.length > 0) {
                    DapReportUtil.saveReport(entityKey, billDysColl,
                            ResManager.loadKDString("单据还在分布式事务中,不能生成凭证。",
                                    "BuildVoucherServiceImpl_13", "fi-ai-mservice", new Object[0]),
                            "", "");
                }
            } catch (Exception e) {
                log.error(e);
            }

        }
    }

    //生凭性能指标监控
    private void poaFeatureMonitor_output(String billType, int dataCount, boolean progressStop, boolean onTime, boolean iep,
                                          boolean withSchema, String buildType, Long eventClass, String generateProcessKey) {
        // Emits the FAH_FEATURE_BUILD_VOUCHER metric on each call with the run flags. It also
        // emits FI2022_003_001 when the process key is marked for saving business voucher entries.
        boolean saveBizVoucherEntry = BuildVoucherUtil.check_SaveBizVoucherEntry(generateProcessKey);
        Map<String, String> varMap = new HashMap<>(8);
        varMap.put("API", "generateVoucherProcess");
        varMap.put("ProgressStop", String.valueOf(progressStop));
        varMap.put("onTime", String.valueOf(onTime));
        varMap.put("iep", String.valueOf(iep));
        varMap.put("withSchema", String.valueOf(withSchema));
        varMap.put("buildType", buildType);
        // String.valueOf turns a null eventClass into the text "null" instead of failing.
        varMap.put("eventClass", String.valueOf(eventClass));
        varMap.put("saveBizVoucherEntry", String.valueOf(saveBizVoucherEntry));
        long cost = DateValueUtils.cost();
        FahPoaFeatureMonitor.output(log, "FAH_FEATURE_BUILD_VOUCHER", dataCount, cost, billType, varMap);
        //凭证分录导致单据分录膨胀的性能指标监控
        if (saveBizVoucherEntry) {
            FahPoaFeatureMonitor.output(log, "FI2022_003_001", dataCount, cost, billType, varMap);
        }
    }
}
