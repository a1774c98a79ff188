/*
 * Merges generated general-ledger vouchers that share a template, an account book and a voucher
 * group key into single vouchers, saves them, and repoints tracker, business-voucher, entry and
 * build-report rows to the surviving voucher ids. mergeGLVouchers groups its input and calls
 * mergeGLVoucherByOneTemplate once per template and book pair. That method merges heads and
 * entries through mergeOneVoucher, numbers the entries, saves the vouchers and runs the save and
 * submit operations; when an operation reports errors it writes failure reports through
 * buildFailReport and removes the failed vouchers through deleteVoucher. The caller's
 * glVoucher_seq_entry and insertedVoucherIds maps are shared state that is read and updated across
 * those calls. When distributed transactions are enabled, the successful bill-to-voucher links are
 * registered with an EC session for the DapService.
 */
package kd.fi.ai.mservice.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.ContextData;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;
import kd.fi.ai.mservice.builder.helper.TplHelper;
import kd.fi.ai.mservice.builder.reporter.BuildVchReportUtils;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.MergeUtil;
import kd.fi.ai.util.PeriodUtil;
import kd.fi.ai.util.TccUtil;
import kd.fi.ai.util.VoucherCashFlowUtils;
import kd.fi.ai.util.VoucherSaveHelper;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.ParamUtils;

import org.apache.commons.collections4.ListUtils;

/**
 * Stateless helper; every member is static and all working state is passed in through parameters
 * or kept in locals.
 */
public class MergeGLVoucherServiceUtil {

	private static Log logger = LogFactory.getLog(MergeGLVoucherServiceUtil.class);

	/**
	 * Convenience overload that passes an empty generation context, so accounts and cash-flow
	 * items are not preloaded, and a fresh map for inserted entry ids that the caller never gets
	 * to read.
	 */
	public static String mergeGLVouchers(List<GLVoucher> glVouchers, String billEntityKey, String vch_tpl_entry_sort, List<DynamicObject> trackersNotToSave, Map<Long, Integer> glVoucher_seq_entry) {
        return mergeGLVouchers(glVouchers, billEntityKey, vch_tpl_entry_sort, trackersNotToSave, glVoucher_seq_entry,"",new HashMap<>());
    }

	/**
	 * 将凭证按分录模板和账簿分组合并，并保存到数据库
	 * @param buildVchContext 生成时的上下文数据（科目、现金流量项目）
	 * @param insertedVoucherIds 已保存的凭证及分录id，用于调用预算会计服务
	 */
    public static String mergeGLVouchers(List<GLVoucher> glVouchers,String billEntityKey,String vch_tpl_entry_sort,
                                         List<DynamicObject> trackersNotToSave, Map<Long, Integer> glVoucher_seq_entry,
                                         String buildVchContext, Map<Long, Set<Long>> insertedVoucherIds) {
        // An empty list returns null before the try block is entered, so the orphan-entry cleanup
        // in the finally block does not run.
        if (glVouchers.isEmpty()) return null;

        // 按分录模板分组
        Map<Long, List<GLVoucher>> templateGrpVoucher = new HashMap<>(2);
        // Every input id is collected so that the finally block can find which of them ended up
        // without a voucher header.
        Set<Long> allGLVoucherIds = new HashSet<>(glVouchers.size());
        for (GLVoucher v : glVouchers) {
            templateGrpVoucher.computeIfAbsent(v.getTemplateId(), k -> new ArrayList<>()).add(v);
            allGLVoucherIds.add(v.getId());
        }
        String result = null;
        try {
            // Templates for all distinct template ids are loaded in one call; each template's
            // entry merge option then drives how entries are combined.
            Map<Long, VCHTemplate> tps = new TplHelper().loadVchTemplates(templateGrpVoucher.keySet());
            for (Map.Entry<Long, List<GLVoucher>> gp : templateGrpVoucher.entrySet()) {
                VCHTemplate tp = tps.get(gp.getKey());
                // 按账簿分组
                Map<Long, List<GLVoucher>> bookGrpVoucher = new HashMap<>(2);
                for (GLVoucher v : gp.getValue()) {
                    bookGrpVoucher.computeIfAbsent(v.getBookId(), k -> new ArrayList<>()).add(v);
                }
                for (Map.Entry<Long, List<GLVoucher>> bvs : bookGrpVoucher.entrySet()) {
                    // Each template and book pair is merged and saved on its own, in its own
                    // transaction. A non-null return is a failure message; when several pairs
                    // fail, only the last message is kept in result.
                    String tpr = mergeGLVoucherByOneTemplate(tp.getEntryMergeOption(), billEntityKey, bvs.getValue(),
                            vch_tpl_entry_sort, trackersNotToSave, glVoucher_seq_entry,bvs.getKey(),buildVchContext,insertedVoucherIds);
                    if (tpr != null) {
                        result = String.format(ResManager.loadKDString("合并失败：%s",
                                "MergeGLVoucherServiceUtil_0", "fi-ai-mservice", new Object[0]), tpr);
                    }
                }
            }
            return result;
        } finally {
            // 删除凭证头不存在的凭证的分录
            SqlBuilder sbd = new SqlBuilder();
            sbd.append("select fid from t_gl_voucher where ");
            sbd.appendIn("fid", new ArrayList<>(allGLVoucherIds));
            List<Object> existIDs = new ArrayList<>(16);

            // This query runs even when a merge throws. Ids that still have a row in t_gl_voucher,
            // the saved merge targets, are removed from the set, leaving ids of vouchers that were
            // merged away or deleted, whose entry rows are then removed.
            try (DataSet ds = DB.queryDataSet("kd.fi.ai.mservice.service.MergeGLVoucherImpl", DBRoute.of("fi"), sbd)) {
                for (Row row :ds) {
                    existIDs.add(row.getLong("fid"));
                }
            }
            //剔除已保存的凭证
            allGLVoucherIds.removeAll(existIDs);
            if (allGLVoucherIds.size() > 0) {
                Set<Long> tmpIDs = new HashSet<>(1000);
                int i = 0;
                for (long glid : allGLVoucherIds) {
                    tmpIDs.add(glid);
                    i++;
                    // 1000条提交一次
                    if (i % 1000 == 0 || i == allGLVoucherIds.size()) {
                        List<Object[]> params = tmpIDs.stream().map(l -> new Object[]{l}).collect(Collectors.toList());
                        wrap(DBRoute.of("gl"), "delete from t_gl_voucherentry where fid = ?", params);
                        tmpIDs.clear();
                    }
                }
            }
        }
    }

    /**
     * Merges the vouchers of one template and one book, saves them inside a new transaction and
     * returns null, or the first operation error message when no voucher passed the save or submit
     * operation. Any throwable rolls the transaction and the EC session back and is rethrown.
     */
    private static String mergeGLVoucherByOneTemplate(VchTplEntryMergeOption entryOption,
                                                      String billEntityKey, List<GLVoucher> glVouchers,
                                                      String vch_tpl_entry_sort, List<DynamicObject> trackersNotToSave,
                                                      Map<Long, Integer> glVoucher_seq_entry, Long bookId, String buildVchContext, Map<Long, Set<Long>> insertedVoucherIds) {
        String result_message = null;
        List<GLVoucher> isSubmitGlVoucherCol = glVouchers.stream().filter(v -> v.getIssubmit()).collect(Collectors.toList());
        // A single voucher flagged for submit makes the whole group go through the save operation
        // and then the submit operation.
        String mergeOp = isSubmitGlVoucherCol.isEmpty() ? "save" : "submit";
        logger.info("####mergeGLVoucherByOneTemplate:mergeOp-"+mergeOp);

        AcctBookInfo acctBookInfo = new AcctBookInfo();
        // The book row supplies the exchange-rate table, period type, organisation and budget flag
        // for the merge helper and the save context; the current period id is kept for the
        // date-to-period lookup later.
        DynamicObject qubook =  QueryServiceHelper.queryOne("gl_accountbook", "id,exratetable.id,isbudget,org.id,periodtype.id,curperiod.id",
                new QFilter("id", "=", bookId).toArray());
        acctBookInfo.setExchangeTableID(qubook.getLong("exratetable.id"));
        acctBookInfo.setBookId(bookId);
        acctBookInfo.setPeriodTypeId(qubook.getLong("periodtype.id"));
        long currPeriodId = qubook.getLong("curperiod.id");
        acctBookInfo.setAcctOrgId(qubook.getLong("org.id"));
        acctBookInfo.setBudget(qubook.getBoolean("isbudget"));
        //1.按分录合并策略把一个分录模版里的多张凭证合并成一张
        UnionGLVoucherHelper unionHelper = new UnionGLVoucherHelper(acctBookInfo,entryOption);
        //虽然分录模板一样，但凭证关键字和分录关键字可能不一样
        Map<GLVoucherGroupKey, GLVoucher> result = new HashMap<>(glVouchers.size());
        //原凭证id到合并后凭证id的映射
        Map<Long, Long> gl2gl = new HashMap<>(glVouchers.size());
        //合并后凭证id到被合并凭证id集合的映射
        Map<Long, Set<Long>> gl2glSet = new HashMap<>(16);
        // 凭证id到源单id的映射
        Map<Long, Set<Long>> voucherIdAndSourcebillIds = new HashMap<>(16);
        // The first voucher seen for a group key becomes the merge target and later ones are
        // folded into it. Example: A, B and C share a key, so result is {key: A}, gl2gl is {A:A,
        // B:A, C:A}, gl2glSet is {A:{A,B,C}} and every one of A, B and C maps to A's source bill.
        for(GLVoucher glVoucher: glVouchers){
            if(result.containsKey(glVoucher.getGroupKey())){
                GLVoucher oldVoucher = result.get(glVoucher.getGroupKey());
                GLVoucher newVoucher = glVoucher;
                // Entry group keys are rebuilt for both vouchers on every merge, so a target that
                // has already absorbed earlier vouchers is keyed with its current entries.
                Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows = BuildVoucherUtils.rebuildEntryGroupKey(oldVoucher, unionHelper);
                Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows = BuildVoucherUtils.rebuildEntryGroupKey(newVoucher, unionHelper);

                mergeOneVoucher(oldVoucher, oldRows, newVoucher, newRows, unionHelper);
                gl2gl.put(newVoucher.getId(),oldVoucher.getId());
                gl2glSet.compute(oldVoucher.getId(),(k, v)->{
                    if(v == null){
                        v = new HashSet<>();
                    }
                    v.add(newVoucher.getId());
                    return v;
                });
                //被合并凭证记录合并目标凭证的源单
                Set<Long> idsSet = voucherIdAndSourcebillIds.computeIfAbsent(newVoucher.getId(), v -> new HashSet<>(16));
                idsSet.add(oldVoucher.getSourceBillId());
            }else{
                result.put(glVoucher.getGroupKey(), glVoucher);
                // A target maps to itself in gl2gl and includes itself in gl2glSet, so later id
                // updates and rollbacks cover it as well.
                gl2gl.put(glVoucher.getId(),glVoucher.getId());
                gl2glSet.compute(glVoucher.getId(),(k, v)->{
                    if(v == null){
                        v = new HashSet<>();
                    }
                    v.add(glVoucher.getId());
                    return v;
                });
                Set<Long> idsSet = voucherIdAndSourcebillIds.computeIfAbsent(glVoucher.getId(),v -> new HashSet<>(16));
                idsSet.add(glVoucher.getSourceBillId());
            }
        }

        // The task context holds exactly one book; the sort, cash-flow clearing, zero-amount
        // handling and conversion to dynamic objects below all read from it.
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setBookInfo(acctBookInfo);
        IBuildVchContext bvc = new BuildVchContext();
        bvc.getBooks().put(acctBookInfo.getBookId(), acctBookInfo);
        if (StringUtils.isNotBlank(buildVchContext)) {
            // 使用生成时传入的科目和现金流量项目
            ContextData data = SerializationUtils.fromJsonString(buildVchContext, ContextData.class);
            bvc.setAccounts(data.getAccounts());
            bvc.setCashflowItems(data.getCashflowItems());
        }
        taskContext.setBuildVchContext(bvc);

        //合并后凭证对应的凭证号
        Map<Long,String> glVoucherNoMap = new HashMap<>(result.size());
        // Until the bill-number rule runs, a voucher without a number is recorded with an empty
        // string.
        for(GLVoucher gv:result.values()){
            glVoucherNoMap.put(gv.getId(),gv.getNumber()!=null?gv.getNumber():"");
        }

        DBRoute glRoute = DBRoute.of("gl");
        //2.把合并后的凭证保存到凭证表里
        int batch = 500;
        // A configured value must parse as an int; it sets the partition size for the save and
        // submit operations and for the tracker queries after them.
        String querybatch = ConfigurationUtil.getString("dap.daptracker.querybatch");
        if (StringUtils.isNotEmpty(querybatch)){
            batch = Integer.parseInt(querybatch);
        }
        long startTime=System.currentTimeMillis();
        Set<Object> glVoucherIds = new HashSet<>(glVoucherNoMap.keySet());
        // The EC session is created outside the transaction so that the catch block can still roll
        // it back.
        ECSession ecSession = DtxFactory.createEC("generate_voucher");
        ecSession.setDbRoute(DBRoute.of("ai"));
        //3.对凭证的分录进行重新排序
        // A value that is a positive integer is treated as a sort type. Anything else is parsed as
        // a JSON VchTplEntryNewSortOption. For example, "3" selects type 3, while "0" or "03" take
        // the JSON path.
        if(StringUtils.isNotBlank(vch_tpl_entry_sort)) {
            if(!isInteger(vch_tpl_entry_sort)){
            	//按排序配置排序
            	VchTplEntryNewSortOption op = SerializationUtils.fromJsonString(vch_tpl_entry_sort,VchTplEntryNewSortOption.class);
            	IVoucherEntrySort entrySort = EntrySortFactory.getEntryNewSort(op, taskContext);
            	if(entrySort != null) {
            		// Sorting runs over every input voucher, merged-away ones included; the merge
            		// targets are among them, so the entries that get saved are sorted.
            		for (IVoucher<?> glVoucher : glVouchers) {
            			entrySort.SortVchEntryRows(glVoucher);
            		}
            	}
            }else{
            	//按排序类型排序
            	int type=Integer.parseInt(vch_tpl_entry_sort);
            	IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(type, taskContext);
            	if(entrySort != null) {
            		for (IVoucher<?> glVoucher : glVouchers) {
            			entrySort.SortVchEntryRows(glVoucher);
            		}
            	}
            }
        }
        // requiresNew runs all saves and updates in a fresh transaction, separate from any caller
        // transaction.
        try(TXHandle x = TX.requiresNew()) {
            try {
            	List<DynamicObject> trackersToSave = new ArrayList<>(trackersNotToSave.size());
            	//只保存属于本批凭证的跟踪记录
            	Set<Long> voucherIds = glVouchers.stream().map(m -> m.getId()).collect(Collectors.toSet());
            	List<DynamicObject> fcol = trackersNotToSave.stream().filter(f -> voucherIds.contains(
            			f.getLong("voucherid"))).collect(Collectors.toList());
            	trackersToSave.addAll(fcol);
                if(trackersToSave.size()>0){
                    // The entity type of the first tracker is used for the whole array.
                    SaveServiceHelper.save(trackersToSave.get(0).getDataEntityType(), trackersToSave.toArray());
                }	
            	
                //按去重后的凭证日期获取对应期间
                Set<Date> dateCol = result.values().stream().map(data -> data.getBookedDate()).collect(Collectors.toSet());
                // Periods are looked up once per distinct booked date, relative to the book's
                // period type and current period.
                Map<Date, Long> dataAndPeriodMap = new HashMap<>(dateCol.size());
                dateCol.forEach(date -> {
                    DynamicObject periodByDate = PeriodUtil.getPeriodByDate(date, acctBookInfo.getPeriodTypeId(), currPeriodId);
                    dataAndPeriodMap.put(date, periodByDate.getLong("id"));
                });
                //清除凭证的现金流量等数据
                result.values().stream().forEach(f -> {
                    Long selectPeriodId = dataAndPeriodMap.get(f.getBookedDate());
                    // The context's only book gets the selected period of this voucher's booked
                    // date just before the clear, so each clear sees the period that belongs to
                    // its own voucher.
                    bvc.getBooks().entrySet().iterator().next().getValue().setSelectPeriodId(selectPeriodId);
                    VoucherCashFlowUtils.clearCashFlowAndSupData(f, bvc, true);
                });
                result.values().forEach(v -> {
                    List<GLVoucherEntry> entries = v.getEntryRows();
                    logger.info("合并后的凭证"+v.getId()+"分录数量："+entries.size());
                    // The zero-amount parameter is read per organisation and also stored on the
                    // task context, so the conversions below use the last voucher's setting.
                    ZeroAmountSysParamEnum zeroAmountParam = ZeroAmountSysParamEnum.parseByValue(ParamUtils.getZeroAmountParam(v.getOrgId()));
                    taskContext.setZeroAmountGenEntryParam(zeroAmountParam);
                    DapBuildVoucherCommonUtil.dealZeroAmountEntry(v, zeroAmountParam);
                    Integer savedSeq = glVoucher_seq_entry.get(v.getId());
                    // Numbering continues from the sequence stored for the voucher by earlier
                    // calls. Example: a stored 5 and three entries give sequences 5, 6 and 7, and
                    // 8 is stored back.
                    int seq = savedSeq!=null?savedSeq:1;
                    for (GLVoucherEntry ge : entries) {
                        ge.setId(v.getId());
                        ge.setSeq(seq++);
                    }
                    glVoucher_seq_entry.put(v.getId(),seq);
                    //对于分录比较多的凭证，实时保存分录
                    if (entries.size() > 10000) {
                        // The entries are written right away, and their entry ids are recorded for
                        // budget books; clearing the list keeps the header save below from writing
                        // them again.
                        DynamicObject glD = v.toDynamicObjectVoucher(taskContext);
                        List<DynamicObject> dynCollection = glD.getDynamicObjectCollection("entries");
                        VoucherSaveHelper.saveGLVoucherEntries(v.getOrgId(), v.getPeriodId(), dynCollection);
                        if (acctBookInfo.isBudget()) {
                            Set<Long> set = insertedVoucherIds.computeIfAbsent(v.getId(), k -> new HashSet<>());
                            v.getEntryRows().forEach(vouchereEntry -> set.add(vouchereEntry.getEntryId()));
                        }
                        entries.clear();
                    }
                });
                //序号仍为1的凭证没有生成分录，需要删除
                Set<Long> need_del_vids = glVoucher_seq_entry.entrySet().stream().filter(f->f.getValue().equals(1)).map(m->m.getKey()).collect(Collectors.toSet());
                //删除的凭证不用保存
                List<GLVoucher> glVoucherCol = result.values().stream().filter(f->!need_del_vids.contains(f.getId())).collect(Collectors.toList());
                //给凭证批量设置号码规则
                DapBillnoUtil.setGLVoucherBillNo(FahOptimizeControlPanel.getCodeRuleEntity(), new ArrayList<>(glVoucherCol), taskContext);
                //后续dap数据更新 要带上凭证号码
                glVoucherCol.forEach(v -> {
                    long voucherId = v.getId();
                    String number = v.getNumber();
                    glVoucherNoMap.put(voucherId,number);
                });
                //保存凭证
                SaveServiceHelper.save(glVoucherCol.stream().map(e -> e.toDynamicObjectVoucher(taskContext)).collect(Collectors.toList()).toArray(new DynamicObject[0]));
                if (acctBookInfo.isBudget()) {
                    for (GLVoucher voucher : glVoucherCol) {
                        // Budget accounting runs only for budget books, after the vouchers are
                        // saved.
                        generateBudgetAccunt(bookId, voucher, insertedVoucherIds);
                    }
                }
                logger.info("保存凭证耗时："+(System.currentTimeMillis()-startTime));
                logger.info("保存合并后的凭证ID："+glVoucherIds);

                startTime=System.currentTimeMillis();
                //批量将原凭证id更新为合并后凭证id
                List<Object[]> params = new ArrayList<>(gl2gl.size());
                int i=0;
                //gl2gl是原凭证到合并后凭证的对应关系，可能多个原凭证合并成一个凭证，这里批量更新关系
                for (Map.Entry<Long, Long> me : gl2gl.entrySet()) {
                    // Each row is (target id, original id), including a target's own identity
                    // pair. Example: gl2gl {A:A, B:A} yields (A,A) and (A,B), so rows pointing at
                    // B move to A; rows are flushed every 1000 and once more for the remainder.
                    params.add(new Object[]{me.getValue(),me.getKey()});
                    i++;
                    if(i % 1000 == 0){
                        updateDap(glRoute, params, glVoucherNoMap);
                        params.clear();
                    }
                }
                if(params.size()>0) {
                    updateDap(glRoute, params,glVoucherNoMap);
                }
                logger.info("保存凭证后更新Dap相关数据耗时："+(System.currentTimeMillis()-startTime));
                List<Object> succPks = new ArrayList<>();
                if (mergeOp != null) {
                	//错误异常信息
                	Map<Object, Object> errorCode = new HashMap<>(glVoucherIds.size());
                    startTime=System.currentTimeMillis();
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isdap", "true");
                    option.setVariableValue("isFirstOperation", "true");
                    //合并保存批次大小
                    List<List<Object>> glVoucherIdsLists = ListUtils.partition(new ArrayList<>(glVoucherIds), batch);
                    //错误信息
                    List<IOperateInfo> error = new ArrayList<>();
					for (List<Object> glVoucherIdsList : glVoucherIdsLists) {
						// The isdap flag is sent with each batch; successful ids are collected
						// across all batches.
						OperationResult saveResult = OperationServiceHelper.executeOperate("save", "gl_voucher",glVoucherIdsList.toArray(), option);
						succPks.addAll(saveResult.getSuccessPkIds());
						saveResult.getAllErrorOrValidateInfo().stream().forEach(v -> errorCode.put(v.getPkValue(), v.getMessage()));
						error.addAll(saveResult.getAllErrorOrValidateInfo());
					}
                    logger.info("保存凭证操作耗时："+(System.currentTimeMillis()-startTime));
					startTime=System.currentTimeMillis();
                	//保存和提交分开了，故需要进行提交流程执行操作
                	if ("submit".equals(mergeOp) && glVoucherIds != null && !glVoucherIds.isEmpty()) {
                		option.removeVariable("isFirstOperation");
					  	List<List<Object>> succPksLists = ListUtils.partition(new ArrayList<>(succPks), batch);
						succPks.clear();
						for(List<Object> succPksList:succPksLists) {
							OperationResult submitResult = OperationServiceHelper.executeOperate("submit","gl_voucher",succPksList.toArray(), option);
                			//收集所有错误信息
                			submitResult.getAllErrorOrValidateInfo().stream().forEach(v -> errorCode.put(v.getPkValue(), v.getMessage()));
                			succPks.addAll(submitResult.getSuccessPkIds());
                			error.addAll(submitResult.getAllErrorOrValidateInfo());
                			succPks.removeAll(error);
						}
                    }
					logger.info("提交凭证操作耗时："+(System.currentTimeMillis()-startTime));
                    if (!error.isEmpty()) {
                        // What remains in glVoucherIds are the merge targets that did not pass
                        // every operation.
                        glVoucherIds.removeAll(succPks);
                        //查询错误的构建类型
                        DynamicObject queryOne = QueryServiceHelper.queryOne("ai_buildreport", "buildtype", new QFilter("glvoucher", "=", (Long) glVoucherIds.iterator().next()).toArray());
                        buildFailReport(error, billEntityKey, queryOne.getString("buildtype"),voucherIdAndSourcebillIds,need_del_vids);
                        startTime=System.currentTimeMillis();
                        // deleteVoucher may remove ids from glVoucherIds itself when the standard
                        // delete only partly succeeds, so the loop below sees only the ids it did
                        // not delete.
                        deleteVoucher(glVoucherIds);
                        logger.info("回滚数据删除凭证操作耗时："+(System.currentTimeMillis()-startTime));
                        Set<Object> rollBackGLVouherIDs = new HashSet<>(16);
                        for(Object id:glVoucherIds){
                            // Each failed target expands to itself and every voucher merged into
                            // it, so the merge records of all of them are rolled back.
                            rollBackGLVouherIDs.addAll(gl2glSet.get(id));
                        }
                        logger.info("####glVoucherIds:"+glVoucherIds+";rollBackGLVouherIDs:"+rollBackGLVouherIDs);
                        MergeUtil.rollbackMergeDataByGlVoucher(rollBackGLVouherIDs);
						// A message is returned only when nothing succeeded; partial failures are
						// left to the failure reports.
						if (succPks.isEmpty()) {
							result_message = error.get(0).getMessage();
						}
                    }
                }
                Map<String, Map<Long,Voucher>> newBvMap = new HashMap<>(16);
                if (succPks.size() >0){
                    // 按成功的凭证id组装源单与凭证的对应关系
                    List<List<Long>> keyLists = ListUtils.partition(succPks.stream().map(v->Long.parseLong(v.toString())).collect(Collectors.toList()),batch);
                    for(List<Long> kl:keyLists){
                        setNewBvMap(gl2gl, glVoucherNoMap, glRoute, newBvMap, kl);
					}
                    // Vouchers in billstatus B after submit take their billno from the database;
                    // the others keep the number held in the voucher map.
                    if("submit".equals(mergeOp)){
                        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.service.MergeGLVoucherServiceUtil","gl_voucher",
                                "id,billno", new QFilter[]{new QFilter("id","in",succPks),
                                        new QFilter("billstatus","=","B")}, null)){
                            Map<Long,String> needChangeNum = new HashMap<>(succPks.size());
                            ds.forEach(v-> needChangeNum.put(v.getLong("id"),v.getString("billno")));
                            for(Map<Long,Voucher> bvMap:newBvMap.values()){
                                bvMap.entrySet().stream().forEach(
                                        e -> e.getValue().setVoucherNo(needChangeNum.getOrDefault(e.getValue().getId(), e.getValue().getVoucherNo())));
                            }
                        }
                    }
                    // One DapService call is registered per source bill type, carrying that type's
                    // bill-to-voucher map with the Create operation.
                    if (TccUtil.isDtxEnable()) {
                        // Dap start
                        String cloudId = "fi";
                        String appId = "ai";
                        try {
                            for (Map.Entry<String, Map<Long, Voucher>> nbvMap : newBvMap.entrySet()) {
                                String sbilltype = nbvMap.getKey();
                                Map<Long, Voucher> bvMap = nbvMap.getValue();

                                VoucherParam voucherParam = new VoucherParam();
                                voucherParam.setBillEntityNumber(sbilltype);
                                voucherParam.setBillVoucherMap(bvMap);
                                voucherParam.setVoucherOperation(VoucherOperation.Create);
                                List<String> bizIds = bvMap.keySet().stream().map(String::valueOf).collect(Collectors.toList());
                                // The business ids are the source bill ids, the keys of the bill
                                // map.
                                ecSession.setBusinessType("dap_" + sbilltype);
                                ecSession.setBusinessInfo(bizIds);
                                logger.info("#" + sbilltype + "#invorke DapService");
                                ecSession.register(cloudId, appId, "DapService", voucherParam);
                            }
                        } catch (Exception tccEx) {
                            logger.error("tcc log localtx table error.", tccEx);
                            throw new KDException(BosErrorCode.systemError, "tcc log localtx table error.", tccEx);
                        }
                        // Dap end
                    }
                }
            } catch (Throwable e) {
                logger.error("#MergeGLVoucher保存凭证进入数据库失败");
                // Marks this transaction for rollback before the exception report is written and
                // the error is rethrown.
                x.markRollback();
                logger.error(e);

                if(e instanceof Exception) {
                    Exception ext = (Exception) e;
                    // The exception report is written in its own new transaction so it survives
                    // the rollback; a failure while writing it is rolled back and swallowed.
                    try (TXHandle xc = TX.requiresNew()) {
                        try {
                            //新增异常报告
                            DapVoucherUtil.generateNewExceptionReport(ext, billEntityKey, e.getMessage(), null);
                        } catch (Throwable t) {
                            xc.markRollback();
                        }
                    }
                }
                try {
                    // The EC session is rolled back too; a failure there is only logged, so the
                    // original throwable is still rethrown.
                    ecSession.rollback();
                } catch (Exception exception) {
                    logger.error("tcc rollback error.", exception);
                }
                throw e;
            }
            return result_message;
        }
	}

	/* 收集凭证分录id并调用预算会计服务 */
	private static void generateBudgetAccunt(Long bookId, GLVoucher v, Map<Long, Set<Long>> insertedVoucherIds) {
		// The set may already hold entry ids of vouchers saved early because of their size; all
		// ids are sent to the budget service in chunks of 10000 under the voucher's booked period.
		Set<Long> set = insertedVoucherIds.computeIfAbsent(v.getId(), k -> new HashSet<>());
		v.getEntryRows().forEach(vouchereEntry -> set.add(vouchereEntry.getEntryId()));
		if(!set.isEmpty()) {
			logger.info("开始调用预算会计服务,凭证id:{}", v.getId());
			long start = System.currentTimeMillis();
			List<List<Long>> pts = ListUtils.partition(new ArrayList<>(set), 10000);
			for(List<Long> el:pts) {
				Long bookedPeriodId = v.getPeriodId();
				BudgetAccountingService.get().appendBudgetEntriesFromEntryIds(el, bookId, bookedPeriodId);
			}
			long end = System.currentTimeMillis();
			logger.info("结束调用预算会计服务,耗时:{}", end - start);
		}
	}

	/**
	 * Folds newVoucher into oldVoucher: the head goes through the merge helper, the four
	 * local-currency totals are added, entries with a matching group key are combined, and the
	 * rest are appended. Appended entries are also put into oldRows so a later entry with the same
	 * key merges into them.
	 */
	private static void mergeOneVoucher(GLVoucher oldVoucher,
										Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows,
										GLVoucher newVoucher,
										Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows,
										UnionGLVoucherHelper unionHelper){
		unionHelper.MergeHead(oldVoucher, newVoucher);
		oldVoucher.setCreditlocamount(oldVoucher.getCreditlocamount().add(newVoucher.getCreditlocamount()));
		oldVoucher.setDebitlocamount(oldVoucher.getDebitlocamount().add(newVoucher.getDebitlocamount()));
		oldVoucher.setCreditlocamount_saved(oldVoucher.getCreditlocamount_saved().add(newVoucher.getCreditlocamount_saved()));
		oldVoucher.setDebitlocamount_saved(oldVoucher.getDebitlocamount_saved().add(newVoucher.getDebitlocamount_saved()));
		for(Map.Entry<GLVoucherEntryGroupKey, GLVoucherEntry> newItem : newRows.entrySet()){
			if(oldRows.containsKey(newItem.getKey())){
				GLVoucherEntry oldEntryRow = oldRows.get(newItem.getKey());
				GLVoucherEntry newEntryRow = newItem.getValue();
				unionHelper.MergeVchEntryRow(oldVoucher, oldEntryRow, newEntryRow);
			}else{
				oldRows.put(newItem.getKey(), newItem.getValue());
				oldVoucher.getEntryRows().add(newItem.getValue());
			}
		}
	}

	private static void setNewBvMap(Map<Long, Long> gl2gl, Map<Long, String> glVoucherNoMap, DBRoute glRoute, Map<String, Map<Long, Voucher>> newBvMap, List<Long> kl) {
		// The ids are joined straight into the IN list. Tracker voucher ids were already moved to
		// merge targets, so gl2gl maps each of them to itself, and a later row for the same bill
		// type and source bill replaces an earlier one.
		DB.query(glRoute, "select fsourcebillid,fvoucherid,freoper,fbilltype from t_ai_daptracker where fvoucherid in(" + StringUtils.join(kl.toArray(), ",") + ")", (ResultSet e) -> {
            while (e.next()) {
                long billid = e.getLong("fsourcebillid");
                long voucherid = e.getLong("fvoucherid");
                String reoper = e.getString("freoper");
                String billtype = e.getString("fbilltype");
                long realVoucherID = gl2gl.get(voucherid);
                Voucher vch = new Voucher();
                vch.setId(realVoucherID);
                vch.setReoper(reoper);
                vch.setVoucherNo(glVoucherNoMap.get(realVoucherID));
                newBvMap.computeIfAbsent(billtype,v-> new HashMap<>(16)).put(billid, vch);
            }
            return null;
        });
	}

    /**
     * 判断值是否是正整数
     */
    private static boolean isInteger(String str) {
        // The pattern is compiled on every call.
        Pattern pattern = Pattern.compile("^[1-9]\\d*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Runs the statement once per parameter row in a single batch on the given route.
     */
    private static void wrap(DBRoute db, String sql, List<Object[]> params) {
        DB.executeBatch(db, sql, params);
    }

    /**
     * Each param is {new id, old id}. The tracker, business-voucher and entry rows are moved
     * first, then the build reports get the new id and its voucher number. Example: {A, B} turns
     * reports on B into reports on A with A's number.
     */
    private static void updateDap(DBRoute glRoute, List<Object[]> params,Map<Long,String> glVoucherNoMap){
        DB.executeBatch(glRoute, "update t_ai_daptracker set fvoucherid=? where fvoucherid=?", params);
        DB.executeBatch(glRoute, "update t_ai_bizvoucher set fglvoucherid=? where fglvoucherid=?", params);
        DB.executeBatch(glRoute, "update t_gl_voucherentry set fid=? where fid=?", params);
        //构建报告同时更新凭证id和凭证号码
        List<Object[]> reportParams = new ArrayList<>(params.size());
        List<Long> glvoucherids = new ArrayList<>(params.size());
        for(Object[] param:params){
            Object[] rpParam = {param[0],glVoucherNoMap.get(param[0]),param[1]};
            reportParams.add(rpParam);
            glvoucherids.add((Long)param[1]);
        }
        DB.executeBatch(glRoute, "update t_ai_buildreport set fglvoucherid=?,fglvoucherno=? where fglvoucherid=?", reportParams);
        // Reports of the newer build-report type, found by their old ids, are patched in memory
        // with the matching new id and number and written back through LogORM.
        List<DynamicObject> list = BuildVchReportUtils.queryNewVchbuildReportByGlvoucherIds(glvoucherids);
        for(DynamicObject object : list){
            reportParams.stream().filter(param-> param[2].equals(object.get("glvoucher"))).forEach(param -> {
                object.set("glvoucher", param[0]);
                object.set("glvoucherno", param[1]);
            });
        }
        if(!list.isEmpty()) {
        	LogORM logORM = LogORM.create();
            logORM.update(list);
        }
    }

	/**
	 * Writes one error report per source bill for each failed voucher. Source bills linked through
	 * business vouchers are added to the voucher-to-bill map, which already holds merged vouchers
	 * mapped to their target's bill.
	 */
	private static void buildFailReport(List<IOperateInfo> errorlist, String billtype, String buildType, Map<Long, Set<Long>> voucherIdAndSourcebillIds,Set<Long> need_del_vids) {
		logger.info("--DAP--start  buildFailReport");
		List<Object> failids = errorlist.stream().map(v -> v.getPkValue()).collect(Collectors.toList());
		logger.info("--DAP--FailReport failids:" + failids+";voucherIdAndSourcebillIds"+voucherIdAndSourcebillIds);
		IBuildVchReporter reporter = new BuildVchReporter();

		SourceBillInfo billInfo = new SourceBillInfo();
		billInfo.setEntityNumber(billtype);
		String tbl = "t_ai_bizvoucher";
		String glCol = "fglvoucherid";
		String billIdCol = "fsourcebillid";
		SqlBuilder sbd = new SqlBuilder();
		sbd.append("select "+billIdCol+" as sid,"+glCol+" as gid from "+tbl+" where ");
		sbd.appendIn(glCol, failids);
		// This lookup goes through the fi route, while the tracker and report updates use the gl
		// route.
		try(DataSet ds = DB.queryDataSet("kd.fi.ai.mservice.service.MergeGLVoucherImpl", DBRoute.of("fi"), sbd)){
			for (Row row :ds) {
				Set<Long> sidcol = voucherIdAndSourcebillIds.computeIfAbsent(row.getLong("gid"),v -> new HashSet<>(16));
				sidcol.add(row.getLong("sid"));
			}
		}
		logger.info("--DAP--FailReport  voucherIdAndSourcebillIds:"+voucherIdAndSourcebillIds);
		for (IOperateInfo error : errorlist) {
			String msg = error.getMessage();
			Long pkId = Long.parseLong(error.getPkValue().toString());
			// For a voucher that never got an entry, the operation message is replaced with a
			// notice about the template entry configuration.
			if(need_del_vids.contains(pkId)){
				msg = ResManager.loadKDString("没有生成一条凭证分录，请检查凭证模板分录配置。",
						"MergeGLVoucherServiceUtil_1", "fi-ai-mservice", new Object[0]);
			}
			Set<Long> ids = voucherIdAndSourcebillIds.get(pkId);
			for(Long id:ids){
				reporter.AddErrorReport(null, billInfo, id, null,
						null, VoucherCheckItem.Bill, VoucherErrLevel.Error, msg, buildType, "");
			}
		}
		// The reporter collects every report first and then saves them all on the gl route.
		reporter.SaveReoprt("gl");
	}

	/**
	 * 删除凭证及其业务凭证和tracker数据
	 */
	private static void deleteVoucher(Set<Object> glIds) {
		// 先通过标准删除操作删除凭证
		OperateOption operateOption = BuildVoucherUtils.createDeleteVoucherOpt();
		// isFirstOperation is set as it is for the save operation in the merge.
		operateOption.setVariableValue("isFirstOperation", "true");
		OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "gl_voucher", glIds.toArray(), operateOption);
		int size = operationResult.getSuccessPkIds().size();
		logger.info(String.format("通过删除操作删除的记录有---%s---条", size));
		// 如果标准删除服务无法删除，则直接通过数据库物理删除，清理底层tracker数据
		if (!operationResult.isSuccess()) {
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			// Ids the standard delete did remove are taken out of glIds, which is the caller's
			// set, so only the rest go through the direct deletion below.
			if(successPkIds !=null && !successPkIds.isEmpty()){
				for(Object successPkId:successPkIds){
					glIds.remove(successPkId);
				}
			}
			if(!glIds.isEmpty()) {
				size = DeleteServiceHelper.delete("gl_voucher", new QFilter("id", "in", glIds).toArray());
				// Temporary voucher rows for the same ids are cleared as well.
				TempVoucherService.deleteByIds(glIds.toArray(new Long[0]));
				logger.info(String.format("通过数据库删除的记录有---%s---条", size));

				String joinIds = QFilterBuilder.buildSQLParamHolder(glIds.size());

				logger.info("开始删除失败的业务凭证");
				// Entry rows are deleted before their headers because the subselect finds the
				// entries through the header rows.
				DB.execute(DBRoute.of("gl"),"delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in " + joinIds + ")",glIds.toArray());
				DB.execute(DBRoute.of("gl"),"delete from t_ai_bizvoucher where fglvoucherid in " + joinIds ,glIds.toArray());

				logger.info("开始删除失败的DAP关系");
				DB.execute(DBRoute.of("gl"),"delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in " + joinIds + ")",glIds.toArray());
				DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fvoucherid in " + joinIds, glIds.toArray());
				logger.info(String.format("总记录有---%s---条", glIds.size()));
			}
		}
	}
}
