/*
 * Runs one voucher-generation task unit. BuildSingleTask fetches the shared build context by
 * transaction id and asks its progress tracker for the current task. It then converts the task's
 * source bill ids to the bill's primary key type, builds a per-task context, picks an ordered
 * action pipeline and calls each action's Do in turn. CreateTaskContext copies book, source bill,
 * template and scheme settings into that context and prepares custom key data; CreateLogicActions
 * chooses among four pipelines by the book's voucher type or a preview page id. Non-DapException
 * failures are wrapped, and collected mutex entries are released in the finally block.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SingleTaskInfo;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.singletaskaction.AbstractSingleTaskAction;
import kd.fi.ai.mservice.builder.singletaskaction.AddCustFieldsAction;
import kd.fi.ai.mservice.builder.singletaskaction.AddExpandFieldAction;
import kd.fi.ai.mservice.builder.singletaskaction.BuildBizVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.BuildGLVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.CompileTemplateAction;
import kd.fi.ai.mservice.builder.singletaskaction.CreateSetValueHelperAction;
import kd.fi.ai.mservice.builder.singletaskaction.CreateTaskPluginAction;
import kd.fi.ai.mservice.builder.singletaskaction.HandleEventBlockAction;
import kd.fi.ai.mservice.builder.singletaskaction.InitTaskVariableAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadBizVoucherByBillIdAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadBizVoucherRowsAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadSouceBillRowsAction;
import kd.fi.ai.mservice.builder.singletaskaction.MergeBookTasksLast;
import kd.fi.ai.mservice.builder.singletaskaction.MergeBookTasksResult;
import kd.fi.ai.mservice.builder.singletaskaction.PreviewVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.ReParationDapTrackerAction;
import kd.fi.ai.mservice.builder.singletaskaction.SaveBizVoucherTaskResult;
import kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult;
import kd.fi.ai.mservice.builder.singletaskaction.SelectSourceEntityAction;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.FieldReplaceUtil;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.ParamUtils;

public class SingleTaskEngine {

    private static Log log = LogFactory.getLog(SingleTaskEngine.class);

    /**
     * 执行总账，业务账簿凭证生成任务单元
     *
     * @param transId    上下文transid
     * @param taskId     任务id信息
     * @param lock
     */
    public void BuildSingleTask(String transId, String taskId, Object lock) {
        // The shared context is read from the cache by transaction id, and Initialize is called on
        // it before any task state is read from its progresser.
        IBuildVchContext context = CacheHelper.getContext(transId);
        context.Initialize();
        ISingleTaskContext taskContext = null;
        try {
            // 从进度条中获取任务信息
            context.getProgresser().BeginTask(taskId);
            // The task info is read only after BeginTask, so it reflects the task just started; a
            // null result ends the method without reporting or actions, and the finally block then
            // skips release because taskContext is still null.
            SingleTaskInfo taskInfo = context.getProgresser().getCurrTaskInfo();
            if(taskInfo==null){
                return;
            }
            // Ids must be normalised before CreateTaskContext, because that step copies them into
            // the task context and inizCustomKeyInfoData parses them as numbers.
            fixIdDataType(taskInfo);
            // 创建运行时上下文
            taskContext = CreateTaskContext(context, taskInfo);
            // The caller's lock object is stored on the task context so the actions can use it.
            taskContext.setLock(lock);
            // 创建当前任务的结果
            SingleTaskResult taskResult = CreateTaskResult(taskContext);
            // 写入开始日志
            context.getReporter().BeginTask(taskContext);
            // 创建逻辑处理流程

            List<AbstractSingleTaskAction> actions = CreateLogicActions(taskContext, taskResult);
            // The show-info flag is set per accounting org in CreateTaskContext, so this detailed
            // logging appears only for orgs that enabled it.
            if (taskContext.getShowInfo())
                log.info(ResManager.loadKDString("构建逻辑单元完毕，开始逐个执行单元。", "SingleTaskEngine_0", "fi-ai-mservice", new Object[0]));
            // 逐个单元执行逻辑
            for (AbstractSingleTaskAction action : actions) {
                // Actions run strictly in list order and share taskContext and taskResult, so each
                // relies on what earlier ones stored; an exception stops the remaining actions.
                action.Do();
            }
        } catch (Exception exp) {
            // 输出日志
            log.info("--DAP--" + ExceptionUtils.getExceptionStackTraceMessage(exp));
            // A DapException is rethrown unchanged so its message and stack survive; any other
            // exception is wrapped below.
            if (exp instanceof DapException)
                throw exp;
            // Messages longer than 50 characters are cut to their first 50, so an 80-character
            // message becomes 50 characters; a null message stays null, and the full stack is kept
            // separately on the wrapper.
            String message = exp.getMessage() != null && exp.getMessage().length() > 50 ?
                    StringUtils.substring(exp.getMessage(), 0, 50) : exp.getMessage();
            // 构建异常

            DapException dexp = new DapException(message, exp);
            dexp.setExceptionstack(ExceptionUtils.getExceptionStackTraceMessage(exp));

            throw dexp;
        } finally {
            // Runs on success and on failure; release happens only when actions recorded entries,
            // once per relationship source bill column of the template.
            if(taskContext!=null
                    && taskContext.getReBillLockFormMutexL().size()>0){
                List<String> relationshipSourcebillcol = taskContext.getTemplate().getRelationshipSourcebillcol();
                for(String v:relationshipSourcebillcol){
                    MutexRequireUtil.batchRelease(v, taskContext.getReBillLockFormMutexL());
                }
            }

        }
    }

    /**
     * 创建一个任务执行上下文
     *
     * @param context
     * @param taskInfo
     * @return
     */
    private ISingleTaskContext CreateTaskContext(IBuildVchContext context, SingleTaskInfo taskInfo) {
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setTaskId(taskInfo.getTaskId());
        taskContext.setBuildVchContext(context);
        // The book is found by the task's book id and the source bill by the task's entity number
        // within that book.
        AcctBookInfo bookInfo = context.getBooks().get(taskInfo.getBookId());
        SourceBillInfo sourceBill = bookInfo.getSourceBills().get(taskInfo.getEntityNumber());
        MainEntityType srcEntityType = SourceBillHelper.getMainEntityType(taskInfo.getEntityNumber());
        VCHTemplate template = null;
        // With a blank template id the task has no template, which later skips the template
        // lookup, the source-bill override and the pre-build adjustments.
        if (!StringUtils.isBlank(taskInfo.getTemplateId()))
            template = sourceBill.getVchTemplates().get(taskInfo.getTemplateId());
        //为零的参数
        taskContext.setZeroAmountGenEntryParam(
        		ZeroAmountSysParamEnum.parseByValue(ParamUtils.getZeroAmountParam(bookInfo.getAcctOrgId())));
        taskContext.setBookInfo(bookInfo);
        taskContext.setSourceBill(sourceBill);
        // A nonzero event class id makes the source entity type come from the event class metadata
        // instead of the bill's own entity type.
        if(template!=null && template.getEventClassId()!=0L){
        	taskContext.setSrcEntityType(AiEventMetaUtil.getEntityType(template.getEventClassId()));
        }else{
        	taskContext.setSrcEntityType(srcEntityType);
        }
        taskContext.setTemplate(template);

        // Ids, historical biz voucher ids and entry ids are appended to the context's own
        // collections rather than replacing them.
        taskContext.getSrcBillIds().addAll(taskInfo.getSrcBillIds());
        taskContext.getHistBizVchIds().addAll(taskInfo.getHistBizVoucherIds());
        taskContext.setGroupEntryName(taskInfo.getGroupEntryName());
        taskContext.setAttachs(taskInfo.getAttachs());
        taskContext.getEntryIds().addAll(taskInfo.getEntryIds());
        taskContext.setShowInfo(bookInfo.getAcctOrgId(), 0L);
        BuildVchContext bc = (BuildVchContext)context;
        //操作类型
        taskContext.setOpr(bc.getScheme().getOpr());
        //构建类型
        taskContext.setBuildType(bc.getScheme().getBuildType());
        taskContext.setReOper(bc.getScheme().getReoper());
        //当前任务成功id的缓存key
        taskContext.setcurr_succIds_cacheKey(bc.getScheme().getCurr_succIds_cacheKey());
        //生成凭证内存合并任务开关
        taskContext.setGenVoucherMemoryMergeTask(bc.getScheme().getGvMemory());
        //是否生成业务凭证开关
        taskContext.setEnableBizVoucher();
        taskContext.setEnableBizVoucherByOrg(bookInfo.getAcctOrgId());
        taskContext.setVoucherByAcct(bookInfo.getAcctOrgId());

        String templateEntityNumber = "";
        if (template != null) {
            // The template record is loaded just to read its stored source bill, before that value
            // is overwritten on the in-memory template below.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(template.getId(), "ai_vchtemplate", "fsourcebill.id");
            templateEntityNumber = dyn.getString("fsourcebill.id");

            // 将这个位置的实体代码，强制改为每个任务的实体代码
            template.setSourceBill(taskInfo.getEntityNumber());
        }

        // When the task's entity differs from the template's source bill (case-insensitive), a
        // field mapping between the two entities is stored so template fields can be resolved on
        // the task's bill.
        if (!taskInfo.getEntityNumber().equalsIgnoreCase(templateEntityNumber)) {
            //设置模板头部数字
            taskContext.setTemplateEntityName(templateEntityNumber);
            Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil.getCommonAndSourceFieldcol(templateEntityNumber, taskInfo.getEntityNumber());
            taskContext.setCommonAndSourceFieldcol(commonAndSourceFieldcol);
        }
        taskContext.setPreBuild(bc.getScheme().isPreBuild());
        //配置业务凭证是否来源中间表
        taskContext.setBuildBizvoucherFromMidle(bc.getScheme().isBuildBizvoucherFromMidle());
        //中间表标识是否是预生成凭证
        taskContext.setVchTemplatePreVoucher(bc.getScheme().isVchTemplatePreVoucher());
        //分录并行计算后，分录合并结果的最大数量
        taskContext.setParallelEntryJoinResultMaxSize(FahOptimizeControlPanel.getParallelEntryJoinResultMaxSize());

        // Pre-build forces single-voucher union and the submit flag on the template, whatever the
        // template itself configured.
        if (taskContext.isPreBuild() && template != null) {
            template.setUnionType(GLVoucherUnionType.Single);
            template.setSubmit(true);
        }
        // Runs last, after the source bill and ids are in the context, since it reads both.
        inizCustomKeyInfoData(taskContext, bc.getScheme().getBilltypeAndCustomkey());
        return taskContext;
    }

    /**
     * Builds per-bill custom key data keyed as entity number, a dash and the bill id, for example
     * entity "X" and id 1001 give "X-1001"; an empty input map returns early without setting any
     * custom key.
     */
    private void inizCustomKeyInfoData(ISingleTaskContext taskContext, Map<String, Map<String, List<String>>> billtypeAndCustomkey) {
        if (billtypeAndCustomkey.isEmpty()) {
            return;
        }
        String entityNumber = taskContext.getSourceBill().getEntityNumber();
        Map<String, List<String>> ifo = billtypeAndCustomkey.get(entityNumber);
        // Every source bill id must be numeric text, since each is parsed with Long.parseLong via
        // toString.
        List<Long> ids = taskContext.getSrcBillIds().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
        Map<String, Map<String, Object>> result = new HashMap<>(ids.size());
        if (taskContext.getShowInfo())
            log.info("--DAP--inizCustomKeyInfoData: --ifo:" + ifo + ";ids:" + ids);
        // With bill fields configured, those fields are queried for the task's bills; with only
        // voucher fields, no query runs; with neither, or no ids, the stored result is an empty
        // map.
        if (ifo != null && ifo.get("bill") != null && !ifo.get("bill").isEmpty() && !ids.isEmpty()) {
            Set<String> params = new HashSet<>(ifo.get("bill"));
            List<String> voucherparams = ifo.get("voucher");
            List<String> customuniquekey = ifo.get("customuniquekey");
            // The id column is added so each row's key can be built; using a set keeps a
            // configured "id" from appearing twice.
            params.add("id");
            String join = String.join(",", params);
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.SingleTaskEngine", entityNumber, join, new QFilter("id", "in", ids).toArray(), null);

            try {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Object id = row.get("id");
                    Map<String, Object> ps = new HashMap<>(params.size());
                    for (String param : params) {
                        ps.put(param, row.get(param));
                    }
                    ps.put("voucher", voucherparams);
                    ps.put("customuniquekey", customuniquekey);
                    // Each row's map holds its queried field values plus the shared voucher and
                    // customuniquekey lists.
                    result.put(entityNumber + "-" + id, ps);
                }
            } finally {
                // The DataSet is closed in finally so it is released even if reading a row fails.
                queryDataSet.close();
            }
        } else if (ifo != null && ifo.get("voucher") != null && !ifo.get("voucher").isEmpty() && !ids.isEmpty()) {
            List<String> voucherparams = ifo.get("voucher");
            List<String> customuniquekey = ifo.get("customuniquekey");
            // Without bill fields, every id gets a map holding only the voucher and
            // customuniquekey lists.
            for (Long id : ids) {
                Map<String, Object> ps = new HashMap<>(8);
                ps.put("voucher", voucherparams);
                ps.put("customuniquekey", customuniquekey);
                result.put(entityNumber + "-" + id, ps);
            }
        }
        // Set on every path past the early return, including when the result is empty.
        taskContext.setCustomKey(result);
    }

    /**
     * 创建任务执行的结果
     *
     * @param taskContext
     * @return
     */
    private SingleTaskResult CreateTaskResult(ISingleTaskContext taskContext) {
        // Each task gets a fresh result that all its actions fill; the context argument is not
        // used.
        return new SingleTaskResult();
    }

    /**
     * 根据任务情况创建特定处理流程，即任务所需要执行的动作
     *
     * @param taskContext
     * @param taskResult
     * @return
     */
    private List<AbstractSingleTaskAction> CreateLogicActions(ISingleTaskContext taskContext,
                                                              SingleTaskResult taskResult) {
        BuildVchContext context = (BuildVchContext) taskContext.getBuildVchContext();
        // 根据场景，装载各种处理单元
        String pageId = context.getScheme().getPageId();
        // Capacity 13 is a sizing hint; the pipelines below hold 10, 13, 12 and 14 actions.
        List<AbstractSingleTaskAction> actions = new ArrayList<>(13);
        //G:总账凭证，O：业务凭证(只生成业务凭证)，P:凭证预览，B:业务凭证（带总账分录）
        String tag = "";
        // Book voucher type is checked first, so a page id selects preview only when the book is
        // neither GL-only nor biz-only.
        if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
            tag = "G";
            actions.add(new InitTaskVariableAction(taskContext, taskResult));
            actions.add(new CreateTaskPluginAction(taskContext, taskResult));

            // The GL pipeline loads existing biz voucher rows instead of loading by bill id,
            // builds a GL voucher, adjusts the tracker and saves the book results.
            actions.add(new LoadBizVoucherRowsAction(taskContext, taskResult));
            actions.add(new CompileTemplateAction(taskContext, taskResult));
            actions.add(new SelectSourceEntityAction(taskContext, taskResult));
            actions.add(new LoadSouceBillRowsAction(taskContext, taskResult));
            actions.add(new BuildGLVoucherAction(taskContext, taskResult));
            actions.add(new MergeBookTasksResult(taskContext, taskResult));
            actions.add(new ReParationDapTrackerAction(taskContext, taskResult));
            actions.add(new SaveBookTasksResult(taskContext, taskResult));

        } else if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyBizVoucher) {
            // The biz-only pipeline adds expanded and custom fields before compiling the template
            // and ends by saving the biz voucher task result.
            tag = "O";
            actions.add(new InitTaskVariableAction(taskContext, taskResult));
            actions.add(new CreateTaskPluginAction(taskContext, taskResult));
            actions.add(new LoadBizVoucherByBillIdAction(taskContext, taskResult));

            actions.add(new AddExpandFieldAction(taskContext, taskResult));
            actions.add(new AddCustFieldsAction(taskContext, taskResult));

            actions.add(new CompileTemplateAction(taskContext, taskResult));
            actions.add(new SelectSourceEntityAction(taskContext, taskResult));
            actions.add(new LoadSouceBillRowsAction(taskContext, taskResult));
            actions.add(new CreateSetValueHelperAction(taskContext, taskResult));
            actions.add(new BuildBizVoucherAction(taskContext, taskResult));
            actions.add(new MergeBookTasksResult(taskContext, taskResult));
            actions.add(new MergeBookTasksLast(taskContext, taskResult));
            actions.add(new SaveBizVoucherTaskResult(taskContext, taskResult));
        } else if (StringUtils.isNotBlank(pageId)) {
            // Preview is chosen by a non-blank page id; it builds biz vouchers like the other
            // paths but ends in PreviewVoucherAction with no save step.
            tag = "P";
            actions.add(new InitTaskVariableAction(taskContext, taskResult));
            actions.add(new CreateTaskPluginAction(taskContext, taskResult));
            actions.add(new LoadBizVoucherByBillIdAction(taskContext, taskResult));

            actions.add(new AddExpandFieldAction(taskContext, taskResult));
            actions.add(new AddCustFieldsAction(taskContext, taskResult));

            actions.add(new CompileTemplateAction(taskContext, taskResult));
            actions.add(new SelectSourceEntityAction(taskContext, taskResult));
            actions.add(new LoadSouceBillRowsAction(taskContext, taskResult));
            actions.add(new CreateSetValueHelperAction(taskContext, taskResult));
            actions.add(new BuildBizVoucherAction(taskContext, taskResult));
            actions.add(new MergeBookTasksResult(taskContext, taskResult));
            actions.add(new PreviewVoucherAction(taskContext, taskResult));
        } else {
            // Default path builds biz vouchers, merges, saves book results, then handles the event
            // block last.
            tag = "B";
            actions.add(new InitTaskVariableAction(taskContext, taskResult));
            actions.add(new CreateTaskPluginAction(taskContext, taskResult));
            actions.add(new LoadBizVoucherByBillIdAction(taskContext, taskResult));
            actions.add(new AddExpandFieldAction(taskContext, taskResult));
            actions.add(new AddCustFieldsAction(taskContext, taskResult));
            actions.add(new CompileTemplateAction(taskContext, taskResult));
            actions.add(new SelectSourceEntityAction(taskContext, taskResult));
            actions.add(new LoadSouceBillRowsAction(taskContext, taskResult));
            actions.add(new CreateSetValueHelperAction(taskContext, taskResult));
            actions.add(new BuildBizVoucherAction(taskContext, taskResult));
            actions.add(new MergeBookTasksResult(taskContext, taskResult));
            actions.add(new MergeBookTasksLast(taskContext, taskResult));
            actions.add(new SaveBookTasksResult(taskContext, taskResult));
            actions.add(new HandleEventBlockAction(taskContext, taskResult));
        }
        // Logs the chosen tag (G, O, P or B) so the pipeline can be identified from the log.
        log.info("--DAP--actions:" + tag);
        return actions;
    }

    /**
     * Rewrites the task's source bill ids in place to match the entity's primary key type: text
     * keys get strings, long keys get Long values, for example Integer 1001 or "1001" becomes
     * 1001L; other key types leave the ids as they are.
     */
    private void fixIdDataType(SingleTaskInfo taskInfo) {
        // 部分单据 ID是字符串的，考虑调用过程中变成了Long等类型的处理
        List<Object> oldIds = new ArrayList<>();
        // A copy is taken first because the task's own list is cleared and refilled below.
        oldIds.addAll(taskInfo.getSrcBillIds());
        String entityId = taskInfo.getEntityNumber();
        MainEntityType mainEntityType = SourceBillHelper.getMainEntityType(entityId);
        IDataEntityProperty pkProperty = mainEntityType.getPrimaryKey();
        if (pkProperty instanceof VarcharProp) {
            taskInfo.getSrcBillIds().clear();
            for (Object id : oldIds)
                taskInfo.getSrcBillIds().add(id.toString());
        } else if (pkProperty instanceof LongProp) {
            taskInfo.getSrcBillIds().clear();
            for (Object id : oldIds)
                taskInfo.getSrcBillIds().add(Long.valueOf(id.toString()));
        }
    }
}
