/*
 * Builds vouchers for one set of bills of one entity. generateVoucher first completes the scheme
 * through fillScheme. If the caller passed no books, fillScheme selects books, periods and
 * templates, either from the accounting orgs of the bills or from business vouchers that still
 * lack a GL voucher, and records in scheme.sourceAndTmp the template each bill goes to. It then
 * initialises a BuildVchContext, caches it under the run's transId, and for each book, source bill
 * and template splits the matching bills into tasks kept in the context's progresser. The tasks
 * run one after another through SingleTaskEngine, and then the tasks, the cached context and any
 * self-selected books are removed.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.IBuildVchProgresser;
import kd.fi.ai.builder.SingleTaskInfo;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.builder.SingleTaskEngine;
import kd.fi.ai.mservice.builder.buildresult.SingleTemplateResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTemplateContext;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.singletplaction.BuildFilterAction;
import kd.fi.ai.mservice.builder.singletplaction.LoadSourceBillIdsAction;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.mservice.service.helper.VchTemplateMainData;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 一批单据的生成凭证过程：确定账簿、期间和凭证模板，构建运行上下文，按模板取出满足条件的单据，分成任务逐个执行
 */
public class GenerateVoucherProcess {

    private static final Log log = LogFactory.getLog(GenerateVoucherProcess.class);
    /** The most bills one task builds. */
    private static final int TASK_BILLS = 500;

    private final String entity;
    /**
     * Ids of the bills to build; generateVoucher also removes exactly these ids from sourceAndTmp
     * when it clears the books it selected itself.
     */
    private final Set<Long> billIds;
    private final boolean onTime;
    /**
     * The keys read from it are GenerateProcessKey, reoper, preBuild and isBizGenerateVoucher.
     */
    private final Map<String, Object> params;
    private final boolean iep;
    /**
     * The scheme passed in, or a new one when null. fillScheme overwrites only the settings that
     * are still null, apart from preBuild and gvMemory, which it always sets.
     */
    private final BuildVchScheme scheme;
    private final String opr;
    private final String buildType;
    private final GenVoucherMemoryMergeTask gvMemory;
    /**
     * Zero when null; it is set on every source bill this process selects.
     */
    private final Long eventClass;
    private String onTimeOperateKey;
    /**
     * A decimal ordinal into BuildVoucherType, so "0" picks its first constant; only selectBooks
     * reads it.
     */
    private String buildVoucherType = "0";
    /** Books this process selected itself: they serve its own bills only. */
    private boolean ownBooks;

    public GenerateVoucherProcess(String entity, Set<Long> billIds, boolean onTime, String params, boolean iep, BuildVchScheme scheme,
            String opr, String buildType, GenVoucherMemoryMergeTask gvMemory, Long eventClass) {
        this.entity = entity;
        this.billIds = billIds;
        this.onTime = onTime;
        // A blank text gives an empty map, so every later lookup returns null instead of failing.
        this.params = StringUtils.isBlank(params) ? new HashMap<>() : SerializationUtils.fromJsonString(params, Map.class);
        this.iep = iep;
        this.scheme = scheme != null ? scheme : new BuildVchScheme();
        this.opr = opr;
        this.buildType = buildType;
        this.gvMemory = gvMemory;
        this.eventClass = eventClass == null ? 0L : eventClass;
    }

    public void setOnTimeOperateKey(String onTimeOperateKey) {
        this.onTimeOperateKey = onTimeOperateKey;
    }

    public void setBuildVoucherType(String buildVoucherType) {
        this.buildVoucherType = buildVoucherType;
    }

    /**
     * 生成凭证，返回null或提示信息（如没有可用的凭证模板）
     */
    public String generateVoucher() {
        // fillScheme returns a message only when it finds no template or no enabled book, and
        // nothing is built in that case.
        String message = fillScheme();
        if (message != null) {
            return message;
        }
        String transId = scheme.getTransId();
        BuildVchContext context = new BuildVchContext();
        context.setScheme(scheme);
        // The context is initialised and parses the scheme before its books are looked up in the
        // loop below.
        context.Initialize();
        context.ParseInputParameter();
        // BuildSingleTask receives only transId and taskId, and the context stays cached under
        // transId until the finally block removes it.
        CacheHelper.putContext(transId, context);
        IBuildVchProgresser progresser = context.getProgresser();
        List<String> taskIds = new ArrayList<>();
        try {
            for (SelectedAcctBook selectedBook : scheme.getSelectedBooks()) {
                AcctBookInfo book = context.getBooks().get(selectedBook.getBookId());
                for (SourceBillInfo sourceBill : book.getSourceBills().values()) {
                    for (VCHTemplate template : sourceBill.getVchTemplates().values()) {
                        taskIds.addAll(createTasks(context, book, sourceBill, template, progresser));
                    }
                }
            }
            log.info(String.format("--DAP--generateVoucher %s: %s bills, %s tasks, onTime=%s, iep=%s", transId, billIds.size(), taskIds.size(), onTime, iep));
            // Every task of this run shares this one lock object.
            Object lock = new Object();
            // The tasks run one at a time, in the order createTasks produced them.
            for (String taskId : taskIds) {
                new SingleTaskEngine().BuildSingleTask(transId, taskId, lock);
            }
        } finally {
            // Task infos are taken out of the progresser even when a task throws.
            taskIds.forEach(progresser.getTaskInfos()::remove);
            CacheHelper.removeContext(transId);
            // The run's next group or batch selects the books of its own bills.
            if (ownBooks) {
                scheme.getSelectedBooks().clear();
                billIds.forEach(scheme.getSourceAndTmp()::remove);
            }
        }
        return null;
    }

    /**
     * 运行模板的取数动作，把满足条件的单据分成任务
     */
    private List<String> createTasks(BuildVchContext context, AcctBookInfo book, SourceBillInfo sourceBill, VCHTemplate template,
            IBuildVchProgresser progresser) {
        SingleTemplateContext templateContext = new SingleTemplateContext(context, book, sourceBill, template);
        SingleTemplateResult templateResult = new SingleTemplateResult();
        // The template answers only for the bills handed to it (scheme.sourceAndTmp): it reports none meant for another.
        Set<Object> bills = sourceBill.getBillIds();
        Map<Object, Object> sourceAndTmp = scheme.getSourceAndTmp();
        if (!sourceAndTmp.isEmpty()) {
            // For example, with sourceAndTmp {11→5, 12→7}, template 5 sees only bill 11. A bill
            // that is absent from the map yields the text "null" and matches no template.
            sourceBill.setBillIds(bills.stream().filter(id -> template.getId().equals(String.valueOf(sourceAndTmp.get(id))))
                    .collect(Collectors.toSet()));
        }
        try {
            new BuildFilterAction().Do(templateContext, templateResult);
            new LoadSourceBillIdsAction().Do(templateContext, templateResult);
        } finally {
            // The full id set is restored even if an action fails, so the next template starts
            // again from all the bills.
            sourceBill.setBillIds(bills);
        }
        // Bills with very many entries are built one by one.
        List<List<Object>> groups = DapBuildVoucherCommonUtil.splitbatch(templateResult.getSrcBillIds(),
                templateResult.getGroupEntryName() != null ? 1 : TASK_BILLS);
        List<String> taskIds = new ArrayList<>(groups.size());
        for (List<Object> group : groups) {
            SingleTaskInfo taskInfo = new SingleTaskInfo();
            // A random UUID keys the task both in the progresser and in the returned list.
            taskInfo.setTaskId(UUID.randomUUID().toString());
            taskInfo.setBookId(book.getBookId());
            taskInfo.setEntityNumber(sourceBill.getEntityNumber());
            taskInfo.setTemplateId(template.getId());
            taskInfo.setSrcBillIds(group);
            if (templateResult.getGroupEntryName() != null) {
                taskInfo.setGroupEntryName(templateResult.getGroupEntryName());
                // The entry ids come from the group's single bill; a bill with no listed entries
                // gets an empty list.
                taskInfo.setEntryIds(templateResult.getBillEntryIds().getOrDefault(group.get(0), new ArrayList<>()));
            }
            if (book.getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
                // For GL-only builds, the task also carries the existing business vouchers of
                // these bills and this template that have no GL voucher yet.
                taskInfo.setHistBizVoucherIds(histBizVoucherIds(book.getBookId(), template.getId(), group));
            }
            progresser.getTaskInfos().put(taskInfo.getTaskId(), taskInfo);
            taskIds.add(taskInfo.getTaskId());
        }
        return taskIds;
    }

    /**
     * 补全生成方案：运行标识、操作、参数，以及要处理的账簿、期间、单据和凭证模板
     */
    private String fillScheme() {
        // The run is known by the process key the caller gives (the merge code of its vouchers).
        if (scheme.getTransId() == null) {
            Object key = params.get("GenerateProcessKey");
            scheme.setTransId(key != null ? key.toString() : UUID.randomUUID().toString());
            // A new run shows only its own vouchers on the preview page; the tasks of the run add to them.
            if (StringUtils.isNotBlank(scheme.getPageId())) {
                kd.bos.ext.fi.ai.dap.cache.CacheHelper.getDistributeCache(CacheModule.PreviewVoucher).remove(scheme.getPageId());
            }
        }
        // Each of these settings is taken from this process only when the scheme does not already
        // carry it.
        if (scheme.getOpr() == null) {
            scheme.setOpr(opr);
        }
        if (scheme.getBuildType() == null) {
            scheme.setBuildType(buildType);
        }
        if (scheme.getReoper() == null && params.get("reoper") != null) {
            scheme.setReoper(params.get("reoper").toString());
        }
        if (scheme.getOnTimeOperateKey() == null) {
            scheme.setOnTimeOperateKey(onTimeOperateKey);
        }
        if (scheme.getCurr_succIds_cacheKey() == null) {
            // Without a key of its own, the run's success ids are cached under transId.
            scheme.setCurr_succIds_cacheKey(scheme.getTransId());
        }
        // Once preBuild is on it stays on. The mere presence of the key turns it on, whatever its
        // value.
        scheme.setPreBuild(scheme.isPreBuild() || params.containsKey("preBuild"));
        scheme.setGvMemory(gvMemory);
        // Books supplied by the caller are used as they are, and ownBooks stays false, so they
        // survive the run.
        if (!scheme.getSelectedBooks().isEmpty()) {
            return null;
        }
        // From here on the books come from this process, so generateVoucher clears them after the
        // run.
        ownBooks = true;
        // A preview builds every bill in the preview pipeline, which saves nothing.
        return Boolean.TRUE.equals(params.get("isBizGenerateVoucher")) && StringUtils.isBlank(scheme.getPageId()) ? selectBizVoucherBooks() : selectBooks();
    }

    /**
     * 按单据的核算组织找账簿（当前期间），按单据选出凭证模板
     */
    private String selectBooks() {
        // No template for these bills means a message and no build.
        List<VCHTemplate> templates = SelectTemplateUtil.getNewTemplateToList(entity, billIds, null);
        if (templates.isEmpty()) {
            return String.format(ResManager.loadKDString("单据“%s”没有可用的凭证模板。", "GenerateVoucherProcess_0", "fi-ai-mservice"), entity);
        }
        String pk = SourceBillHelper.getMainEntityType(entity).getPrimaryKey().getName();
        // For example, "0" gives the first constant; a number outside the enum's range throws.
        BuildVoucherType type = BuildVoucherType.values()[Integer.parseInt(buildVoucherType)];
        Map<Long, SelectedAcctBook> books = new LinkedHashMap<>();
        // The enabled books of each org are queried once and then reused across templates and
        // bills.
        Map<Long, DynamicObjectCollection> orgBooks = new HashMap<>();
        for (VCHTemplate template : templates) {
            String orgField = template.getAcctOrgSet();
            // Each template may name a different accounting-org field, so the bills are read again
            // for every template.
            for (DynamicObject bill : QueryServiceHelper.query(entity, pk + "," + orgField, new QFilter(pk, "in", billIds).toArray())) {
                long orgId = bill.getLong(orgField);
                for (DynamicObject bookRow : orgBooks.computeIfAbsent(orgId, org -> QueryServiceHelper.query("gl_accountbook", "id,curperiod",
                        new QFilter[]{new QFilter("org", "=", org), new QFilter("enable", "=", true)}))) {
                    // The first bill that reaches a book sets the book's org, and the book's
                    // period is its current period; later bills reuse the same book.
                    SelectedAcctBook book = books.computeIfAbsent(bookRow.getLong("id"), id -> newBook(id, orgId, bookRow.getLong("curperiod"), type));
                    SelectedSourceBill sourceBill = sourceBill(book);
                    sourceBill.getBillIds().add(bill.get(pk));
                    // Template ids are kept without duplicates.
                    if (!sourceBill.getTemplateIds().contains(Long.valueOf(template.getId()))) {
                        sourceBill.getTemplateIds().add(Long.valueOf(template.getId()));
                    }
                }
            }
        }
        // If no bill's org has an enabled book, the result is a message.
        if (books.isEmpty()) {
            return String.format(ResManager.loadKDString("单据“%s”的核算组织没有启用的账簿。", "GenerateVoucherProcess_1", "fi-ai-mservice"), entity);
        }
        // Each bill goes to one template: the first whose condition it meets, else the first without a condition, else the
        // first, whose condition check reports it.
        Map<Object, Object> sourceAndTmp = scheme.getSourceAndTmp();
        List<VchTemplateMainData> conditions = templates.stream().map(VchTemplateMainData::new).collect(Collectors.toList());
        for (VchTemplateMainData matched : SelectTemplateUtil.matchTemplate(conditions, entity, billIds)) {
            matched.getMatchSourcebillid().forEach(id -> sourceAndTmp.putIfAbsent(id, matched.getTemId()));
        }
        // For example, with templates A (filtered) and B (no filter), unmatched bills go to B. If
        // every template has a filter, they go to A.
        VCHTemplate rest = templates.stream().filter(t -> t.getFilterSet() == null).findFirst().orElse(templates.get(0));
        billIds.forEach(id -> sourceAndTmp.putIfAbsent(id, Long.valueOf(rest.getId())));
        // The books keep the order in which they were first met.
        scheme.getSelectedBooks().addAll(books.values());
        return null;
    }

    /**
     * 由已有业务凭证生成总账凭证：账簿、期间和模板取自业务凭证
     */
    private String selectBizVoucherBooks() {
        Map<Long, SelectedAcctBook> books = new LinkedHashMap<>();
        // Only business vouchers of these bills with glvoucherid 0 count. Bills without one get no
        // book, and the method still returns null when no book is found.
        for (DynamicObject row : QueryServiceHelper.query("ai_bizvoucher", "bookid,orgid,periodid,sourcebillid,templateid", new QFilter[]{
                new QFilter("sourcebill", "=", entity), new QFilter("sourcebillid", "in", billIds), new QFilter("glvoucherid", "=", 0L)})) {
            SelectedAcctBook book = books.computeIfAbsent(row.getLong("bookid"),
                    id -> newBook(id, row.getLong("orgid"), row.getLong("periodid"), BuildVoucherType.OnlyGLVoucher));
            SelectedSourceBill sourceBill = sourceBill(book);
            sourceBill.getBillIds().add(row.getLong("sourcebillid"));
            // templateid is stored as text and converted to a Long.
            Long templateId = Long.valueOf(row.getString("templateid"));
            if (!sourceBill.getTemplateIds().contains(templateId)) {
                sourceBill.getTemplateIds().add(templateId);
            }
        }
        scheme.getSelectedBooks().addAll(books.values());
        return null;
    }

    private SelectedAcctBook newBook(long bookId, long orgId, long periodId, BuildVoucherType type) {
        SelectedAcctBook book = new SelectedAcctBook();
        book.setBookId(bookId);
        book.setBizOrgId(orgId);
        book.setPeriodId(periodId);
        book.setBuildVoucherType(type);
        return book;
    }

    /**
     * Each book holds a single source bill entry for this entity, created with the event class on
     * first use.
     */
    private SelectedSourceBill sourceBill(SelectedAcctBook book) {
        if (book.getSelectedSourceBills().isEmpty()) {
            SelectedSourceBill sourceBill = new SelectedSourceBill();
            sourceBill.setEntityNumber(entity);
            sourceBill.setEventClassId(eventClass);
            book.getSelectedSourceBills().add(sourceBill);
        }
        return book.getSelectedSourceBills().get(0);
    }

    private List<Long> histBizVoucherIds(long bookId, String templateId, List<Object> ids) {
        List<Long> result = new ArrayList<>();
        // Selects the business vouchers of this book, entity and template for the given bills that
        // still have no GL voucher.
        for (Object id : QueryServiceHelper.queryPrimaryKeys("ai_bizvoucher", new QFilter[]{new QFilter("bookid", "=", bookId),
                new QFilter("sourcebill", "=", entity), new QFilter("templateid", "=", templateId),
                new QFilter("sourcebillid", "in", ids), new QFilter("glvoucherid", "=", 0L)}, null, -1)) {
            // Keys come back as Number values and are converted to long.
            result.add(((Number) id).longValue());
        }
        return result;
    }
}
