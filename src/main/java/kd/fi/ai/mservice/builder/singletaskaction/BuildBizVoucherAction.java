/*
 * Builds business vouchers for a batch of source bills in phases, running per-bill actions over
 * every bill and batch work over the whole batch. The first phase runs per-bill setup,
 * template-group selection and entry-function collection. It is followed by bulk formula
 * execution, assistant-item loading and bulk master-id resolution. Header and entry building, flex
 * group saving, cash-flow filling, checking and merging come next. The phases share state through
 * the task context, the task result and one list of [bill context, bill result] pairs. After most
 * phases, a skip flag on the task result ends the batch once the report is saved.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.builder.DapMasterIdCacheKey;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.function.Function;
import kd.fi.ai.function.IBatchFunctionHandler;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.SingleBillContext;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.singlebillaction.AbstractSingleBillAction;
import kd.fi.ai.mservice.builder.singlebillaction.BuildVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.BuildVoucherHeader;
import kd.fi.ai.mservice.builder.singlebillaction.CheckVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.CheckVoucherHeader;
import kd.fi.ai.mservice.builder.singlebillaction.GetEntryFunction;
import kd.fi.ai.mservice.builder.singlebillaction.InitBillContext;
import kd.fi.ai.mservice.builder.singlebillaction.InitBillVariable;
import kd.fi.ai.mservice.builder.singlebillaction.LoadAssItems;
import kd.fi.ai.mservice.builder.singlebillaction.MergeToGLVoucher;
import kd.fi.ai.mservice.builder.singlebillaction.SelectTplGroup;
import kd.fi.ai.mservice.builder.singlebillaction.UpdateVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.UpdateVoucherHeader;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.CashFlowMainAsstUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.bd.util.CashflowLocalSetUtil;

public class BuildBizVoucherAction extends AbstractSingleTaskAction {

    /**
     * Built during construction. Java runs this initializer after the superclass constructor
     * returns, so these actions get whatever taskContext and taskResult that constructor left in
     * place. The list is reused for every bill of the batch.
     */
    private List<AbstractSingleBillAction> actions = this.CreateLogicActions();

    private final static Log log = LogFactory.getLog(BuildBizVoucherAction.class);

    public BuildBizVoucherAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();

        String beginMessage = ResManager.loadKDString("开始逐张处理业务单据，生成凭证。", "BuildBizVoucherAction_0",
            "fi-ai-mservice", new Object[0]);
        this.WriteInfoLog(beginMessage);// 记录任务日志
        BeginNetControl();

        // 游标保存后的一次生成
        if (taskContext.isBuildBizvoucherFromMidle()) {
            // 将业务凭证填入taskContext  key是srcbillid  value是bizvoucher
            List<Long> bizVoucherIds = new ArrayList<>(8);
            // When vouchers come from the middle table, the saved business vouchers for these
            // bills are found through ai_midlebizvoucher rows. A row must match the bill ids,
            // template, bill type, accounting org, book type, opr and reoper. The vouchers are put
            // into the task context's mid map keyed by source bill id, and a later voucher for the
            // same bill replaces an earlier one.
            List<QFilter> qfilters = new ArrayList<>(8);
            qfilters.add(new QFilter("sourcebillid", "in", taskContext.getSrcBillIds()));
            // The template id is parsed as a long, so a non-numeric id throws
            // NumberFormatException before any query runs.
            qfilters.add(new QFilter("vchtemplateid", "=", Long.parseLong(taskContext.getTemplate().getId())));
            qfilters.add(new QFilter("billtype.id", "=", taskContext.getTemplate().getSourceBill()));
            qfilters.add(new QFilter("org.id", "=", taskContext.getBookInfo().getAcctOrgId()));
            qfilters.add(new QFilter("booktype.id", "=", taskContext.getBookInfo().getBookTypeId()));
            qfilters.add(new QFilter("opr", "=", taskContext.getOpr()));
            qfilters.add(new QFilter("reoper", "=", taskContext.getReOper()));
            // Try-with-resources closes the DataSet even if reading a row throws; only the
            // bizvoucherid column is used.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_midlebizvoucher",
                "id,bizvoucherid", qfilters.toArray(new QFilter[0]), null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    bizVoucherIds.add(row.getLong("bizvoucherid"));
                }
            }
            IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);
            // Loads every found voucher in one call with the ORM type of BizVoucher, so each
            // returned object can be cast to BizVoucher below.
            Object[] bizVouchers = BusinessDataServiceHelper.load(bizVoucherIds.toArray(), bizVoucherType);
            for (Object bv : bizVouchers) {
                BizVoucher b = (BizVoucher) bv;
                this.taskContext.getMidBizVoucher().put(b.getSourceBillId(), b);
            }
        }

        // 该列表用于批量save所有单据的辅助核算项，在actions执行完毕后才执行save
        // 本列表存放的内容是Object[2]：[ISingleBillContext，SingleBillResult]
        List<Object[]> sgBills = new ArrayList<>();

        // Filled only in the manual tally branch below, with the primary keys of all selected
        // tally entry rows of the batch.
        Set<Long> entryIds = new HashSet<>(128);
        // Source bill ids are converted through toString and Long.parseLong, so any id that is not
        // a plain number throws here, before the bill loop starts.
        Set<Long> srcIds = taskContext.getSrcBillIds().stream().map(v -> Long.parseLong(v.toString()))
            .collect(Collectors.toSet());
        // The custom keys of all bills in the task are added to the task context's shared
        // duplicate-key set before any per-bill action runs, so the whole batch works against one
        // set.
        Set<String> customKeyForTask =
            DapBuildVoucherCommonUtil.getAllCustomKeyForTask(srcIds, this.taskContext.getSourceBill().getEntityNumber());
        Set<String> dulipyCustomkeyCol = this.taskContext.getDulipyCustomkeyCol();
        dulipyCustomkeyCol.addAll(customKeyForTask);
        try {
            // The batchFunctionAvailable flag is cleared for the first phase. It is put only after
            // the batch functions have run and is removed again in the inner finally, so code
            // reading it sees it only during the assistant-item, build and check phases.
            ThreadCache.remove("batchFunctionAvailable");
            // 逐张生成
            for (Object srcBillId : this.taskContext.getSrcBillIds()) {
                this.WriteInfoLog(
                    String.format(ResManager.loadKDString("开始处理业务单据（内码）：%s。", "BuildBizVoucherAction_1",
                        "fi-ai-mservice", new Object[0]), srcBillId.toString()));

                if (this.taskContext.getShowInfo()) {
                    log.info(String.format("开始处理业务单据（内码）：%s", srcBillId.toString()));
                }
                // Each bill gets a fresh context and result. The pair is stored before the actions
                // run, so sgBills keeps the iteration order of getSrcBillIds and later phases walk
                // the bills in that same order.
                ISingleBillContext billContext = this.CreateBillContext(srcBillId);
                SingleBillResult billResult = this.CreateBillResult();
                sgBills.add(new Object[] {billContext, billResult});

                for (AbstractSingleBillAction action : this.actions) {

                    // The skip flag is read from the task result after each action. A return here
                    // still runs the outer finally, but the batch summary message is not written.
                    action.Do(billContext, billResult);
                    if (this.taskResult.isSkipNextAction()) {
                        // 该类型的产生单据条目已经没有业务单据，Do循环结束
                        // （另外，SkipNextAction()不一定代表有异常）
                        context.getReporter().SaveReoprt("gl");
                        return;
                    }
                }
            }// 业务单循环（批量）结束

            // 批量执行公式
            batchCallFunction();
            if (this.taskResult.isSkipNextAction()) {
                // 该类型的产生单据条目已经没有业务单据，Do循环结束
                // （另外，SkipNextAction()不一定代表有异常）
                context.getReporter().SaveReoprt("gl");
                return;
            }

            // 核算项的取值和生成
            try {
                // From here until the inner finally, the flag tells other code that batch function
                // values are available.
                ThreadCache.put("batchFunctionAvailable", "batchFunctionAvailable");

                // 手工表内码 ->辅助项真实值
                if ("fr_manualtallybill".equalsIgnoreCase(taskContext.getSrcEntityType().getName())) {
                    SelectedSourceEntity sourceEntity =
                        (SelectedSourceEntity) taskResult.getSelectedEntities().get("tallyentryentity");
                    if (sourceEntity != null) {
                        DynamicProperty entryPkProp = sourceEntity.getEntryPKProperty();
                        Collection<List<DynamicObject>> rowsColl = sourceEntity.getSourceRows().values();
                        for (List<DynamicObject> rows : rowsColl) {
                            // The entry key property value is cast to Long, so a key of another
                            // type throws ClassCastException.
                            entryIds.addAll(rows.stream().map(d -> (Long) entryPkProp.getValueFast(d))
                                .collect(Collectors.toSet()));
                        }

                        // 手工表所有FlexField数据
                        Map<Long, Map<String, Object>> accAssMap = DispatchServiceHelper.invokeBizService("fi", "fr",
                            "ManualTallyDataService", "getEntryAsstact", new Object[] {entryIds});
                        Map<Long, Map<String, Object>> cfMainAssMap = DispatchServiceHelper.invokeBizService("fi", "fr",
                            "ManualTallyDataService", "getEntryMainAsstact", new Object[] {entryIds});

                        if (accAssMap != null) {
                            taskContext.setAccAssMap(accAssMap);
                        }
                        if (cfMainAssMap != null) {
                            taskContext.setCfMainAssMap(cfMainAssMap);
                        }
                    }
                }

                // One LoadAssItems instance is created and shared by all bills.
                List<AbstractSingleBillAction> itemActs = this.createAssItemActions();

                for (Object[] sgBill : sgBills) {

                    ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
                    SingleBillResult billResult = (SingleBillResult) sgBill[1];

                    // LoadAssItems runs for every bill before any master id is resolved, so the
                    // assistant-item and account-factor id maps in the task context hold ids from
                    // the whole batch when the batch lookups below run.
                    for (AbstractSingleBillAction action : itemActs) {

                        // 针对同一类分录条目，所有分录条目的辅助核算项将在本循环中生成
                        action.Do(billContext, billResult);
                        if (this.taskResult.isSkipNextAction()) {
                            // 该类型的产生单据条目已经没有业务单据，Do循环结束
                            // （另外，SkipNextAction()不一定代表有异常）
                            context.getReporter().SaveReoprt("gl");
                            return;
                        }
                    }
                }

                // 校验辅助项数据并得到masterId
                if (BaseDataLoader.isV6015()) {
                    // There are two resolution paths. batchLoadMasterid fills the build context's
                    // master id cache with plain concatenated string keys. The other path first
                    // loads every referenced record without a permission filter. It then fills the
                    // new assistant-item and account-factor caches with DapMasterIdCacheKey keys.
                    this.batchLoadMasterid();
                    if (this.taskResult.isSkipNextAction()) {
                        context.getReporter().SaveReoprt("gl");
                        return;
                    }
                } else {
                    // The null return on an invalid key always comes with the skip flag set, so
                    // the check below returns before the null map is passed on.
                    Map<String, Map<Long, DynamicObject>> batchCollectDO = this.batchLoadMasterIdWithNoPerm();
                    if (this.taskResult.isSkipNextAction()) {
                        context.getReporter().SaveReoprt("gl");
                        return;
                    }
                    // Both calls read the same loaded records. The assistant-item sets were
                    // already widened with the account-factor ids of the same entity key during
                    // loading.
                    this.batchLoadAssMasterId(batchCollectDO);
                    this.batchLoadAccFactorMasterId(batchCollectDO);
                }

                // 批量生成业务数据和业务单据头
                List<AbstractSingleBillAction> buildActs = this.createBuildActions();

                for (Object[] sgBill : sgBills) {

                    ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
                    SingleBillResult billResult = (SingleBillResult) sgBill[1];
                    for (AbstractSingleBillAction action : buildActs) {
                        action.Do(billContext, billResult);
                    }
                }

                // 检查+填充2次分录数
                this.batchLoadGrp(sgBills);
                // Flex groups are saved and turned into ids both before and after cash-flow
                // filling. The first pass gives rows their assgrp id, which the preset cash-flow
                // lookups and keys use. The second pass saves any flex data attached to rows
                // during filling.
                this.updateVoucherEntry(sgBills);
                this.batchLoadGrp(sgBills);

                // 校验
                List<AbstractSingleBillAction> acts = this.CreateCheckActions();

                for (Object[] sgBill : sgBills) {
                    ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
                    SingleBillResult billResult = (SingleBillResult) sgBill[1];
                    Object billId = billContext.getSrcBillId();
                    for (AbstractSingleBillAction action : acts) {
                        action.Do(billContext, billResult);
                    }

                    // For a bill marked to skip, any voucher built for it is taken back out of the
                    // task result. Its tracker is removed by source bill id and the voucher by its
                    // temporary guid.
                    if (billResult.isSkipBuildBizVch()) {
                        if (billResult.getNewBizVoucher() != null) {
                            this.taskResult.getDapTrackers().remove(billContext.getSrcBillId());
                            this.taskResult.getNewBizVouchers().remove(billResult.getNewBizVoucher().getTmpGuid());
                        }
                    }
                    // A bill not marked to skip is expected to carry a built voucher, which is
                    // stored in the task result under its temporary guid together with all of the
                    // bill's trackers.
                    if (!billResult.isSkipBuildBizVch()) {
                        BizVoucher bizVoucher = billResult.getNewBizVoucher();
                        this.taskResult.getNewBizVouchers().put(bizVoucher.getTmpGuid(), bizVoucher);

                        if (this.taskContext.getShowInfo()) {
                            log.info(String.format("将本单DAP关系加入taskResult：%1$s,MapSize %2$s",
                                billId.toString(), billResult.getDapTrackers().size()));
                        }

                        this.taskResult.getDapTrackers().putAll(billResult.getDapTrackers());
                        if (this.taskContext.getShowInfo()) {
                            log.info(String.format("将本单DAP关系加入taskResult后：%1$s, taskResult getDapTrackers MapSize %2$s。",
                                billId.toString(), this.taskResult.getDapTrackers().size()));
                        }
                    }

                    // 新版进度反馈：完成一个单据
                    this.context.getProgresser().FinishSingleBill(billId);
                }

            } finally {
                // Removes the flag even when a phase returns early or throws.
                ThreadCache.remove("batchFunctionAvailable");
            }
        } catch (Throwable e) {
            this.WriteErrorLog(e.getMessage());
            throw e;
        } finally {
            CommitNetControl();
        }
        // Placeholders 0, 1 and 2 take the bill count, the new business voucher count and the new
        // GL voucher count. MessageFormat applies number formatting, so 1234 bills would be shown
        // with a grouping separator.
        String resultMsg = ResManager.loadKDString(
            "本批次业务单据处理完毕，共处理{0}张业务单据，生成{1}张业务凭证，合并为{2}张总账凭证。",
            "BuildBizVoucherAction_4", "fi-ai-mservice", new Object[0]);

        resultMsg = MessageFormat.format(resultMsg, this.taskContext.getSrcBillIds().size(),
            this.taskResult.getNewBizVouchers().size(), this.taskResult.getNewGLVouchers().size());
        if (this.taskContext.getShowInfo()) {
            log.info("--DAP--" + resultMsg);
        }
        this.WriteInfoLog(resultMsg);
    }

    /**
     * Fills cash-flow items and amounts on the entries of every built, non-skipped voucher in two
     * passes. The first pass runs UpdateVoucherEntry per bill, then per row uses an item id
     * already on the row or one from the preset cache. Each main or supplementary item it cannot
     * find is queued. The second pass runs only if something was queued: it loads all queued items
     * in one call and applies the hits to rows that still have no item.
     */
    private void updateVoucherEntry(List<Object[]> sgBills) {
        // One UpdateVoucherEntry instance is shared by all bills and runs before the rows of that
        // bill are read.
        AbstractSingleBillAction updateVoucherEntryAction = new UpdateVoucherEntry(taskContext, taskResult);
        // The queue is shared across all bills, so every missing item of the batch is fetched by a
        // single batchLoadPresetCfItemID call.
        Set<PresetCashFlowItemParam> items = new HashSet<>(8);
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
            updateVoucherEntryAction.Do(billContext, billResult);
            BizVoucher voucherHeader = billResult.getNewBizVoucher();
            if (voucherHeader == null) {
                continue;
            }

            List<BizVoucherEntry> allRows = voucherHeader.getEntryRows();
            // Decided per voucher from its org and booked date, and passed on to the amount
            // setters.
            boolean isLocalSet = CashflowLocalSetUtil.isLocalSetThread(voucherHeader.getOrgId(), voucherHeader.getBookedDate());
            PresetCashFlowItemParam item = null;
            AccountView account = null;
            // 循环分录行
            if (this.taskContext.getShowInfo()) {
                log.info("--DAP--this.taskContext.getBookInfo().isNeed_del_cashFlowItem():" + this.taskContext.getBookInfo().isNeed_del_cashFlowItem());
            }

            for (BizVoucherEntry row : allRows) {
                // 逐行校验并处理辅助核算项
                Long accountID = row.getAccountId();
                AccountView accountView = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
                // Accounts not flagged accheck lose the expire date and business number on the
                // row. When the account cannot be loaded, the row is left as it is.
                if (accountView != null && !accountView.isAccheck()) {
                    row.setExpireDate(null);
                    row.setBusinessNum(null);
                }

                // 本位币借贷方金额都为0的分录不处理现金流
                if (BuildHelper.isEquals(row.getLocalDebit(), BigDecimal.ZERO)
                    && BuildHelper.isEquals(row.getLocalCredit(), BigDecimal.ZERO)) {
                    continue;
                }

                // 现金流
                Long maincfitemID = 0L;
                // A main item id of 0 means none is set yet, so the preset cache is asked with
                // type "1". The supplementary lookup below uses "3", and the second pass appends
                // the same two suffixes to its keys.
                if (row.getMaincfitemID() == 0L) {
                    maincfitemID = BaseDataLoader.loadPresetCfItemFromCache(context, voucherHeader.getOrgId(),
                        row.getAccountId(), row.getAssgrpId(), row.getDcDirectory(), "1");
                } else {
                    maincfitemID = row.getMaincfitemID();
                }

                if (this.taskContext.getShowInfo()) {
                    log.info("--DAP--startToSetMaincfItem--ThreadCache--maincfitemID:" + maincfitemID + "; rowId:" + row.getEntryId());
                }

                Long supcfitemID = 0L;
                if (row.getSupcfitemID() == 0L) {
                    supcfitemID = BaseDataLoader.loadPresetCfItemFromCache(context, voucherHeader.getOrgId(),
                        row.getAccountId(), row.getAssgrpId(), row.getDcDirectory(), "3");
                } else {
                    supcfitemID = row.getSupcfitemID();
                }

                if (this.taskContext.getShowInfo()) {
                    log.info("--DAP--startToSetSupcfItem--ThreadCache--SupcfitemID:" + supcfitemID);
                }


                // 主表现金流
                if (maincfitemID != 0L && !this.taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
                    row.setMaincfitemID(maincfitemID);

                    //设置主表现金流金额
                    setMainAmount(row, isLocalSet);

                    //主表辅助
                    if (row.getMaincfassgrp() == 0 && row.getMainGrpFlexData() == null) {
                        CashFlowMainAsstUtil mainasstUtil = new CashFlowMainAsstUtil(row, maincfitemID, this.taskContext);
                        mainasstUtil.getMainAsstFromAcctAsst();
                    }
                } else if (!this.taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
                    // The account is needed for its long number, so an account that fails to load
                    // would throw here.
                    account = BaseDataLoader.loadAccount(context, row.getAccountId());

                    item = new PresetCashFlowItemParam();
                    item.setAcctLongnumber(account.getLongNumber());
                    item.setAssgrp(row.getAssgrpId());
                    item.setDc(row.getDcDirectory() + "");
                    item.setItemType("1");
                    item.setAcctId(row.getAccountId());
                    items.add(item);
                }

                //辅助现金流
                if (supcfitemID != 0L) {
                    row.setSupcfitemID(supcfitemID);

                    //设置辅助现金流金额
                    setSupAmount(row, isLocalSet);
                } else {
                    // Queued with type "3" and the same account, assistant group and direction
                    // fields as a main request, so the two differ only by item type.
                    account = BaseDataLoader.loadAccount(context, row.getAccountId());

                    item = new PresetCashFlowItemParam();
                    item.setAcctLongnumber(account.getLongNumber());
                    item.setAssgrp(row.getAssgrpId());
                    item.setDc(row.getDcDirectory() + "");
                    item.setItemType("3");
                    item.setAcctId(row.getAccountId());
                    items.add(item);
                }
            }
        }
        // Skipped when every row already found its items, which saves the remote batch lookup.
        if (items.size() > 0) {
            Map<String, Long> cfItemIDs = BaseDataLoader.batchLoadPresetCfItemID(context, this.taskContext.getBookInfo().getAcctOrgId(),
                this.taskContext.getTemplate().getAcctTableId(), items);

            if (this.taskContext.getShowInfo()) {
                log.info("--DAP--setMaincfitemInfo--cfItemIDs:" + cfItemIDs);
            }

            for (Object[] sgBill : sgBills) {
                SingleBillResult billResult = (SingleBillResult) sgBill[1];
                if (billResult.isSkipBuildBizVch()) {
                    continue;
                }

                // Bills and rows are walked again in the same order as in the first pass, after
                // every bill has run UpdateVoucherEntry.
                BizVoucher voucherHeader = billResult.getNewBizVoucher();
                if (voucherHeader == null) {
                    continue;
                }
                List<BizVoucherEntry> allRows = voucherHeader.getEntryRows();

                boolean isLocalSet = CashflowLocalSetUtil.isLocalSetThread(voucherHeader.getOrgId(), voucherHeader.getBookedDate());

                // 循环分录行
                for (BizVoucherEntry row : allRows) {
                    // 逐行校验并处理辅助核算项

                    Long accountID = row.getAccountId();
                    AccountView accountView = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
                    if (accountView != null && !accountView.isAccheck()) {
                        row.setExpireDate(null);
                        row.setBusinessNum(null);
                    }

                    // 本位币借贷方金额是否都为0
                    boolean isAmount =
                        BuildHelper.isEquals(row.getLocalDebit(), BigDecimal.ZERO)
                            && BuildHelper.isEquals(row.getLocalCredit(), BigDecimal.ZERO);

                    // 主表现金流
                    String key = "" + voucherHeader.getOrgId() + row.getAccountId()
                        + row.getAssgrpId() + row.getDcDirectory();
                    String key_main = key + "1";
                    String key_sup = key + "3";

                    // Here the main assistant is derived before the amount and without the
                    // assistant-group check of the first pass. The removal flag of the book is
                    // still honoured.
                    if (!isAmount
                        && row.getMaincfitemID() == 0L && cfItemIDs.get(key_main) != null && !this.taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
                        row.setMaincfitemID(cfItemIDs.get(key_main));
                        //主表辅助
                        CashFlowMainAsstUtil mainasstUtil = new CashFlowMainAsstUtil(row, cfItemIDs.get(key_main), this.taskContext);
                        mainasstUtil.getMainAsstFromAcctAsst();

                        //设置主表现金流金额
                        setMainAmount(row, isLocalSet);
                    }

                    //辅助现金流
                    if (!isAmount
                        && row.getSupcfitemID() == 0L && cfItemIDs.get(key_sup) != null) {
                        row.setSupcfitemID(cfItemIDs.get(key_sup));
                        if (this.taskContext.getShowInfo()) {
                            log.info("--DAP--batchLoadPresetCfItemID--supcfitemID:" + cfItemIDs.get(key_sup) + ";rowId:" + row.getEntryId());
                        }

                        if (row.getSupcfitemID() != 0L) {
                            //设置辅助现金流金额
                            setSupAmount(row, isLocalSet);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the group and main group flex data of every non-skipped built voucher and
     * normalises each one through checkFlexEntireData. All of them are saved in one batch call.
     * The generated ids are then copied onto the rows and the flex data is cleared, so a later
     * call saves only flex data attached afterwards.
     */
    private void batchLoadGrp(List<Object[]> sgBills) {
        List<FlexEntireData> flexList = new ArrayList<>(8);
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            BizVoucher bv = billResult.getNewBizVoucher();
            if (bv != null) {
                for (BizVoucherEntry be : bv.getEntryRows()) {
                    if (be.getGrpFlexData() != null) {
                        flexList.add(be.getGrpFlexData());
                    }

                    if (be.getMainGrpFlexData() != null) {
                        flexList.add(be.getMainGrpFlexData());
                    }
                }
            }
        }
        // Returns when no row carries flex data, so the save and the lock are not needed.
        if (flexList.size() == 0) {
            return;
        }
        flexList = flexList.stream().map(m -> BaseDataLoader.checkFlexEntireData(m)).collect(Collectors.toList());

        //满足存在的要修改
        synchronized (BuildBizVoucherAction.class) {
            try {
                FlexService.batchSaveFlexData(2, flexList);
            } catch (Exception e) {
                //判断不存在的进行第二次保存
                FlexService.batchSaveFlexData(2, flexList);
            }
        }
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            BizVoucher bv = billResult.getNewBizVoucher();
            if (bv != null) {
                for (BizVoucherEntry be : bv.getEntryRows()) {
                    if (be.getMainGrpFlexData() != null) {
                        // The main group id is copied to the main cash-flow assistant group field
                        // and the flex data is dropped, so the next call does not save it again.
                        be.setMaincfassgrp(be.getMainGrpFlexData().getId());
                        be.setMainGrpFlexData(null);
                    }
                    if (be.getGrpFlexData() != null) {
                        long assgrpid = be.getGrpFlexData().getId();
                        // A generated id of 0 keeps the row's earlier assistant group id and
                        // context. Any non-zero id replaces both, with the context holding the id
                        // as a decimal string.
                        if (assgrpid != 0L) {
                            be.setAssgrpId(assgrpid);
                            be.setAcctItemsContext(Long.toString(assgrpid));
                        }
                        be.setGrpFlexData(null);
                    }
                }
            }
        }
    }

    /**
     * Loads every record referenced by the new assistant-item ids, merged with the account-factor
     * ids of the same entity key, by id and without a permission filter. It returns entity key
     * mapped to id and record. An empty, null or "null" key, or an entity type that cannot be
     * loaded, adds an error report, sets the skip flag and returns null.
     */
    private Map<String, Map<Long, DynamicObject>> batchLoadMasterIdWithNoPerm() {
        // key 值来源标识 value id
        Map<String, Set<Long>> assItemMaps = this.taskContext.getNewAssItemMasterIDs();
        // 辅助项中的核算因子和核算因子本身的
        Map<String, Set<Long>> accFactorItemMaps = this.taskContext.getNewAccFactorMasterIDs();
        // 值来源标识 -> <id, 基础资料>
        Map<String, Map<Long, DynamicObject>> batchCollectMID = new HashMap<>();
        for (Map.Entry<String, Set<Long>> assItemEntry : assItemMaps.entrySet()) {
            String assEntityKey = assItemEntry.getKey();
            if (assEntityKey == null || assEntityKey.isEmpty()
                || "null".equalsIgnoreCase(assEntityKey)) {
                String errTip = String.format(ResManager.loadKDString("核算维度不存在或者其值来源不存在，请检查凭证模板配置的核算维度及其值来源是否已被删除。",
                    "BuildBizVoucherAction_7", "fi-ai-mservice", new Object[0]));
                context.getReporter().AddErrorReport(this.taskContext.getBookInfo(),
                    this.taskContext.getSourceBill(), 0L, null,
                    this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(),
                    VoucherCheckItem.AcctItem, VoucherErrLevel.Error, errTip,
                    this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
                taskResult.setSkipNextAction(true);
                return null;
            }
            Set<Long> assIdSet = assItemEntry.getValue();
            if (assIdSet == null) {
                assIdSet = new HashSet<>();
            }
            // When the stored set is not null, addAll changes the set held in the task context, so
            // batchLoadAssMasterId later sees the factor ids too. Factor ids whose entity key has
            // no assistant-item entry are not loaded here.
            assIdSet.addAll(accFactorItemMaps.getOrDefault(assEntityKey, Collections.emptySet()));
            if (assIdSet.isEmpty()) {
                continue;
            }
            StringBuilder selectSql = new StringBuilder();
            selectSql.append("id");

            BasedataEntityType entityType;
            try {
                // Entity types are cached in the task context by key, so the metadata lookup runs
                // once per key for the task.
                entityType = (BasedataEntityType) this.taskContext.getBaseDateEntityTypeCache()
                    .computeIfAbsent(assEntityKey, EntityMetadataCache::getDataEntityType);
            } catch (Exception exception) {
                String errTip = String.format(ResManager.loadKDString("核算维度不存在或者其值来源不存在，请检查凭证模板配置的核算维度及其值来源是否已被删除。",
                    "BuildBizVoucherAction_7", "fi-ai-mservice", new Object[0]));
                context.getReporter().AddErrorReport(this.taskContext.getBookInfo(),
                    this.taskContext.getSourceBill(), 0L, null,
                    this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(),
                    VoucherCheckItem.AcctItem, VoucherErrLevel.Error, errTip,
                    this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
                taskResult.setSkipNextAction(true);
                this.WriteErrorLog(exception);
                return null;
            }

            // A master id type of 0 marks an entity without a masterid column. The select list
            // then grows by need, for example to "id,masterid,longnumber" for an entity with a
            // master id and a long number.
            boolean noMasterId = 0 == entityType.getMasteridType();
            if (!noMasterId) {
                selectSql.append(",").append("masterid");
            }

            boolean containLongNumber = BaseDataLoader.entityHasLongNumber(this.taskContext, assEntityKey);
            if (containLongNumber) {
                selectSql.append(",").append("longnumber");
            }

            boolean isAssData = "bos_assistantdata_detail".equals(assEntityKey);
            if (isAssData) {
                selectSql.append(",").append("group.id");
            }
            // 豆单获取不到masterid
            if (noMasterId || "bd_accountbanks".equalsIgnoreCase(assEntityKey)
                || "cas_accountcash".equalsIgnoreCase(assEntityKey)
                || "am_accountbank".equalsIgnoreCase(assEntityKey)) {
                // 银行账号和现金账号逻辑特殊处理,这两个基础资料拿不到masterid,这里直接和id处理
                // 豆单获取不到masterid,这里直接id处理
                DynamicObjectCollection idQueryCol = QueryServiceHelper.query(assEntityKey, selectSql.toString(), new QFilter[] {
                    new QFilter("id", "in", assIdSet)});
                // Collectors.toMap throws IllegalStateException if the query returned the same id
                // twice.
                Map<Long, DynamicObject> queryData =
                    idQueryCol.stream().collect(Collectors.toMap(dyObj -> dyObj.getLong("id"), dyObj -> dyObj));
                Map<Long, DynamicObject> id2Do = batchCollectMID.computeIfAbsent(assEntityKey, key -> new HashMap<>());
                id2Do.putAll(queryData);
            } else {
                // More than 2000 ids are queried in the pieces returned by splitSet with 1000;
                // exactly 2000 ids still go into one query. Every piece merges into the same map
                // for the key.
                if (assIdSet.size() > 2000) {
                    List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(assIdSet, 1000);
                    for (Set<Long> s : splitSet) {
                        Map<Long, DynamicObject> splitQueryData =
                            QueryServiceHelper.query(assEntityKey, selectSql.toString(), new QFilter("id", "in", s).toArray()).stream()
                                .collect(Collectors.toMap(dyObj -> dyObj.getLong("id"), dyObj -> dyObj));

                        Map<Long, DynamicObject> id2Do = batchCollectMID.computeIfAbsent(assEntityKey, key -> new HashMap<>());
                        id2Do.putAll(splitQueryData);
                    }
                } else {
                    Map<Long, DynamicObject> queryData =
                        QueryServiceHelper.query(assEntityKey, selectSql.toString(), new QFilter("id", "in", assIdSet).toArray()).stream()
                            .collect(Collectors.toMap(dyObj -> dyObj.getLong("id"), dyObj -> dyObj));
                    Map<Long, DynamicObject> id2Do = batchCollectMID.computeIfAbsent(assEntityKey, key -> new HashMap<>());
                    id2Do.putAll(queryData);
                }
            }
        }
        return batchCollectMID;
    }

    /**
     * Fills the build context's new assistant-item master id cache. The key is built from entity
     * key, id, accounting org and, for bos_assistantdata_detail records, group id. The value is
     * the master id. It is 0 when the record was not loaded, has master id 0, or is not returned
     * by queryBaseData for the accounting org.
     */
    private void batchLoadAssMasterId(Map<String, Map<Long, DynamicObject>> batchCollectDO) {
        // 辅助项
        Map<String, Set<Long>> assItemMaps = this.taskContext.getNewAssItemMasterIDs();

        IBuildVchContext buildvchContext = this.taskContext.getBuildVchContext();
        Map<String, Long> masterIdCache = buildvchContext.getNewAcctItemMasterIDCache();
        long acctOrgId = this.taskContext.getBookInfo().getAcctOrgId();

        // 核算值来源
        for (Map.Entry<String, Set<Long>> assItemEntry : assItemMaps.entrySet()) {
            String assEntityKey = assItemEntry.getKey();
            if (assEntityKey == null || assEntityKey.isEmpty()
                || "null".equalsIgnoreCase(assEntityKey)) {
                continue;
            }
            Set<Long> assIdSet = assItemEntry.getValue();
            if (assIdSet == null || assIdSet.isEmpty()) {
                continue;
            }

            Map<Long, DynamicObject> id2DyObj = batchCollectDO.get(assEntityKey);

            // 基础资料不能为空,此处已经验证完毕
            if (null == id2DyObj || id2DyObj.isEmpty()) {
                for (Long assId : assIdSet) {
                    DapMasterIdCacheKey cacheKey = new DapMasterIdCacheKey().setEntityKey(assEntityKey).setId(assId).setOrgId(acctOrgId);
                    masterIdCache.put(cacheKey.toString(), 0L);
                }
                continue;
            }
            BasedataEntityType entityType = (BasedataEntityType) this.taskContext.getBaseDateEntityTypeCache()
                .computeIfAbsent(assEntityKey, EntityMetadataCache::getDataEntityType);
            boolean noMasterId = 0 == entityType.getMasteridType();
            // 判断是否是辅助资料,获取baseData的id和groupid
            boolean isAssData = "bos_assistantdata_detail".equals(assEntityKey);

            // For these entities and for types without a master id, a found record caches its own
            // id as the master id and a missing one caches 0. No permission query is run for them.
            if (noMasterId || "bd_accountbanks".equalsIgnoreCase(assEntityKey)
                || "cas_accountcash".equalsIgnoreCase(assEntityKey)
                || "am_accountbank".equalsIgnoreCase(assEntityKey)) {
                for (Long assId : assIdSet) {
                    DapMasterIdCacheKey cacheKey = new DapMasterIdCacheKey().setEntityKey(assEntityKey).setId(assId).setOrgId(acctOrgId);
                    DynamicObject baseData = id2DyObj.get(assId);
                    if (baseData == null) {
                        masterIdCache.put(cacheKey.toString(), 0L);
                    } else {
                        // 这里直接将key和value都设置为assId
                        masterIdCache.put(cacheKey.toString(), assId);
                    }
                }
                // 豆单和银行账号，Id处理完毕，后续处理逻辑和有masterid的不同，后续处理非豆单核算维度
                continue;
            }

            Map<Long, Long> id2MasterId = new HashMap<>();
            // Ids with no record or a master id of 0 are cached as 0 under a key without a group
            // id. Only the rest go on to the permission query.
            for (Long assId : assIdSet) {
                DynamicObject baseData = id2DyObj.get(assId);
                long masterId = 0L;
                if (baseData != null) {
                    masterId = baseData.getLong("masterid");
                }
                if (masterId == 0) {
                    // baseData都为null 或者 masterId 都为null
                    DapMasterIdCacheKey cacheKey = new DapMasterIdCacheKey().setEntityKey(assEntityKey).setId(assId).setOrgId(acctOrgId);
                    masterIdCache.put(cacheKey.toString(), 0L);
                } else {
                    id2MasterId.put(assId, masterId);
                }
            }

            if (id2MasterId.isEmpty()) {
                continue;
            }

            // 按masterid查询有权限的基础资料
            DynamicObjectCollection queryBaseDatas = new DynamicObjectCollection();
            // As in loading, more than 2000 master ids are queried in the pieces from splitSet
            // with 1000, and the results are appended to one collection.
            if (id2MasterId.size() > 2000) {
                List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(
                    id2MasterId.values().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet()), 1000);
                for (Set<Long> s : splitSet) {
                    DynamicObjectCollection queryBaseData = BaseDataServiceHelper.queryBaseData(assEntityKey, acctOrgId,
                        new QFilter("masterid", "in", s), "masterid");
                    queryBaseDatas.addAll(queryBaseData);
                }
            } else {
                queryBaseDatas = BaseDataServiceHelper.queryBaseData(assEntityKey, acctOrgId,
                    new QFilter("masterid", "in", id2MasterId.values()), "masterid");
            }

            List<Long> permMasterIds = queryBaseDatas.stream().map(d -> d.getLong("masterid")).collect(Collectors.toList());
            // The master ids not returned for the accounting org count as not permitted. For
            // example, ids 11 and 12 with master ids 501 and 502 and a query returning only 501
            // cache 501 for id 11 and 0 for id 12.
            Set<Object> noPermIds = new HashSet<>(id2MasterId.values());
            permMasterIds.forEach(noPermIds::remove);

            // 没有权限的缓存值为0
            for (Map.Entry<Long, Long> i2m : id2MasterId.entrySet()) {
                Long assId = i2m.getKey();
                Long assMasterId = i2m.getValue();
                DapMasterIdCacheKey cacheKey = new DapMasterIdCacheKey().setEntityKey(assEntityKey).setId(assId).setOrgId(acctOrgId);
                DynamicObject baseData = id2DyObj.get(assId);
                // The group id goes into the key only for bos_assistantdata_detail records, so
                // readers of the cache must build the same grouped key.
                if (isAssData && baseData != null) {
                    cacheKey.setGroupId(baseData.getLong("group.id"));
                }
                if (!noPermIds.isEmpty() && noPermIds.contains(assMasterId)) {
                    masterIdCache.put(cacheKey.toString(), 0L);
                } else {
                    masterIdCache.put(cacheKey.toString(), assMasterId);
                }
            }
        }
    }

    /**
     * Fills the account-factor master id cache the same way, with keys from entity key, id,
     * accounting org and, for assistant data, group, but without a permission query. Long numbers
     * are also stored, keyed by master id, for factors whose key is listed in the task context's
     * long-number set and whose entity has a long number.
     */
    private void batchLoadAccFactorMasterId(Map<String, Map<Long, DynamicObject>> batchCollectDO) {
        // 辅助项的核算屬性
        Map<String, Set<Long>> accFactorItemMaps = this.taskContext.getNewAccFactorMasterIDs();
        // 哪些 需要查询长编码的且有核算因子的
        Set<String> longNumberItemMap = this.taskContext.getNewMappingTreeFactorLongNumber();

        IBuildVchContext buildvchContext = this.taskContext.getBuildVchContext();
        Map<String, Long> accFactorMasterIDCache = buildvchContext.getAcctFactorMasterIDCache();
        Map<String, String> longNumberCache = buildvchContext.getMappingTreeFactorLongNumber();
        long acctOrgId = this.taskContext.getBookInfo().getAcctOrgId();

        // 核算值来源
        for (Map.Entry<String, Set<Long>> accFactorEntry : accFactorItemMaps.entrySet()) {
            String accFactorKey = accFactorEntry.getKey();
            if (accFactorKey == null || accFactorKey.isEmpty()
                || "null".equalsIgnoreCase(accFactorKey)) {
                continue;
            }
            Set<Long> accFactorIdSet = accFactorEntry.getValue();
            if (accFactorIdSet == null || accFactorIdSet.isEmpty()) {
                continue;
            }
            Map<Long, DynamicObject> id2DyObj = batchCollectDO.get(accFactorKey);

            // 基础资料不能为空,此处已经验证完毕
            if (null == id2DyObj || id2DyObj.isEmpty()) {
                for (Long accFactorId : accFactorIdSet) {
                    DapMasterIdCacheKey cacheKey = new DapMasterIdCacheKey().setEntityKey(accFactorKey).setId(accFactorId).setOrgId(acctOrgId);
                    accFactorMasterIDCache.put(cacheKey.toString(), 0L);
                }
                continue;
            }
            BasedataEntityType entityType = (BasedataEntityType) this.taskContext.getBaseDateEntityTypeCache()
                .computeIfAbsent(accFactorKey, EntityMetadataCache::getDataEntityType);
            boolean noMasterId = 0 == entityType.getMasteridType();
            boolean containLongNumber = BaseDataLoader.entityHasLongNumber(this.taskContext, accFactorKey);
            boolean isAssData = "bos_assistantdata_detail".equals(accFactorKey);
            if (noMasterId || "bd_accountbanks".equalsIgnoreCase(accFactorKey)
                || "cas_accountcash".equalsIgnoreCase(accFactorKey)
                || "am_accountbank".equalsIgnoreCase(accFactorKey)) {
                // For entities with no usable master id, the id itself is the cached value and
                // also the master id in the long-number key.
                for (Long accFactorId : accFactorIdSet) {
                    DapMasterIdCacheKey key =
                        new DapMasterIdCacheKey().setEntityKey(accFactorKey).setId(accFactorId).setOrgId(acctOrgId);
                    DynamicObject baseData = id2DyObj.get(accFactorId);
                    String cacheKey = key.toString();
                    if (baseData == null) {
                        // baseData都为null 或者 masterId 都为null
                        accFactorMasterIDCache.put(cacheKey, 0L);
                    } else {
                        // 这里直接将key和value都设置为assId
                        accFactorMasterIDCache.put(cacheKey, accFactorId);
                        // 这里如果是需要长编码的而且正好在属于自己该核算项的核算因子
                        if (containLongNumber && longNumberItemMap.contains(cacheKey)) {
                            // 以masterId为key 拿longNumber
                            DapMasterIdCacheKey longNumCacheKey =
                                new DapMasterIdCacheKey().setEntityKey(accFactorKey).setMasterId(accFactorId).setOrgId(acctOrgId);
                            longNumberCache.put(longNumCacheKey.toString(), baseData.getString("longnumber"));
                        }
                    }
                }
                continue;
            }
            for (Long accFactorId : accFactorIdSet) {
                DapMasterIdCacheKey key = new DapMasterIdCacheKey().setEntityKey(accFactorKey).setId(accFactorId).setOrgId(acctOrgId);
                DynamicObject baseData = id2DyObj.get(accFactorId);
                String cacheKey = key.toString();
                if (null == baseData) {
                    accFactorMasterIDCache.put(cacheKey, 0L);
                } else {
                    long masterId = baseData.getLong("masterid");
                    // The group id is added before the cache key is rebuilt, so both the cached
                    // entry and the long-number set lookup use the grouped form.
                    if (isAssData) {
                        // 辅助资料 如果有group用group相关的
                        key.setGroupId(baseData.getLong("group.id"));
                    }
                    cacheKey = key.toString();
                    // A master id of 0 is cached as 0 and stores no long number.
                    if (masterId == 0) {
                        accFactorMasterIDCache.put(cacheKey, 0L);
                    } else {
                        accFactorMasterIDCache.put(cacheKey, masterId);
                        if (containLongNumber && longNumberItemMap.contains(cacheKey)) {
                            DapMasterIdCacheKey longNumCacheKey =
                                new DapMasterIdCacheKey().setEntityKey(accFactorKey).setMasterId(masterId).setOrgId(acctOrgId)
                                    .setGroupId(key.getGroupId());
                            longNumberCache.put(longNumCacheKey.toString(), baseData.getString("longnumber"));
                        }
                    }
                }

            }
        }
    }

    /**
     * Resolves master ids on the older path into string-keyed caches. For each entity key, the
     * assistant-item ids and the factor ids of the same key are merged and loaded by id.
     * Assistant-item ids get a permission check against the accounting org; factor ids do not.
     * Keys join entity key, org id, optional group id and id with no separator:
     * bos_assistantdata_detail, org 100, group 5 and id 7 give "bos_assistantdata_detail10057".
     */
    private void batchLoadMasterid() {
        // key 值来源标识 value 属性 value 属性数值
        Map<String, Map<Object, Object>> assItemMaps = this.taskContext.getAssItemMasterIDs();
        // 辅助项中的核算因子和核算因子本身的
        Map<String, Map<Object, Object>> accFactorItemMaps = this.taskContext.getAccFactorMasterIDs();

        IBuildVchContext buildvchContext = this.taskContext.getBuildVchContext();
        Map<String, Object> masterCache = buildvchContext.getAcctItemMasterIDCache();
        Map<String, String> longNumberCache = this.taskContext.getMappingTreeFactorLongNumber();
        long orgid = this.taskContext.getBookInfo().getAcctOrgId();

        // 核算值来源

        for (Map.Entry<String, Map<Object, Object>> e : assItemMaps.entrySet()) {

            Set<Object> assItemKeySet = e.getValue().keySet();
            Map<Object, Object> accFactorMapValue = accFactorItemMaps.get(e.getKey());
            // A missing factor map is treated as empty. Factor keys without an assistant-item
            // entry are never visited by this loop.
            Set<Object> accFactorItemKeySet = accFactorMapValue == null ? new HashSet<>(2) : accFactorMapValue.keySet();
            Set<Object> allKeySet = new HashSet<>(assItemKeySet);
            allKeySet.addAll(accFactorItemKeySet);
            if (allKeySet.isEmpty()) {
                continue;
            }
            String entityKey = e.getKey();
            StringBuilder selectSql = new StringBuilder("id,masterid");

            boolean containLongNumber = BaseDataLoader.entityHasLongNumber(this.taskContext, entityKey);
            if (containLongNumber) {
                selectSql.append(",longnumber");
            }
            boolean isAssData = "bos_assistantdata_detail".equals(entityKey);
            if (isAssData) {
                selectSql.append(",group.id");
            }
            BasedataEntityType entityType;
            try {
                // A NullPointerException from the metadata lookup becomes an error report, sets
                // the skip flag and stops all remaining keys. Any other exception is wrapped in
                // DapException and thrown.
                entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityKey);
            } catch (Exception exception) {
                log.error(exception);
                if (exception instanceof NullPointerException) {
                    String errTip = String.format(ResManager.loadKDString("核算维度不存在或者其值来源不存在，请检查凭证模板配置的核算维度及其值来源是否已被删除。",
                        "BuildBizVoucherAction_7", "fi-ai-mservice", new Object[0]));
                    context.getReporter().AddErrorReport(this.taskContext.getBookInfo(),
                        this.taskContext.getSourceBill(), 0L, null,
                        this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(),
                        VoucherCheckItem.AcctItem, VoucherErrLevel.Error, errTip,
                        this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
                    taskResult.setSkipNextAction(true);
                    return;
                }
                throw new DapException(exception);
            }

            // 银行账号、现金账号逻辑特殊处理,这两个基础资料拿不到masterid,这里直接和id处理
            if ("bd_accountbanks".equalsIgnoreCase(entityKey)
                || "cas_accountcash".equalsIgnoreCase(entityKey)
                || "am_accountbank".equalsIgnoreCase(entityKey)
                || entityType.getMasteridType() == 0) {
                // For these account entities and for types without a master id, each found id
                // caches itself and each missing id caches 0. A long number is written only where
                // the long-number cache already holds that key.
                DynamicObjectCollection idQueryCol = QueryServiceHelper.query(entityKey, selectSql.toString(), new QFilter[] {
                    new QFilter("id", "in", allKeySet)});
                Map<Object, DynamicObject> id2DyObj = idQueryCol.stream().collect(Collectors.toMap(dyObj -> dyObj.get("id"), dyObj -> dyObj));

                for (Object id : allKeySet) {
                    StringBuilder cacheKey = new StringBuilder();
                    cacheKey.append(entityKey).append(orgid).append(id);
                    if (id2DyObj.containsKey(id)) {
                        masterCache.put(cacheKey.toString(), id);
                        if (containLongNumber) {
                            if (longNumberCache.containsKey(cacheKey.toString())) {
                                DynamicObject bd = id2DyObj.get(id);
                                longNumberCache.put(cacheKey.toString(), bd != null ? bd.getString("longnumber") : "");
                            }
                        }
                    } else {
                        masterCache.put(cacheKey.toString(), 0L);
                    }
                }
                // 豆单银行账户Id处理完毕,后续处理非豆单和银行账户
                continue;
            }

            // 按是否为数值分拣id
            Set<Object> newIds = new HashSet<>(1 << 4);
            Set<Object> accFactorNewIds = new HashSet<>(1 << 4);
            Set<Object> errorData = new HashSet<>(1 << 4);
            // 转数值
            for (Object id : allKeySet) {
                // Every id must be non-null and numeric. A single bad value adds one error report
                // listing all bad values for the entity and stops the whole method with the skip
                // flag set.
                if (id == null || !DapUtil.isNumeric(id.toString())) {
                    errorData.add(id);
                } else {
                    newIds.add(id);
                }
            }

            // Factor ids are kept apart so they can skip the permission check below; non-numeric
            // ones were already caught above.
            for (Object id : accFactorItemKeySet) {
                if (id == null || !DapUtil.isNumeric(id.toString())) {
                    continue;
                }
                accFactorNewIds.add(id);
            }

            if (!errorData.isEmpty()) {
                String msg = String.format(
                    ResManager.loadKDString("值来源为“%1$s”的核算维度取值出现异常数据：“%2$s”。", "BuildBizVoucherAction_5",
                        "fi-ai-mservice", new Object[0]),
                    entityType.getDisplayName().toString(), errorData);
                context.getReporter().AddErrorReport(this.taskContext.getBookInfo(),
                    this.taskContext.getSourceBill(), 0L, null,
                    this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(),
                    VoucherCheckItem.AcctItem, VoucherErrLevel.Error, msg,
                    this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
                taskResult.setSkipNextAction(true);
                return;
            }
            Map<Object, DynamicObject> datas = new HashMap<>(newIds.size());
            // More than 2000 ids are queried in the pieces from splitSet with 1000 and merged into
            // one map.
            if (newIds.size() > 2000) {
                List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(
                    newIds.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet()), 1000);
                for (Set<Long> s : splitSet) {
                    Map<Object, DynamicObject> splitQueryData =
                        QueryServiceHelper.query(entityKey, selectSql.toString(), new QFilter("id", "in", s).toArray()).stream()
                            .collect(Collectors.toMap(dyObj -> dyObj.get("id"), dyObj -> dyObj));
                    datas.putAll(splitQueryData);
                }
            } else {
                datas = QueryServiceHelper.query(entityKey, selectSql.toString(), new QFilter("id", "in", newIds).toArray()).stream()
                    .collect(Collectors.toMap(dyObj -> dyObj.get("id"), dyObj -> dyObj));
            }
            Map<Object, Object> id2MasterId = new HashMap<>();
            for (Object id : newIds) {
                StringBuilder cacheKey = new StringBuilder();
                cacheKey.append(entityKey).append(orgid);
                DynamicObject baseData;
                // Ids held as strings are parsed to look up the record, whose id was read back as
                // a number, while the original id object stays in the cache key.
                if (id instanceof String) {
                    baseData = datas.get(Long.parseLong(id.toString()));
                } else {
                    baseData = datas.get(id);
                }
                // Only assistant-data records add their group id, and a missing record caches 0
                // under the key without a group.
                if (isAssData && baseData != null) {
                    cacheKey.append(baseData.getString("group.id"));
                }
                if (null != baseData) {
                    id2MasterId.put(id, baseData.getLong("masterid"));
                } else {
                    cacheKey.append(id);
                    masterCache.put(cacheKey.toString(), 0L);
                }
            }

            for (Object id : accFactorNewIds) {
                // Removing the factor id from id2MasterId takes it out of the permission query, so
                // factor ids get their master id whether or not the accounting org can see the
                // record.
                Object mid = id2MasterId.remove(id);
                StringBuilder cacheKey = new StringBuilder();
                cacheKey.append(entityKey).append(orgid);
                // 辅助不允许取核算因子所以一定是存在的
                DynamicObject baseData = datas.get(id);
                if (isAssData) {
                    cacheKey.append(baseData.getLong("group.id"));
                }
                String cacheKeyPrefix = cacheKey.toString();
                // 这里如果不存在该Key不管放了多少都没用
                masterCache.put(cacheKeyPrefix + id, mid);
                // 这里如果是需要长编码的而且正好在属于自己该核算项的核算因子
                if (containLongNumber && longNumberCache.containsKey(cacheKeyPrefix + id)) {
                    longNumberCache.remove(cacheKeyPrefix + id);
                    longNumberCache.put(cacheKeyPrefix + mid, baseData.getString("longnumber"));
                }
            }

            if (id2MasterId.isEmpty()) {
                continue;
            }
            // 按masterid查询有权限的基础资料
            DynamicObjectCollection result = new DynamicObjectCollection();
            // The permission query repeats the select list, so the rows returned carry master ids
            // for the comparison below.
            if (id2MasterId.size() > 2000) {
                List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(id2MasterId.values().stream()
                    .map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet()), 1000);
                for (Set<Long> s : splitSet) {
                    DynamicObjectCollection queryBaseData =
                        BaseDataServiceHelper.queryBaseData(entityKey, orgid, new QFilter("masterid", "in", s), selectSql.toString());
                    result.addAll(queryBaseData);
                }
            } else {
                result = BaseDataServiceHelper.queryBaseData(entityKey, orgid,
                    new QFilter("masterid", "in", id2MasterId.values()), selectSql.toString());
            }

            List<Object> permMasterIds = result.stream().map(d -> d.get("masterid")).collect(Collectors.toList());

            Set<Object> noPermIds = new HashSet<>(id2MasterId.values());
            // The master ids that the accounting org query did not return are the ones without
            // permission.
            noPermIds.removeAll(permMasterIds);

            // 没有权限的缓存值为0
            for (Map.Entry<Object, Object> me : id2MasterId.entrySet()) {
                StringBuilder cacheKey = new StringBuilder();
                cacheKey.append(entityKey).append(orgid);
                DynamicObject baseData = datas.get(me.getKey());
                if (isAssData) {
                    cacheKey.append(baseData.getLong("group.id"));
                }
                String cacheKeyPrefix = cacheKey.toString();
                // Ids without permission cache 0 and keep any requested long number under the id
                // key; permitted ids cache their master id and move the long number to the
                // master-id key.
                if (noPermIds.contains(me.getValue())) {
                    masterCache.put(cacheKeyPrefix + me.getKey(), 0L);
                } else {
                    masterCache.put(cacheKeyPrefix + me.getKey(), me.getValue());
                    if (containLongNumber && longNumberCache.containsKey(cacheKeyPrefix + me.getKey())) {
                        longNumberCache.remove(cacheKeyPrefix + me.getKey());
                        longNumberCache.put(cacheKeyPrefix + me.getValue(), baseData.getString("longnumber"));
                    }
                }
            }
        }
    }

    /**
     * These first-phase actions run per bill in this order, before any batch function or master id
     * work.
     */
    private List<AbstractSingleBillAction> CreateLogicActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<>();

        actions.add(new InitBillContext(this.taskContext, this.taskResult));
        actions.add(new SelectTplGroup(this.taskContext, this.taskResult));
        actions.add(new GetEntryFunction(this.taskContext, this.taskResult));
        return actions;
    }

    /**
     * Runs for each bill after master ids are cached: variables first, then the header, then the
     * entries.
     */
    private List<AbstractSingleBillAction> createBuildActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<>();
        actions.add(new InitBillVariable(this.taskContext, this.taskResult));
        actions.add(new BuildVoucherHeader(this.taskContext, this.taskResult));
        actions.add(new BuildVoucherEntry(this.taskContext, this.taskResult));
        return actions;
    }

    /**
     * Checks run on entries before the header, and merging into GL vouchers comes last, after the
     * header update.
     */
    private List<AbstractSingleBillAction> CreateCheckActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<>();
        actions.add(new CheckVoucherEntry(this.taskContext, this.taskResult));
        actions.add(new CheckVoucherHeader(this.taskContext, this.taskResult));
        actions.add(new UpdateVoucherHeader(this.taskContext, this.taskResult));
        actions.add(new MergeToGLVoucher(this.taskContext, this.taskResult));
        return actions;
    }

    private List<AbstractSingleBillAction> createAssItemActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<>();
        actions.add(new LoadAssItems(this.taskContext, this.taskResult));
        return actions;
    }

    /**
     * Each bill context points back to the shared task context and holds its own source bill id.
     */
    private ISingleBillContext CreateBillContext(Object billId) {
        ISingleBillContext billContext = new SingleBillContext();
        billContext.setTaskContext(taskContext);
        billContext.setSrcBillId(billId);
        return billContext;
    }

    /**
     * Each bill result points back to the shared task result, which is where the skip flag the
     * loops test is kept.
     */
    private SingleBillResult CreateBillResult() {
        SingleBillResult billResult = new SingleBillResult();
        billResult.setTaskResult(taskResult);
        return billResult;
    }

    private void BeginNetControl() {}

    private void CommitNetControl() {}

    /**
     * 批量执行taskContext中收集到的所有函数
     */
    private void batchCallFunction() {
        // 普通函数的处理

        // 函数-结果，函数中带嵌套的要递归再次计算
        Map<Function, Object> batchFunValues = this.taskContext.getBatchFunValues();
        // Functions without inner functions are grouped by name for batch execution. Nested ones
        // are kept only when their inner function can be batched. The other nested functions enter
        // neither map and get no value here.
        Map<String, Set<Function>> batchFunMap = new HashMap<>(4);
        Map<Function, Object> nestedFuncs = new HashMap<>(8);
        for (Function fc : batchFunValues.keySet()) {
            if (!fc.isHasInnerFunction()) {
                Set<Function> fcSet = batchFunMap.computeIfAbsent(fc.getName(), key -> new HashSet<>());
                fcSet.add(fc);
            } else {
                // 有嵌套需要批量的单独存放
                if (fc.isInnerFunctionBatch()) {
                    // Parameters are replaced on a deep clone, so the original function, used as
                    // the key in batchFunValues and nestedFuncs, stays unchanged.
                    fc.setCalObject(fc.deepClone());
                    nestedFuncs.put(fc, null);
                }
            }
        }

        // 批量生成handler、执行、收集结果
        this.batchExecuteFunc(batchFunValues, batchFunMap);

        // 递归执行嵌套函数，并收集值
        this.batchExecuteNestedFunc(batchFunValues, nestedFuncs);

        // bos取数函数的处理
        Map<BatchFuncRunParam, Object> bosBatchFunValues = this.taskContext.getBosBatchFunValues();
        // Plain and nested functions run first, so any error they throw passes out uncaught. Only
        // the bos fetch functions below are wrapped in error reporting.
        BatchFuncParser batchFuncParser = new BatchFuncParser();
        try {
            // The bos batch call runs in its own new transaction, and its results are merged back
            // into the same parameter map the task context holds.
            try (TXHandle localHandle = TX.requiresNew("batchFuncParser.batchCallFunction");) {
                Map<BatchFuncRunParam, Object> batchRunResult =
                    batchFuncParser.batchCall(bosBatchFunValues.keySet(), new CRExpressionContext(null, null, null), this.taskContext.getFuncLib());
                bosBatchFunValues.putAll(batchRunResult);
            }
        } catch (Exception e) {
            // The error lists each distinct function name once, joined by a fullwidth comma, and
            // the skip flag makes DoAction stop after saving the report.
            String errFun =
                bosBatchFunValues.keySet().stream().map(v -> v.getFuncName()).distinct().collect(Collectors.joining("，"));
            context.getReporter().AddErrorReport(this.taskContext.getBookInfo(), this.taskContext.getSourceBill(), 0L,
                null, this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(),
                VoucherCheckItem.Other, VoucherErrLevel.Error,
                String.format(ResManager.loadKDString("批量执行函数“%1$s”发生错误：“%2$s”。", "BuildBizVoucherAction_6",
                    "fi-ai-mservice", new Object[0]), errFun, e.getMessage()),
                this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
            this.WriteErrorLog(e);
            this.taskResult.setSkipNextAction(true);
        }
    }

    /**
     * 嵌套函数的递归批量执行
     * 
     * @param batchFunValues 批量执行函数值
     * @param nestedFuncs 嵌套函数
     */
    private void batchExecuteNestedFunc(Map<Function, Object> batchFunValues, Map<Function, Object> nestedFuncs) {
        // On each pass, parameters that already have a non-null batch value are swapped into the
        // clone, and clones with at least one swap are executed by name. A clone's value is copied
        // to its original, and resolved originals are dropped. The method recurses while nested
        // functions remain. A pass with no swaps ends the recursion, leaving the rest without a
        // value.
        Map<String, Set<Function>> batchFunMap = new HashMap<>(4);

        for (Function fc : nestedFuncs.keySet()) {
            Function calObject = fc.getCalObject();
            // 遍历参数
            List<Object> params = calObject.getParams();
            boolean replaceSucc = false;
            for (int i = 0; i < params.size(); i++) {
                Object p = params.get(i);
                if (p instanceof Function) {
                    Function fp = (Function) p;
                    // Lookups rely on the equals and hashCode of Function, so an inner function
                    // matches the batch value of an equal function.
                    if (batchFunValues.containsKey(fp)) {
                        Object value = batchFunValues.get(fp);
                        if (value != null) {
                            // 已经经过批量执行获取到了值
                            params.set(i, value);
                            replaceSucc = true;
                        }
                    }
                }
            }
            if (replaceSucc) {
                Set<Function> fcSet = batchFunMap.computeIfAbsent(calObject.getName(), key -> new HashSet<>());
                fcSet.add(calObject);
            }
        }

        if (batchFunMap.size() > 0) {
            // 批量生成handler、执行、收集结果
            this.batchExecuteFunc(batchFunValues, batchFunMap);
            // 已经计算过的函数
            Set<Function> calcedFuncs = new HashSet<>(8);
            // Resolved originals are gathered first and removed after the loop, because removing
            // from nestedFuncs while iterating its key set would throw
            // ConcurrentModificationException.
            for (Function fc : nestedFuncs.keySet()) {
                Function calObject = fc.getCalObject();
                Object value = batchFunValues.get(calObject);
                if (value != null) {
                    batchFunValues.put(fc, value);
                    calcedFuncs.add(fc);
                }
            }
            if (calcedFuncs.size() > 0) {
                for (Function fc : calcedFuncs) {
                    nestedFuncs.remove(fc);
                }
            }

            // 还有可能函数嵌套不止一层，需要递归执行嵌套
            if (nestedFuncs.size() > 0) {
                this.batchExecuteNestedFunc(batchFunValues, nestedFuncs);
            }
        }
    }

    /**
     * 按函数名批量执行函数并收集结果
     * 
     * @param batchFunValues 批量执行函数、返回值收集
     * @param batchFunMap 函数名对应函数
     */
    private void batchExecuteFunc(Map<Function, Object> batchFunValues, Map<String, Set<Function>> batchFunMap) {
        // One handler is fetched per function name, and all functions of that name go to it in one
        // call. A null result adds nothing.
        for (Map.Entry<String, Set<Function>> entry : batchFunMap.entrySet()) {
            IBatchFunctionHandler handler = Function.getBatchFunctionHandler(entry.getKey());
            Map<Function, Object> vals = handler.execute(entry.getValue());
            if (vals != null) {
                batchFunValues.putAll(vals);
                // 收集返回值
            }
        }
    }

    /**
     * Sets the supplementary cash-flow amount from local amounts or from the main amount. Accounts
     * flagged issunyi use debit minus credit, so debit 100 and credit 0 give 100. Other accounts
     * without a main item, or with a main item that fails to load, use credit minus debit, giving
     * -100. With a loaded main item, its direction "o" negates the main amount.
     */
    private void setSupAmount(BizVoucherEntry row, boolean isLocalSet) {
        AccountView loadAccount = BaseDataLoader.loadAccount(context, row.getAccountId());

        if (loadAccount.isIssunyi()) {
            BigDecimal supCfAmount = row.getLocalDebit().subtract(row.getLocalCredit());
            row.setSupcfamount(supCfAmount);
        } else {
            if (row.getMaincfitemID() == 0L) {
                BigDecimal supCfAmount = row.getLocalCredit().subtract(row.getLocalDebit());
                row.setSupcfamount(supCfAmount);
            } else {
                CashFlowItem cfi = BaseDataLoader.loadCashflowItem(this.taskContext.getBuildVchContext(),
                    row.getMaincfitemID());
                if (cfi != null) {
                    BigDecimal supCfAmount =
                        "o".equals(cfi.getDirection()) ? row.getMaincfamount().negate() : row.getMaincfamount();
                    row.setSupcfamount(supCfAmount);
                } else {
                    BigDecimal supCfAmount = row.getLocalCredit().subtract(row.getLocalDebit());
                    row.setSupcfamount(supCfAmount);
                }
            }
        }

        if (this.taskContext.getShowInfo()) {
            log.info("--DAP--setMaincfitemInfo -31- supfcamount:" + row.getSupcfamount() + ";rowId:" + row.getEntryId()
                + ";SupcfitemID:" + row.getSupcfitemID() + ";issunyi:" + loadAccount.isIssunyi());
        }
    }

    /**
     * 设置主表现金流金额
     *
     * @param voucherEntryRow 分录行
     * @param isLocalSet 为true时金额取反
     */
    private void setMainAmount(BizVoucherEntry voucherEntryRow, boolean isLocalSet) {
        // If the main item cannot be loaded, the row's main amount is left unchanged.
        CashFlowItem cfi = BaseDataLoader.loadCashflowItem(this.taskContext.getBuildVchContext(),
            voucherEntryRow.getMaincfitemID());
        if (cfi != null) {
            // Direction "o" gives a factor of -1 and any other direction 1. A direction of 1 on
            // the row also negates the local amount. For example, local amount 50 with direction 1
            // and item direction "o" gives -50 times -1, which is 50.
            BigDecimal cfDC = "o".equals(cfi.getDirection()) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            BigDecimal mainfcamount = BigDecimal.ZERO;
            BigDecimal localAmount = voucherEntryRow.getLocalAmount();
            if (voucherEntryRow.getDcDirectory() == 1) {
                mainfcamount = localAmount.negate().multiply(cfDC);
            } else {
                mainfcamount = localAmount.multiply(cfDC);
            }
            voucherEntryRow.setMaincfamount(isLocalSet ? mainfcamount.negate() : mainfcamount);


        }
    }
}
