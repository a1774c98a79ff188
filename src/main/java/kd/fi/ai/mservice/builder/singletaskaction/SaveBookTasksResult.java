/*
 * Saves one book's voucher-building results. The generated general-ledger and business vouchers
 * are totalled, sorted and given ids, entry ids and numbers. Inside a new main transaction the
 * ledger vouchers are then saved, either directly or through the in-memory merge task, and only
 * the business vouchers whose ledger voucher succeeded or was deferred to merging are kept and
 * stored. DAP tracker rows, success and error reports and write-back registrations are written
 * next. DoAction drives this path and shares the fields writeBackVouchers and needChangeNum, the
 * task result and the context with the helpers it calls; BuildSuccessReport must fill
 * needChangeNum before changeVoucherNumber reads it. In pre-build mode the main transaction is
 * rolled back at the end, so only the report saved in its own transaction remains.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.MessageFormat;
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
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.ai.DapTracker;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.MidleBizVoucher;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.ContextData;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;
import kd.fi.ai.mservice.builder.factory.IVoucherSort;
import kd.fi.ai.mservice.builder.factory.VchSortFactory;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.ai.util.TccUtil;
import kd.fi.ai.util.VoucherCashFlowUtils;
import kd.fi.ai.util.VoucherSaveHelper;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.bd.util.filter.QFilterBuilder;

import org.apache.commons.collections4.ListUtils;

/**
 * 把单个账簿单据类型的运行结果结果进行保存
 * 
 * 
 */
public class SaveBookTasksResult extends AbstractSingleTaskAction {
	
	/**
	 * Per bill entity number, maps each source bill id to a Voucher carrying the ledger voucher id
	 * and number. saveDapTracker fills it only for trackers that are saved now, and DoAction reads
	 * it to register one write-back call per entity in the distributed transaction.
	 */
	private Map<String,Map<Long,Voucher>> writeBackVouchers = new HashMap<String,Map<Long,Voucher>>();
	
	/**
	 * Ledger voucher id to the bill number read back for submitted vouchers in BuildSuccessReport.
	 * changeVoucherNumber copies these numbers into glVoucherNoMap, so DAP trackers and write-back
	 * data carry the number the voucher has after submit.
	 */
	private Map<Long, String> needChangeNum = new HashMap<>(16);
	
	private static Log logger = LogFactory.getLog(SaveBookTasksResult.class);
	
	/**
	 * Copied from the task context at the start of DoAction. When true, numbers are the id text,
	 * nothing is deleted, no business voucher or DAP tracker is stored, and the main transaction
	 * is marked for rollback at the end.
	 */
	private boolean isPreBuild = false;
	
	/**
	 * System parameter read once per instance, default "false", compared case-insensitively with
	 * "true". When true, submit-flagged ledger vouchers are also saved first and only the ones
	 * that saved are submitted. Otherwise they go to submit only and are left out of the ledger
	 * bill-number step.
	 */
	private String voucherAllSave=SysParamConfig.get("VoucherAllSave","false");

	public SaveBookTasksResult(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	/**
	 * #执行保存操作
	 * 1、如果生成的总账凭证已保存成功，则把成功的总账凭证填入其对应的业务凭证中
	 * 2、保存生成的业务凭证，并保存DAP关系
	 * 3、总账凭证保存失败的业务凭证不保存入库
	 * 4、这个过程中会合并总账凭证
	 */
	@Override
	protected void DoAction() {
		super.DoAction();
		isPreBuild = taskContext.isPreBuild();
		String logMessage = ResManager.loadKDString("保存账簿下生成的全部业务凭证、总账凭证", "SaveBookTasksResult_0", "fi-ai-mservice");
		WriteInfoLog(logMessage);
		//调用API保存总账凭证之后更新对应的凭证id
        Map<Long, String> glVoucherNoMap = new HashMap<>();
        // Starts with the new business vouchers only; history business vouchers are never saved
        // here, and only their ledger voucher id is updated through UpdateGLVoucherId.
        List<IVoucher<?>> bizVouchers = new ArrayList<IVoucher<?>>();
        Collection<BizVoucher> newBizVouchers = this.taskResult.getBookResult().getNewBizVouchers().values();
        bizVouchers.addAll(newBizVouchers);

        
        List<IVoucher<?>> glVouchers = new ArrayList<IVoucher<?>>();
		glVouchers.addAll(this.taskResult.getBookResult().getGlVouchers().values());
		
        // Header local debit and credit totals are summed before sorting; sorting only reorders
        // entries, so the totals stay the same.
        calcGLVoucherHeadAmt(glVouchers);
		// Sorting comes before SetVoucherEntryId because that method numbers seq in the current
		// entry order.
		sortVoucherData(bizVouchers, glVouchers);
		MainEntityType glMainEntityType = SourceBillHelper.getMainEntityType("gl_voucher");
		//根据当前引擎组的多数据源环境，得到凭证所属的数据库ID
		String dbRouteKey = glMainEntityType.getDBRouteKey();
		// Business voucher ids come from the T_AI_BizVoucher sequence on the ledger voucher's
		// database route; the entry ids come from the entry table's sequence on the same route.
		SetVoucherId(dbRouteKey, bizVouchers, "T_AI_BizVoucher");
		SetVoucherEntryId(dbRouteKey,bizVouchers, "T_AI_BizVoucherEntry");
		VchPlugProxy.setVoucherId(glVouchers,taskContext,taskResult);
		// Vouchers with union type Single are saved directly, and every other union type goes to
		// the merge task. When the merge task reports a single task, all of them are moved to the
		// direct list and the merge list is emptied.
		List<IVoucher<?>> noMergeVouchers = glVouchers.stream().filter(v -> (GLVoucherUnionType.Single == ((GLVoucher)v).getUnionType())).collect(Collectors.toList());
		List<GLVoucher> mergeVouchers =glVouchers.stream().filter(v ->(GLVoucherUnionType.Single != ((GLVoucher)v).getUnionType())).map(e -> ((GLVoucher) e)).collect(Collectors.toList());
		//单据总数是一单一凭证的就不要合并
		if(taskContext.getGenVoucherMemoryMergeTask().isSingleTask()){
			noMergeVouchers.addAll(mergeVouchers);
			mergeVouchers.clear();
		}
		//计算entrySeq，entryId。
		for(IVoucher<?> gv:noMergeVouchers){
         	// Each directly saved voucher gets its entry sequence numbers and entry ids from the
         	// merge task, keyed by its own id and the t_gl_voucher table.
         	taskContext.getGenVoucherMemoryMergeTask().calculation_voucher_entrySeq_and_entryId(gv, gv.getId(), true,dbRouteKey,"t_gl_voucher");
		}
		// Cash-flow and supplementary data of each directly saved voucher go through
		// VoucherCashFlowUtils before numbering and saving; the task's show-info flag is passed
		// along.
		noMergeVouchers.stream().map(e -> ((GLVoucher) e)).forEach(f -> VoucherCashFlowUtils.clearCashFlowAndSupData(f,context,taskContext.getShowInfo()));
		List<IVoucher<?>> toSaveVouchers = new ArrayList<>(noMergeVouchers.size());
		if("true".equalsIgnoreCase(voucherAllSave)) {
			toSaveVouchers.addAll(noMergeVouchers);
		} else {
			// Without VoucherAllSave, submit-flagged vouchers are dropped from the numbering list.
			// For example, three vouchers with one flagged for submit leave two to be numbered.
			toSaveVouchers = noMergeVouchers.stream().filter(e -> !e.getIssubmit()).collect(Collectors.toList());
		}
		// Pre-build uses the id text as the number for business vouchers and directly saved ledger
		// vouchers, so id 1234 becomes number "1234"; merged vouchers are not renumbered here.
		if(isPreBuild) {
			for(IVoucher<?> voucher : bizVouchers) {
				voucher.setNumber(Long.toString(voucher.getId()));
			}
			for(IVoucher<?> voucher : noMergeVouchers) {
				voucher.setNumber(Long.toString(voucher.getId()));
			}
		} else {
			SetVoucherBillNo(bizVouchers);
			// Ledger numbering is called only when at least one voucher remains after the submit
			// filter.
			if (toSaveVouchers != null && toSaveVouchers.size() > 0) {
				VchPlugProxy.setGlvoucherBillNo(toSaveVouchers, new ArrayList<>(), taskContext);
			}
		}
		//更新账户余额台账
		UpdateAccountBalance(this.taskResult.getBookResult().getGlVouchers().values());
		//旧的业务凭证
        Collection<BizVoucher> hisBizVouchers = taskResult.getBookResult().getHistBizVouchers().values();
        //准备保存业务凭证
        IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);
        Map<Object, String> succBillMap = new HashMap<>();
        boolean saveOperation = true;
        // The distributed-transaction session on route "ai" is created before the main try block
        // so that the success path (begin and register) and both failure paths (rollback) use the
        // same session.
        ECSession ecSession = DtxFactory.createEC("generate_voucher");
        ecSession.setDbRoute(DBRoute.of("ai"));
		List<Object> currSaveSuccessIds = new ArrayList<>();
		//传递给后续操作的数据放置到缓存中
		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GENERATE_VOUCHER_INFO, taskContext.getcurr_succIds_cacheKey());
		// The cached map carries saved temp vouchers, the task context and the lists of saved and
		// waiting source bill ids to later steps under this task's key. A missing entry starts as
		// an empty map, and the map is put back only when the save steps finish without an
		// escaping exception.
		Map<String, List<Object>> cacheMapData =DapLocalCache.get(cacheKey, Map.class);
		cacheMapData = cacheMapData == null ? new HashMap<>():cacheMapData;
		// All deletes and saves below run in this new transaction; the nested TX.required blocks
		// take part in it, so their markRollback calls undo the whole unit.
		try(TXHandle mainTx = TX.requiresNew()){
			try {
				//删除需要删除的业务凭证
				if (!taskContext.getSourceBill().isMultiDap() 
						&& taskResult.getBookResult().getDelBizVoucherIds().size() > 0 && !isPreBuild) {
					// Old business vouchers are deleted only when the source bill is not
					// multi-DAP, there are ids to delete and this is not a pre-build.
					DeleteServiceHelper.delete(bizVoucherType, taskResult.getBookResult().getDelBizVoucherIds().toArray());
				}
				//对于合并的凭证是否包含在需要保存的中，合并凭证经常会有有缓存数据，因而需要判断当前这一张单生成的凭证是否包含当次生成的总账凭证id
				//如果是A，B两张单，A生成b1凭证，B生成b1b2凭证，这时B的生成没有失败，但是A的生成的凭证区保存的时候，
				//B保存的凭证b2是不会保存到总账里面去的，但是因为它与b1自定义唯一标识组合一致，
				// 因而B也会缓存到mergeId中，因而需要把b2从mergeId中清除掉
				List<Object> currNotNeedSaveIds = new ArrayList<>();
				//将生成的总账凭证保存成功并填写id
				if(glVouchers.size() > 0) {
					for(IVoucher<?> voucher : glVouchers) {
						// Records each ledger voucher's number as assigned before saving;
						// changeVoucherNumber later overwrites the entries of submitted vouchers.
						glVoucherNoMap.put(voucher.getId(),voucher.getNumber());
					}

					if (mergeVouchers.size() > 0) {
						// The template's entry sort is passed to the merge task in the same order
						// of choice as sortVoucherData: the new sort option as JSON first, else
						// the numeric entry-order value.
						if(taskContext.getTemplate() != null){
							if (taskContext.getTemplate().getEntryNewSortOption() != null) {
								VchTplEntryNewSortOption op = taskContext.getTemplate().getEntryNewSortOption();
								taskContext.getGenVoucherMemoryMergeTask().setVch_tpl_entry_sort(SerializationUtils.toJsonString(op));
							} else if (taskContext.getTemplate().getEntryOrder() != null) {
								int sortType = taskContext.getTemplate().getEntryOrder().getValue();
								taskContext.getGenVoucherMemoryMergeTask().setVch_tpl_entry_sort(sortType + "");
							}
						}
						// addCurrTaskVoucher returns the merged vouchers this task should save
						// now, and they join the direct list. Any merge voucher it does not return
						// goes into currNotNeedSaveIds: its business vouchers still count as
						// succeeded, but its DAP trackers are held back for later merging instead
						// of being saved.
						List<GLVoucher> addCurrTaskVoucher = taskContext.getGenVoucherMemoryMergeTask().addCurrTaskVoucher(mergeVouchers,taskContext);
						noMergeVouchers.addAll(addCurrTaskVoucher);
						Set<GLVoucher> addCurrTaskVoucherSet = new HashSet<>(addCurrTaskVoucher);

						currNotNeedSaveIds.addAll(mergeVouchers.stream().filter(f -> !addCurrTaskVoucherSet.contains(f)).map(v -> v.getId()).collect(Collectors.toSet()));
					}
					if (noMergeVouchers.size() > 0) {
						// The ledger save runs in a joined transaction. Any throwable marks
						// rollback and is rethrown to the outer handler, so no business voucher or
						// tracker is written for a failed ledger save.
						try (TXHandle voucherTx = TX.required()) {
							try {

								if (saveOperation) {
									//直接调用总账凭证的保存操作
									List<Object> savedIds = handleOperation(noMergeVouchers);
									//处理凭证保存之后生成的临时凭证
	                                if(!isPreBuild){
	                                    // handleOperation leaves the ledger vouchers that saved in
	                                    // the thread cache under "SavedTempVoucher". They are
	                                    // moved into the cached map together with the task
	                                    // context, and the thread entry is removed so a later run
	                                    // on the same thread does not pick them up.
	                                    List<Object> tempVouchers = (List<Object>)ThreadCache.get("SavedTempVoucher");
	                                    if(tempVouchers != null){
	                                        cacheMapData.put("SavedTempVoucher", tempVouchers);
	                                        cacheMapData.put("TaskContext", Collections.singletonList(taskContext));
	                                        ThreadCache.remove("SavedTempVoucher");
	                                    }
	                                }
									// Holds the ids that passed the save and, where flagged, the
									// submit operation; failed ids have already been deleted
									// inside handleOperation.
									currSaveSuccessIds.addAll(savedIds);
								} else {
									Object[] data = VchPlugProxy.saveGlvoucher(noMergeVouchers, taskContext);
									for (Object o : data) {
										GLVoucher v = (GLVoucher)o;
										currSaveSuccessIds.add(v.getId());
									}
								}
							} catch (Throwable ex) {
								logger.error("#handleOperation#调用保存失败");
								logger.error(ex);
								voucherTx.markRollback();
								throw ex;
							}

						}
					}
					//凭证保存成功或者失败需要更新凭证与对应的业务单据关系
					List<BizVoucher> succs = new ArrayList<>();
					// A business voucher, new or history, succeeds when its ledger id saved now or
					// was deferred to merging, and its source bill is then remembered for clearing
					// business tasks; otherwise its ledger id becomes 0. For example, with new
					// vouchers on ledger ids 10 and 11 where only 10 saved, the one on 11 is reset
					// to 0.
					for (BizVoucher v : newBizVouchers) {
						if (currSaveSuccessIds.contains(v.getGlVoucherId())
								|| currNotNeedSaveIds.contains(v.getGlVoucherId())) {
							succs.add(v);
							succBillMap.put(v.getSourceBillId(), v.getSourceBill());
						} else {
							v.setGlVoucherId(0l);
						}
					}
					for (BizVoucher v : hisBizVouchers) {
						if (currSaveSuccessIds.contains(v.getGlVoucherId())
								|| currNotNeedSaveIds.contains(v.getGlVoucherId())) {
							succs.add(v);
							succBillMap.put(v.getSourceBillId(), v.getSourceBill());
						} else {
							v.setGlVoucherId(0l);
						}
					}

					// Runs after the resets so only successful business vouchers are reported; it
					// also fills needChangeNum and links DAP trackers to their ledger id.
					BuildSuccessReport(succs);
					// Drops from the save list every business voucher whose ledger voucher neither
					// saved nor was deferred; after the reset those carry id 0, which matches
					// neither list.
					Iterator<?> bizIt = bizVouchers.iterator();
					while (bizIt.hasNext()) {
						BizVoucher bizv = (BizVoucher) bizIt.next();
						if (!currSaveSuccessIds.contains(bizv.getGlVoucherId()) && !currNotNeedSaveIds.contains(bizv.getGlVoucherId())) {
							bizIt.remove();
						}
					}
				} else {
					// With no ledger voucher at all, no business voucher is stored.
					bizVouchers.clear();
				}

				// Taken after filtering; the batch loops below compare against it, and the log
				// message reports it as the saved count.
				int bizVchSize = bizVouchers.size();
				Object[] savedBizVouchers = null;
				boolean isNeedInsertMidleTable = isNeedInsertMidleTable();
				if (!isPreBuild) {
					try (TXHandle bizTx = TX.required()) {
						try {
							//保存业务凭证
							if (bizVchSize > 0) {
								if (isNeedInsertMidleTable) {
									// One MidleBizVoucher is built per business voucher, recording
									// the source bill, template, book type, org, period, operators
									// and both the ledger and business voucher ids.
									List<MidleBizVoucher> midleBizVouchers = new ArrayList<>(bizVouchers.size());
									for (IVoucher<?> bizVoucher : bizVouchers) {
										MidleBizVoucher midleBizVoucher = new MidleBizVoucher();
										midleBizVoucher.setSourcebillid(bizVoucher.getSourceBillId());
										midleBizVoucher.setBilltype(bizVoucher.getSourceBill());
										midleBizVoucher.setVchtemplateid(taskContext.getTemplate().getId());
										midleBizVoucher.setBookTypeId(taskContext.getBookInfo().getBookTypeId());
										midleBizVoucher.setCreateTime(new Date());
										midleBizVoucher.setOrgId(bizVoucher.getOrgId());
										midleBizVoucher.setPeriodId(bizVoucher.getPeriodId());
										midleBizVoucher.setOpr(taskContext.getOpr());
										midleBizVoucher.setReoper(taskContext.getReOper());
										midleBizVoucher.setSourcebillno(bizVoucher.getSourceBillNo());
										midleBizVoucher.setVoucherid(((BizVoucher) bizVoucher).getGlVoucherId());
										midleBizVoucher.setBizvoucherid(bizVoucher.getId());
										midleBizVouchers.add(midleBizVoucher);
									}

									// Rows are saved in batches of 2000, flushing at every 2000th
									// row and at the last one, so 4500 rows are saved as 2000,
									// 2000 and 500. The last-row test relies on the middle list
									// having the same size as bizVouchers.
									Set<DynamicObject> cache = new HashSet<DynamicObject>(2000);
									int i = 0;
									for (MidleBizVoucher midleBizVoucher : midleBizVouchers) {
										cache.add(genMidleBizVoucher(midleBizVoucher));
										++i;
										if (i % 2000 == 0 || i == bizVchSize) {
											SaveServiceHelper.save(cache.toArray(new DynamicObject[0]));
											cache.clear();
										}
									}
								}

								// More than 2000 business vouchers are saved in the same 2000-row
								// batches with the results collected; smaller sets go in one save
								// call. Head amounts are computed first in both branches.
								if (bizVchSize > 2000) {
									Set<DynamicObject> cache = new HashSet<DynamicObject>(2000);
									List<Object> saved = new ArrayList<>(bizVchSize);
									int i = 0;
									calcBizVoucherHeadAmt(bizVouchers);
									for (IVoucher<?> bizVoucher : bizVouchers) {
										cache.add(bizVoucher.toDynamicObjectVoucher(taskContext));
										++i;
										if (i % 2000 == 0 || i == bizVchSize) {
											saved.addAll(Arrays.asList(SaveServiceHelper.save(cache.toArray(new DynamicObject[0]))));
											cache.clear();
										}
									}
									savedBizVouchers = saved.toArray();
								} else {
									calcBizVoucherHeadAmt(bizVouchers);
									savedBizVouchers = SaveServiceHelper.save(
											bizVouchers.stream().map(bv -> bv.toDynamicObjectVoucher(taskContext))
													.collect(Collectors.toList()).toArray(new DynamicObject[0]));
								}
							}
						}catch (Throwable ex) {
							logger.error("#保存业务凭证逻辑失败");
							logger.error(ex);
							bizTx.markRollback();
							throw ex;
						}
							
					}
					
					/**
					 * 需要在更新GL凭证之前增加模板是否需要生业务凭证参数判断
					 */
					if (taskContext.getTemplate().isBuildbizvoucher() && !isNeedInsertMidleTable) {
						saveAndCheckBizVoucher(bizVouchers, currSaveSuccessIds, currNotNeedSaveIds, savedBizVouchers);
					}

					//更新历史业务凭证对应的总账凭证id
					UpdateGLVoucherId();
				}
				
				// Pre-build saves the report in a new transaction so it outlives the main
				// rollback; any failure while saving it is swallowed.
				if(isPreBuild) {// 预生成时在独立事务中保存报告
					try {
						try (TXHandle reportTx = TX.requiresNew()){
							try {
								this.context.getReporter().SaveReoprt(dbRouteKey);
							}catch (Throwable ex) {
								throw ex;
							}
						}
						
					}catch (Exception ex) {//预生成时报告保存失败忽略
					}

				} else {
					// Outside pre-build the report is saved inside the main transaction and is
					// undone with it on failure.
					this.context.getReporter().SaveReoprt(dbRouteKey);
				}
				
				logMessage = ResManager.loadKDString("业务凭证保存完毕，共保存{0}张业务凭证", "SaveBookTasksResult_1", "fi-ai-mservice");
				logMessage = MessageFormat.format(logMessage, bizVchSize);
				WriteInfoLog(logMessage);
				
			
				logMessage = ResManager.loadKDString("总账凭证保存完毕，共保存{0}张总账凭证", "SaveBookTasksResult_2", "fi-ai-mservice");
				// The count is all ledger vouchers in the book result, including any that failed
				// to save.
				logMessage = MessageFormat.format(logMessage, glVouchers.size());
				WriteInfoLog(logMessage);

				if (!isPreBuild) {
					// Numbers are replaced and trackers written only when something saved or was
					// deferred. allIds joins both lists, so deferred vouchers also get tracker
					// objects, which saveDapTracker holds back instead of saving.
					if (currSaveSuccessIds.size() > 0 || currNotNeedSaveIds.size() > 0) {
						changeVoucherNumber(glVoucherNoMap);
						List<Object> allIds = new ArrayList<>(currSaveSuccessIds.size());
						allIds.addAll(currSaveSuccessIds);
						allIds.addAll(currNotNeedSaveIds);
						saveDapTracker(glVoucherNoMap, allIds, bizVouchers, currNotNeedSaveIds,cacheMapData);
					}

					// Successful source bills are grouped by bill type. For example, bills 1 and 2
					// of type A and bill 3 of type B give two deletes on iep_businesstask:
					// business A with entityid in {1,2}, and business B with entityid in {3}.
					Map<String, Set<Object>> iepGroup = new HashMap<>();
					for (Map.Entry<Object, String> entry : succBillMap.entrySet()) {
						Set<Object> ids = iepGroup.get(entry.getValue());
						if (ids == null) {
							ids = new HashSet<>();
							iepGroup.put(entry.getValue(), ids);
						}
						ids.add(entry.getKey());
					}
					for (Map.Entry<String, Set<Object>> entry : iepGroup.entrySet()) {
						QFilter qf = new QFilter("business", "=", entry.getKey());
						QFilter qf2 = new QFilter("entityid", "in", entry.getValue());
						DeleteServiceHelper.delete("iep_businesstask", new QFilter[]{qf, qf2});
					}
				}

				DapLocalCache.put(cacheKey, cacheMapData);

				// Write-back is registered only outside pre-build, only when at least one ledger
				// voucher saved in this task (deferred ones alone do not count), and only when
				// TccUtil reports distributed transactions enabled.
				if (currSaveSuccessIds.size() > 0 && !isPreBuild) {
					if(TccUtil.isDtxEnable()) {
						try {
							// A failing begin is logged and wrapped in a KDException with
							// systemError, which the outer handler then treats as a general
							// failure.
							ecSession.begin(true);
						} catch (Exception beginEx) {
							logger.error("tcc begin error.");
							throw new KDException(BosErrorCode.systemError, "tcc begin error.", beginEx);
						}

						String cloudId = "fi";
						String appId = "ai";

						try {
							// One registration per bill entity: the business type is "dap_" plus
							// the entity number, the business info is the source bill ids as
							// strings, and the VoucherParam carries the Create operation and the
							// source-id-to-voucher map for DapService of cloud "fi", app "ai".
							for (Map.Entry<String, Map<Long, Voucher>> entry : writeBackVouchers.entrySet()) {
								String billEntity = entry.getKey();
								Map<Long, Voucher> voucherMap = entry.getValue();
								// The task's re-operation value is inserted into the voucher map
								// before the map is sent.
								DapWriteAndBlackOpSetUtil.insertReOperToMap(voucherMap, taskContext.getReOper());
								VoucherParam voucherParam = new VoucherParam();
								voucherParam.setBillEntityNumber(billEntity);
								voucherParam.setBillVoucherMap(voucherMap);
								voucherParam.setVoucherOperation(VoucherOperation.Create);
								List<String> bizIds = voucherMap.keySet().stream().map(String::valueOf).collect(Collectors.toList());
								ecSession.setBusinessType("dap_" + billEntity);
								ecSession.setBusinessInfo(bizIds);
								logger.info("#" + billEntity + "#调用DAP反写插件开始，非财务库单据，新开启一个事务");
								ecSession.register(cloudId, appId, "DapService", voucherParam);
							}
						} catch (Exception tccEx) {
							logger.error("tcc log localtx table error.", tccEx);
							throw new KDException(BosErrorCode.systemError, "tcc log localtx table error.", tccEx);
						}
					}

				}
			 
			}catch (Throwable ex) {
				// A cause that is an SQLException whose message names the DAP tracker custom-key
				// index and "duplicate key" is taken as a repeated generation. In that case the
				// main transaction is rolled back, an error report is saved, the session is rolled
				// back, and nothing is rethrown. Any other failure is logged, rolled back, written
				// to the error log, rolled back in the session as well, and then rethrown.
				if (!(ex.getCause() instanceof SQLException &&
						ex.getCause().getMessage().contains("index_ai_daptracker_customkey") &&
						ex.getCause().getMessage().contains("duplicate key"))) {
					logger.error("##调用保存的逻辑失败");
					logger.error(ex);
					mainTx.markRollback();
					WriteErrorLog(ex);
					try {
						ecSession.rollback();
					} catch (Exception e) {
						logger.error("tcc rollback error.", e);
					}
					throw ex;
				}  else {
					logger.info("####自定义唯一标识组合的唯一索引重复，数据回滚，凭证生成失败。");
					mainTx.markRollback();
					// The duplicate-key report is saved in its own new transaction so the main
					// rollback does not undo it; if saving it fails, only that transaction is
					// rolled back.
					try (TXHandle errTx = TX.requiresNew()){
						try {
							this.addAndSaveErrorReport(VoucherCheckItem.Other, ResManager.loadKDString("根据对应业务单据配置的唯一标识组合重复，本次生成凭证认为是重复生成凭证，生成数据回滚，凭证不生成，如果需要生成请修改DAP配置对应业务单据的自定义唯一标识控制字段。", "SaveBookTasksResult_27", "fi-ai-mservice"));
						}catch(Throwable t) {
							errTx.markRollback();
						}
					   
					}
					try {
						ecSession.rollback();
					} catch (Exception e) {
						logger.error("tcc rollback error.", e);
					}
				}

			}

			// Pre-build always rolls back the main transaction, including the ledger vouchers that
			// handleOperation stored.
			if(isPreBuild) {
				mainTx.markRollback();
			}
			//合并运行环境的数据
			mergeBuildVchContextToMemory(taskContext.getGenVoucherMemoryMergeTask(),this.context);
		}

	}
	/**
	 * Reads the merge task's JSON context data, or starts a fresh ContextData when it is blank,
	 * adds this build context's accounts and cash-flow items with putAll so equal keys take this
	 * run's values, and stores the JSON back on the merge task.
	 */
	private void mergeBuildVchContextToMemory(GenVoucherMemoryMergeTask genVoucherMemoryMergeTask, IBuildVchContext context) {
		//将单进程生成凭证过程中自己处理的关键数据发布到发布的任务中，从而在未来二次合并生成凭证中使用
		String buildVchTask_contextData = genVoucherMemoryMergeTask.getBuildVchTask_contextData();
		ContextData data = new ContextData();
		if(StringUtils.isNotBlank(buildVchTask_contextData)){
			data = SerializationUtils.fromJsonString(buildVchTask_contextData, ContextData.class);
		}
		data.getAccounts().putAll(context.getAccounts());
		data.getCashflowItems().putAll(context.getCashflowItems());
		genVoucherMemoryMergeTask.setBuildVchTask_contextData(SerializationUtils.toJsonString(data));
    }

	/**
	 * Copies every field of the middle record into a new ai_midlebizvoucher object; org, booktype
	 * and period receive ids.
	 */
	private DynamicObject genMidleBizVoucher(MidleBizVoucher midleBizVoucher) {
		DynamicObject midleBizVoucherDyn = BusinessDataServiceHelper.newDynamicObject("ai_midlebizvoucher");
		midleBizVoucherDyn.set("billtype", midleBizVoucher.getBilltype());
		midleBizVoucherDyn.set("sourcebillid", midleBizVoucher.getSourcebillid());
		midleBizVoucherDyn.set("vchtemplateid", midleBizVoucher.getVchtemplateid());
		midleBizVoucherDyn.set("org", midleBizVoucher.getOrgId());
		midleBizVoucherDyn.set("createdate", midleBizVoucher.getCreateTime());
		midleBizVoucherDyn.set("booktype", midleBizVoucher.getBookTypeId());
		midleBizVoucherDyn.set("period", midleBizVoucher.getPeriodId());
		midleBizVoucherDyn.set("opr", midleBizVoucher.getOpr());
		midleBizVoucherDyn.set("reoper", midleBizVoucher.getReoper());
		midleBizVoucherDyn.set("sourcebillno", midleBizVoucher.getSourcebillno());
		midleBizVoucherDyn.set("voucherid", midleBizVoucher.getVoucherid());
		midleBizVoucherDyn.set("bizvoucherid", midleBizVoucher.getBizvoucherid());
		return midleBizVoucherDyn;
	}
	
	/**
	 * Returns true only when business vouchers are enabled for the org or the DAP config saves
	 * business voucher entries, the config delays the build event, and the book's build-voucher
	 * type value is not 1. A null DAP config counts as false for both config flags, so the result
	 * is then false.
	 */
	private boolean isNeedInsertMidleTable() {
		boolean isBizVoucher=taskContext.isEnableBizVoucherByOrg();
		DapConfig dapConfig = taskContext.getDapConfig();
		boolean savebizvoucherentry = dapConfig !=null ? dapConfig.isSavebizvoucherentry():false;
		boolean delaybuildevent = dapConfig !=null ? dapConfig.isDelaybuildevent():false;

       boolean bvoucher=false;
	   if(isBizVoucher || savebizvoucherentry){
		   if(delaybuildevent){
			   if(taskContext.getBookInfo().getBuildVoucherType().getValue()==1){
				   bvoucher=false;
			   }else{
				   bvoucher=true;
			   }
		   }else{
			   bvoucher=false;

		   }
	   }else{
		   bvoucher=false;
	   }

		return bvoucher;
	}
		
	/**
	 * 校验业务凭证单据，有校验失败的整张业务凭证需要删除，并且其对应的总账凭证中的源单号必须要同步删除掉
	 * @param noMergeSuccIds 成功的总账凭证id
	 */
	private void saveAndCheckBizVoucher(List<IVoucher<?>> bizVouchers, List<Object> noMergeSuccIds, List<Object> mergeId, Object[] savedBizVouchers) {
		if (bizVouchers.isEmpty()) {
			return;
		}
		long orgId = bizVouchers.get(0).getOrgId();
		if (!DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId)) {
			return;
		}
		// savedBizVouchers is set whenever this is reached with a non-empty list, because the
		// business vouchers were stored just before outside pre-build.
		Set<Object> ids = new HashSet<>(savedBizVouchers.length);
		for (Object voucher : savedBizVouchers) {
			DynamicObject vch = (DynamicObject)voucher;
			ids.add(vch.get("id"));
		}
		String msg = "";
		OperateOption option = OperateOption.create();
		OperationResult saveResult = OperationServiceHelper.executeOperate("save","ai_bizvoucher",
						ids.toArray(), option);
		msg = saveResult.getMessage();
		List<IOperateInfo> error = saveResult.getAllErrorOrValidateInfo();
		
		if (!error.isEmpty()) {
			Map<Long, Long> bizIdAndGLIdCol = new HashMap<>(16);
			List<Object> needDelSourcebillidCol = new ArrayList<>(16);
			Set<Long> bidcol = ids.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet());
			
			// Reads the stored ledger id of each saved business voucher so an error's pk can be
			// traced to its ledger voucher.
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(
					"kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult",
					"ai_bizvoucher",
					"sourcebillid,glvoucherid,id",
					new QFilter("id", "in", bidcol).toArray(), null)) {
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()){
					Row row = iterator.next();
					Long gid = row.getLong("glvoucherid");
					Long bid = row.getLong("id");
					bizIdAndGLIdCol.put(bid, gid);
				}
			} 
			// Groups the in-memory business vouchers by ledger id so one failure reaches every
			// business voucher merged into the same ledger voucher.
			Map<Long, List<BizVoucher>> GLIdAndBizVchCol = new HashMap<>(8);
			List<BizVoucher> bizvchCol = bizVouchers.stream().map(v -> ((BizVoucher)v)).collect(Collectors.toList());
			bizvchCol.stream().forEach(v -> {
				GLIdAndBizVchCol.computeIfAbsent(v.getGlVoucherId(), mv -> new ArrayList<>(16)).add(v);
			});

			List<Long> needDelBizIdCol = new ArrayList<>(16);
			Set<Object> needDelGlIdCol = new HashSet<>(16);
			Set<Long> mergeId_needDel = new HashSet<>(16);
			// Each error marks its business voucher and ledger voucher for deletion. A blank error
			// message falls back to the operation's overall message. For example, if business
			// vouchers 1 and 2 share ledger voucher 10 and 1 fails, both are reported and removed:
			// 1 with its own message and 2 with the shared-batch text.
			for (IOperateInfo oi : error) {
				String message = (StringUtils.isBlank(oi.getMessage()))? msg : oi.getMessage();
				Long bid = Long.parseLong(oi.getPkValue().toString());
				needDelBizIdCol.add(bid);
				Long vid = bizIdAndGLIdCol.get(bid);
				needDelGlIdCol.add(vid);
				
				// These removals change the caller's currSaveSuccessIds and currNotNeedSaveIds, so
				// DAP tracker saving later skips the ledger voucher; a removed merge id is also
				// remembered for the merge task.
				noMergeSuccIds.remove(vid);
				if (mergeId.contains(vid)) {
					mergeId.remove(vid);
					mergeId_needDel.add(vid);
				}
				for (BizVoucher bizVoucher : GLIdAndBizVchCol.get(vid)) {
					String errMsg = message;
					if (!bid.equals(bizVoucher.getId())) {
						errMsg = ResManager.loadKDString("凭证信息正常但受其他单据错误影响，无法合并生成凭证，请检查同批次其他错误单据", "SaveBookTasksResult_28", "fi-ai-mservice");
					}
					context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
							bizVoucher.getSourceBillId(),bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(),
							VoucherCheckItem.Other, VoucherErrLevel.Error, errMsg, taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
					// The source bill's pending DAP tracker is dropped here, and its success
					// report is removed after the loop.
					taskResult.getBookResult().getDapTrackers().remove(bizVoucher.getSourceBillId());
					needDelSourcebillidCol.add(bizVoucher.getSourceBillId());
					bizVouchers.remove(bizVoucher);
				}
			}
			// Deferred merge ids to delete go to the merge task, the ledger vouchers are deleted
			// through VchPlugProxy, and the failing business vouchers are deleted with the delete
			// operation.
			taskContext.getGenVoucherMemoryMergeTask().addNeed_del_gl_id(mergeId_needDel);
			VchPlugProxy.deleteVoucher(taskContext, needDelGlIdCol);
			
			OperationServiceHelper.executeOperate("delete", "ai_bizvoucher", needDelBizIdCol.toArray(), OperateOption.create());
			BuildVchReporter reporter = (BuildVchReporter) this.context.getReporter();
			reporter.reMoveSuccReport(needDelSourcebillidCol);
		}
	}
	
	
		
	
	/**
	 * 把业务凭证的表头金额统一计算与填写
	 */
	private void calcBizVoucherHeadAmt(List<IVoucher<?>> bizVouchers)
	{
		// Sums the local debit and credit of all entries and takes the first entry's description
		// as the voucher description. A voucher without entries keeps its totals, description and
		// build flag unchanged; entries debit 100 and credit 100 give totals of 100 and 100.
		for (IVoucher<?> ivoucher : bizVouchers)
		{
			BizVoucher voucher = (BizVoucher)ivoucher;
			List<BizVoucherEntry> entries = voucher.getEntryRows();
			BigDecimal debitLoc = BigDecimal.ZERO;
			BigDecimal creditLoc = BigDecimal.ZERO;
			if (entries.size() > 0)
			{
				for (int i = 0; i < entries.size(); i++)
				{
					debitLoc = debitLoc.add(entries.get(i).getLocalDebit());
					creditLoc = creditLoc.add(entries.get(i).getLocalCredit());
					if (i == 0)
					{
						voucher.setVdescription(entries.get(i).getDescription());
					}
				}
				voucher.setDebitlocamount(debitLoc);
				voucher.setCreditlocamount(creditLoc);
				voucher.setBuildGlVoucher(true);
			}	
		}
	}
	
	/**
	 * Only ids already present in glVoucherNoMap are replaced; extra ids in needChangeNum are
	 * ignored.
	 */
	private void changeVoucherNumber(Map<Long, String> glVoucherNoMap) {
		//用提交后的凭证号替换原凭证号
		for (Map.Entry<Long, String> entry : needChangeNum.entrySet()) {
			Long id = entry.getKey();
			if (glVoucherNoMap.containsKey(id)) {
				glVoucherNoMap.put(id, entry.getValue());
			}
		}
	}

    /**
     * Needs a non-empty list, since it takes org and period from the first voucher. It stores all
     * vouchers in one raw save, feeds budget entries when the book is budgetary, then runs the
     * save and submit operations. It reports errors against the business vouchers and deletes the
     * ledger vouchers that did not succeed. It returns the ids that succeeded, and also leaves
     * those that saved in the thread cache.
     */
    public List<Object> handleOperation(List<IVoucher<?>> glVouchers) {
    	
		List<DynamicObject> voucherDoList = new ArrayList<>();
		Set<Long> voucherIds = new HashSet<>();

		List<Long> needSubmitVoucher = new ArrayList<>();
		List<Long> needSaveVoucher=new ArrayList<>();
		glVouchers.forEach(voucher -> {
			// In pre-build, submit-flagged vouchers get bill status "B" before they are converted
			// to dynamic objects.
			if(isPreBuild && voucher.getIssubmit()){
				((GLVoucher)voucher).setBillStatus("B");
			}
			voucherDoList.add(VchPlugProxy.genVoucherDynamicObject(voucher, taskContext));
			voucherIds.add(voucher.getId());
			// Submit-flagged vouchers go to the submit list, and to the save list too when
			// VoucherAllSave is on; the others go only to the save list.
			if(voucher.getIssubmit()){
				needSubmitVoucher.add(voucher.getId());
				if("true".equalsIgnoreCase(voucherAllSave)){
					needSaveVoucher.add(voucher.getId());
				}
			}else {
				needSaveVoucher.add(voucher.getId());
			}
		});
		Object[] vouchers =null;

		if (taskContext.getShowInfo()) {
			logger.info("开始执行handleOperation保存凭证进入数据库,入库凭证id：{}", voucherIds);
		}
		try(TXHandle voucherTx = TX.required()) {
			try {
				IVoucher v = glVouchers.get(0);
				// A single raw save uses the first voucher's org and period for the whole list. On
				// failure VchPlugProxy.reyGLVoucherBillNo is called for these vouchers before the
				// rollback is marked and the error rethrown.
				vouchers = VoucherSaveHelper.saveGLVouchers(v.getOrgId(), v.getPeriodId(), voucherDoList);
			} catch (Throwable ex) {
				logger.error("#handleOperation保存凭证进入数据库失败");
				logger.error(ex);
				VchPlugProxy.reyGLVoucherBillNo(glVouchers,taskContext);
				voucherTx.markRollback();
				throw ex;
			}
		}
            //针对预算的总账凭证保存之后插入预算记录进预算表
        if (taskContext.getBookInfo().isBudget()) {
        	logger.info("开始调用预算会计服务,凭证id:{}", voucherIds);
			long start = System.currentTimeMillis();
            // For each voucher, its entry ids are added into the set the merge task keeps for that
            // voucher id, and a non-empty set is passed to the budget service with the voucher's
            // book and period.
            for(IVoucher<?> voucher : glVouchers){
            	Set<Long> entrySet = taskContext.getGenVoucherMemoryMergeTask().getInsertedEntryIdSet(voucher.getId());
                voucher.getEntryRows().forEach(voucherEntry -> entrySet.add(voucherEntry.getEntryId()));
                if (!entrySet.isEmpty()) {
					Long bookId = voucher.getBookId();
					Long bookedPeriodId = voucher.getPeriodId();
					BudgetAccountingService.get().appendBudgetEntriesFromEntryIds(entrySet,bookId,bookedPeriodId);
				}
            }
            long end = System.currentTimeMillis();
            logger.info("结束调用预算会计服务,耗时:{}", (end - start));
        }

		//成功保存的总账凭证集合
		Set<Object> ids = new HashSet<>(vouchers.length);
		for (Object voucher : vouchers) {
			DynamicObject vch = (DynamicObject)voucher;
			ids.add(vch.get("id"));
		}
		List<Object> succPks = new ArrayList<>();
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("开始执行handleOperation凭证调用保存操作，调用凭证ID为{}", "SaveBookTasksResult_17", "fi-ai-mservice"), ids);
		}
		try {
			OperateOption option = OperateOption.create();
			// Both variables are passed to the save and the submit operations alike.
			option.setVariableValue("isdap", "true");
			option.setVariableValue("isFirstOperation", "true");
			List<IOperateInfo> error = new ArrayList<>();

			String message = "";

			// 保存
			if (!needSaveVoucher.isEmpty()) {
				// succPks becomes the save operation's success list, and only a failed result
				// keeps its message.
				OperationResult saveResult = VchPlugProxy.excuteOperationResult(taskContext, "save", needSaveVoucher.toArray(), option);
				succPks = saveResult.getSuccessPkIds();
				if("true".equalsIgnoreCase(voucherAllSave)){
					// With VoucherAllSave, only submit-flagged vouchers that saved are submitted.
					needSubmitVoucher.retainAll(succPks);
				}
				if(!saveResult.isSuccess()) {
					message = saveResult.getMessage();
				}
				//把保存成功的凭证放入线程缓存，供后续处理临时凭证使用
				if(succPks.size()>0){
					List<Object> tempVouchers = new ArrayList<>(succPks.size());
					Set<Object> succPkSet = new HashSet<>(succPks);
					for(IVoucher<?> voucher : glVouchers){
						if(succPkSet.contains(voucher.getId())){
							tempVouchers.add(voucher);
						}
					}
					ThreadCache.put("SavedTempVoucher", tempVouchers);
				}
				error = saveResult.getAllErrorOrValidateInfo();
				WriteInfoLog(String.format(ResManager.loadKDString("保存总账凭证操作成功ID：%s", "SaveBookTasksResult_3", "fi-ai-mservice"), succPks));
				if (taskContext.getShowInfo()) {
					logger.info(ResManager.loadKDString("保存成功凭证ID：{}", "SaveBookTasksResult_18", "fi-ai-mservice"), succPks);
				}
			}
			//以下是提交
			if(!needSubmitVoucher.isEmpty()){
				if (taskContext.getShowInfo()) {
					logger.info("开始执行handleOperation凭证调用提交操作,调用凭证id为{}", needSubmitVoucher);
				}
				// Submits go in batches of 500 unless dap.daptracker.querybatch is set; 1200 ids
				// with the default give 500, 500 and 200.
				int batch = 500;
				String querybatch = ConfigurationUtil.getString("dap.daptracker.querybatch");
				if (StringUtils.isNotEmpty(querybatch)){
					batch = Integer.parseInt(querybatch);
				}
				List<List<Long>> nsVoucherLists = ListUtils.partition(needSubmitVoucher, batch);
				if("true".equalsIgnoreCase(voucherAllSave)){
					// With VoucherAllSave, submit-flagged ids leave succPks first, so they count
					// as successes only when their submit succeeds.
					succPks.removeAll(needSubmitVoucher);
				}
				for (List<Long> nsVoucherList : nsVoucherLists) {
					OperationResult submitResult = VchPlugProxy.excuteOperationResult(taskContext, "submit", nsVoucherList.toArray(), option);
					succPks.addAll(submitResult.getSuccessPkIds());
					error.addAll(submitResult.getAllErrorOrValidateInfo());
					if(!submitResult.isSuccess()) {
						message = submitResult.getMessage();
					}
				}
			}
			// When per-voucher errors exist, each error's pk is matched to the new and history
			// business vouchers on that ledger id and reported with the error text. With no
			// per-voucher errors but a failure message, every new business voucher whose ledger id
			// did not succeed gets that message. Either way the stored ids that did not succeed
			// are deleted.
			if (!error.isEmpty()) {
				Map<Long, List<BizVoucher>> gvId2BvMap = new HashMap<>(8);
				taskResult.getBookResult().getNewBizVouchers().values().stream().forEach(bv -> {
					List<BizVoucher> blist = gvId2BvMap.computeIfAbsent(bv.getGlVoucherId(), k -> new ArrayList<>(8));
					blist.add(bv);
				});

				Map<Long, List<BizVoucher>> gvId2BvMapHis = new HashMap<>(8);
				taskResult.getBookResult().getHistBizVouchers().values().stream().forEach(bv -> {
					List<BizVoucher> blist = gvId2BvMapHis.computeIfAbsent(bv.getGlVoucherId(), k -> new ArrayList<>(8));
					blist.add(bv);
				});
				BuildVchContext context = (BuildVchContext) taskContext.getBuildVchContext();
				context.getScheme().getBatchCacheId();
				for(IOperateInfo info : error) {
					List<BizVoucher> bl = gvId2BvMap.get((Long) info.getPkValue());
					if (bl != null) {
						for (BizVoucher bizVoucher : bl) {
							this.context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
									bizVoucher.getSourceBillId(),bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(),
									VoucherCheckItem.Other, VoucherErrLevel.Error, info.getMessage(), taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
						}
					}
					List<BizVoucher> blHis = gvId2BvMapHis.get((Long) info.getPkValue());
					if (blHis != null) {
						for (BizVoucher histBizVoucher : blHis) {
							this.context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
									histBizVoucher.getSourceBillId(),histBizVoucher.getSourceBillNo(), histBizVoucher.getTemplateId(),
									VoucherCheckItem.Other, VoucherErrLevel.Error, info.getMessage(), taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
						}
					}
				}
				ids.removeAll(succPks);
				if (taskContext.getShowInfo()) {
					logger.info("开始执行handleOperation错误凭证删除操作,调用凭证id为{}", ids.toArray());
				}

				VchPlugProxy.deleteVoucher(taskContext, ids);
			} else if(StringUtils.isNotBlank(message)){
				Set<Object> succPkSet = new HashSet<>(succPks);
				for(BizVoucher bizVoucher : taskResult.getBookResult().getNewBizVouchers().values()){
					if(!succPkSet.contains(bizVoucher.getGlVoucherId())){
						this.context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), bizVoucher.getSourceBillId(),
								bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(),
								VoucherCheckItem.Other, VoucherErrLevel.Error, message, taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
					}
				}
				ids.removeAll(succPks);
				VchPlugProxy.deleteVoucher(taskContext,ids);
			}
			return succPks;
		} catch (Exception exc) {
			throw exc;
		}
    	
    }

	/**
	 * Builds DAP tracker objects for every tracker on a successful or deferred ledger voucher,
	 * plus extra trackers for related secondary source bills. Trackers of deferred vouchers go to
	 * the merge task unsaved, and the others are saved and registered for write-back. Custom keys
	 * are filled on both groups, and the source bill ids of both are appended to the cached map.
	 */
	private void saveDapTracker(Map<Long, String> glVoucherNoMap, List<Object> succPks, List<IVoucher<?>> bizVouchers, List<Object> currNotNeedSaveIds,Map<String,List<Object>> cacheMapData) {
        Collection<DapTracker> values = this.taskResult.getBookResult().getDapTrackers().values();
        DapTracker[] trackers = values.toArray(new DapTracker[values.size()]);
		if (taskContext.getShowInfo()) {
			logger.info("保存DAP关系前 taskResult.getBookResult().getDapTrackers().keys {}", this.taskResult.getBookResult().getDapTrackers().keySet());
			logger.info("保存DAP关系前 trackers.length {},succPks.size:{}", trackers.length, succPks.size());
		}
        WriteInfoLog(String.format(ResManager.loadKDString("保存DAP关系前 taskResult.getBookResult().getDapTrackers().keys %s", "SaveBookTasksResult_4", "fi-ai-mservice"), this.taskResult.getBookResult().getDapTrackers().keySet()));

        WriteInfoLog(String.format(ResManager.loadKDString("保存DAP关系前 trackers.length %1$s，succPks.size：%2$s", "SaveBookTasksResult_5", "fi-ai-mservice"), trackers.length, succPks.size()));
        Set<Object> succPkSet = new HashSet<>(succPks);
        //成功凭证多于DAP关系时，为缺少DAP关系的凭证补充DAP关系
		if (succPks != null && succPks.size() > 0 && trackers.length < succPks.size()) {
			Date date = new Date();
			List<DapTracker> lostList = new ArrayList<>();
			for (Object pk : succPks) {
				boolean exist = false;
				for (DapTracker tracker : trackers) {
					Long vchid = tracker.getVoucherid();
					if (pk.equals(vchid)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					for (IVoucher<?> bizv : bizVouchers) {
						BizVoucher bizvch = (BizVoucher) bizv;
						if (pk.equals(bizvch.getGlVoucherId())) {
							DapTracker dt = new DapTracker();
							dt.setBilltype(bizvch.getSourceBill());
							dt.setSourcebillid(bizvch.getSourceBillId());
							dt.setCreatedate(date);
							dt.setVoucherid(bizvch.getGlVoucherId());
							dt.setOrgid(bizvch.getOrgId());
							dt.setPeriodid(bizvch.getPeriodId());
							dt.setBooktypeid(taskContext.getBookInfo().getBookTypeId());
							lostList.add(dt);
						}
					}
				}
			}
			lostList.addAll(Arrays.asList(trackers));
			trackers = lostList.toArray(new DapTracker[lostList.size()]);
		}
		// Nothing is built unless there are both trackers and successful ids.
		if (trackers.length > 0 && (succPks != null && succPks.size() > 0)) {
			//需要保存的DAP实体集合
			List<DynamicObject> trackersToSave = new ArrayList<>();
			//反向写报告生成的Map(结构:key单据类型名称)
			Map<String, Map<Long, Voucher>> billReverseMap = new HashMap<>();
			//根据模版配置追加原始表的数据源单据的关联
			if (taskContext.getShowInfo()) {
				logger.info("多关联单据的值大小：{}", taskResult.getBookResult().getSecondBillId().size());
			}
			// Groups related secondary bill ids by relationship bill type; bill types listed in
			// onlygetDataIds are removed, so those bills get no extra trackers through the
			// multi-relation path.
			Map<String, Set<Long>> multiRelationGroupMap = AiCommonFieldUtils.multiRelationGroupMap(taskResult.getBookResult().getSecondBillId(), taskResult.getRelationshipSourcebillcol());
			if (taskContext.getShowInfo()) {
				logger.info("多关联源单标识集合：{}", multiRelationGroupMap.keySet());
				logger.info("多关联单据id集合：{}", multiRelationGroupMap.values());
				logger.info("多关联单据id集合大小：{}", multiRelationGroupMap.size());
			}
			Map<Object, List<Long>> onlygetDataIds = taskResult.getOnlygetDataIds();
			if (taskContext.getShowInfo()) {
				logger.info("onlygetDataIds集合：{}", onlygetDataIds);
			}
			//排除多关联数据中，先通过其他条件获取到数据的单据
			for (Object key : onlygetDataIds.keySet()) {
				multiRelationGroupMap.remove(key);
			}
			//不可生成的 但是此后需要归集的daptracker
			List<DynamicObject> trackersNotToSave = new ArrayList<>();

			// Only trackers whose voucher is in the success set are used. Each yields a main
			// tracker for its own bill, one clone per secondary id under the template's
			// relationship bill, and one clone per relationship bill type whose group contains
			// that secondary id. All of them follow the main tracker into the saved or the
			// held-back list.
			for (DapTracker tracker : trackers) {
				Long vchid = tracker.getVoucherid();
				if (succPkSet.contains(vchid)) {
					String billtype = tracker.getBilltype();
					long billid = tracker.getSourcebillid();
					DynamicObject daptracker = genDapTracker(tracker, vchid, billtype, billid);

					boolean isNeedSave = !currNotNeedSaveIds.contains(vchid);//如果不是已经保存的则需要保存
					// The write-back Voucher takes its number from glVoucherNoMap, which already
					// holds the post-submit numbers.
					Voucher vch = new Voucher();
					vch.setId(vchid);
					vch.setVoucherNo(glVoucherNoMap.get(vchid));
					if (!isNeedSave) {
						trackersNotToSave.add(daptracker);
					} else {
						trackersToSave.add(daptracker);
						genWriteBackMap(billReverseMap, vch, billtype, billid);
					}
					//关联源单据可能有多张
					List<Long> secondIds = taskResult.getBookResult().getSecondBillId().get(tracker.getSourcebillid());
					String relationBill = taskContext.getTemplate().getRelationshipSourcebill();
					List<String> relationshipSourcebillcol = taskContext.getTemplate().getRelationshipSourcebillcol();

					if (StringUtils.isNotEmpty(relationBill) && (secondIds != null)) {
						for (Long secondId : secondIds) {
							DynamicObject cloneDaptracker = genDapTracker(tracker, vchid, relationBill, secondId);
							if (isNeedSave) {
								trackersToSave.add(cloneDaptracker);
								genWriteBackMap(billReverseMap, vch, relationBill, secondId);
							} else {
								trackersNotToSave.add(cloneDaptracker);
							}
						}
					}

					if (relationshipSourcebillcol != null && relationshipSourcebillcol.size() > 0 && secondIds != null) {
						for (Long secondId : secondIds) {
							for (String rsb : relationshipSourcebillcol) {
								Set<Long> rsids = multiRelationGroupMap.get(rsb);
								if (rsids != null && rsids.contains(secondId)) {
									DynamicObject cloneDaptracker = genDapTracker(tracker, vchid, rsb, secondId);
									if (isNeedSave) {
										trackersToSave.add(cloneDaptracker);
										genWriteBackMap(billReverseMap, vch, rsb, secondId);
									} else {
										trackersNotToSave.add(cloneDaptracker);
									}
								}
							}
						}
					}


				}

			}
			// Copied into the field, where a later call with the same entity key replaces the
			// earlier map.
			for (Map.Entry<String, Map<Long, Voucher>> billEntityEntrySet : billReverseMap.entrySet()) {
				Map<Long, Voucher> data = billEntityEntrySet.getValue();
				writeBackVouchers.put(billEntityEntrySet.getKey(),data);
			}
			//查询自定义唯一标识需要的凭证字段
			queryCustomKeyData(succPks,trackers);

			// 如果自定义key 其值大于0 给每个dapTracker写入
			setDapCustomKeyData(trackersToSave);
			// 并对不需要生成的dapTracker的customkey进行赋值

			setDapCustomKeyData(trackersNotToSave);

			// The source bill ids of saved and held-back trackers are appended to the cached lists
			// for later steps.
			List<Object> has_save_voucher = trackersToSave.stream().map(m -> m.get("sourcebillid")).collect(Collectors.toList());
			List<Object> wait_merge_voucher = trackersNotToSave.stream().map(m -> m.get("sourcebillid")).collect(Collectors.toList());
			cacheMapData.computeIfAbsent(AiCommonFieldUtils.has_save_voucher,v->new ArrayList<>()).addAll(has_save_voucher);
			cacheMapData.computeIfAbsent(AiCommonFieldUtils.wait_merge_voucher,v->new ArrayList<>()).addAll(wait_merge_voucher);

			if (!trackersToSave.isEmpty()) {
				// All trackers are saved in one call using the first one's entity type.
				SaveServiceHelper.save(trackersToSave.get(0).getDataEntityType(), trackersToSave.toArray());
			}
			// The held-back trackers go to the merge task to be saved when their merged voucher is
			// saved later.
			taskContext.getGenVoucherMemoryMergeTask().setTrackersNotToSave(trackersNotToSave);	

			String logMessage = ResManager.loadKDString("DAP关系保存完毕，共保存{0}个关系", "SaveBookTasksResult_6", "fi-ai-mservice");
			logMessage = MessageFormat.format(logMessage, trackersToSave.size());
			WriteInfoLog(logMessage);
			if (taskContext.getShowInfo()) {
				logger.info("--DAP--" + logMessage);
			}
		}
    }

	/**
	 * 为凭证填写服务端内码
	 * @param vouchers
	 * @param vchTabName
	 */
	private void SetVoucherId(String dbRouteKey, List<IVoucher<?>> vouchers, String vchTabName)
	{
		WriteInfoLog(ResManager.loadKDString("为凭证填写内码", "SaveBookTasksResult_7", "fi-ai-mservice"));
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("为凭证填写内码", "SaveBookTasksResult_7", "fi-ai-mservice"));
		}
		if (vouchers.size() == 0) {
			return;
		}
		SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
		// One sequence value per voucher is fetched in a single call; a voucher that already has a
		// non-zero id keeps it, and its fetched value goes unused.
		Long[] ids = sReader.getSequences(new Long[vouchers.size()], vchTabName, vouchers.size());
		for (int i = 0;i < ids.length; i++){
			IVoucher<?> iVoucher = vouchers.get(i);
			if (iVoucher.getId() == 0) {
				iVoucher.setId(ids[i]);
			}
		}
	}
	
	/**
	 * 为业务凭证填写单据编号（未按组织启用业务凭证时用内码作为单据编号）
	 * @param vouchers
	 */
	private void SetVoucherBillNo(List<IVoucher<?>> vouchers)
	{
		WriteInfoLog(ResManager.loadKDString("为业务凭证填写单据编号", "SaveBookTasksResult_8", "fi-ai-mservice"));
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("为业务凭证填写单据编号", "SaveBookTasksResult_8", "fi-ai-mservice"));
		}
		// Organizations with business vouchers enabled get numbers from DapBillnoUtil; otherwise
		// the id text is used, so id 55 becomes "55".
		if(taskContext.isEnableBizVoucherByOrg()){
			DapBillnoUtil.SetGLVoucherBillNo(vouchers,taskContext);
		} else {
			for (IVoucher<?> voucher : vouchers) {
				voucher.setNumber(Long.toString(voucher.getId()));
			}
		}
	}
	
	/**
	 * 为凭证分录填写内码，并更新分录序号（分录序号应重新连续排序）
	 * @param vouchers
	 * @param dbRouteKey
	 * @param entryTableName
	 */
	private void SetVoucherEntryId(String dbRouteKey, List<IVoucher<?>> vouchers, String entryTableName)
	{
		WriteInfoLog(ResManager.loadKDString("为总账凭证分录填写内码、序号", "SaveBookTasksResult_9", "fi-ai-mservice"));
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("为总账凭证分录填写内码、序号", "SaveBookTasksResult_9", "fi-ai-mservice"));
		}
		List<IVoucherEntry> allRows = new ArrayList<IVoucherEntry>();
		for (IVoucher<?> voucher : vouchers)
		{
			allRows.addAll(voucher.getEntryRows());
			// seq restarts at 1 for each voucher, while entry ids come from one sequence batch
			// over all entries in list order. Two vouchers with 2 and 3 entries get seq 1,2 and
			// 1,2,3 and five consecutive fetched ids.
			int seq=1;
			for (IVoucherEntry row : voucher.getEntryRows()) {
				row.setSeq(seq);
				seq++;
			}
		}
		if (allRows.size() == 0) 
		{
			return;
		}
		SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
		Long[] entryIds = sReader.getSequences(new Long[allRows.size()], entryTableName, allRows.size());
		for (int i = 0; i < entryIds.length; i++)
		{
			allRows.get(i).setEntryId(entryIds[i]);
		}
	}

	/**
	 * 对凭证进行排序
	 * @param vouchers
	 */
	private void SortVoucher(List<IVoucher<? extends IVoucherEntry>> vouchers)
	{
		// Vouchers are sorted only when the template has an entry order, using the sorter chosen
		// by the template's union type value; a null sorter leaves the order unchanged.
		if (taskContext.getTemplate() != null && taskContext.getTemplate().getEntryOrder() != null) {
			IVoucherSort vchSort = VchSortFactory.getVchSort(taskContext.getTemplate().getUnionType().getValue());
			if (vchSort != null) {
				vchSort.SortVchRows(vouchers);
			}
		}
	}
	
	/**
	 * 将总账凭证的id填入到其对应的业务凭证中
	 */
	private void SetAllGLVoucherId()
	{
		// Indexes ledger vouchers by their temporary guid, then links every new and history
		// business voucher through the book result's group maps.
		Map<String, GLVoucher> glVoucherMap = new HashMap<String, GLVoucher>(this.taskResult.getBookResult().getGlVouchers().size());
		for (GLVoucher glVoucher : this.taskResult.getBookResult().getGlVouchers().values())
		{
			String glTmpGuid = glVoucher.getTmpGuid();
			glVoucherMap.put(glTmpGuid, glVoucher);
		}
		for (BizVoucher bizVoucher : this.taskResult.getBookResult().getNewBizVouchers().values())
		{
			SetOneGLVoucherId(glVoucherMap, bizVoucher);
		}
		for (BizVoucher histBizVoucher : this.taskResult.getBookResult().getHistBizVouchers().values())
		{
			SetOneGLVoucherId(glVoucherMap, histBizVoucher);
		}
	}
	
	/**
	 * 将单张总账凭证的id填入到其对应的业务凭证中

	 */
	private void SetOneGLVoucherId(Map<String, GLVoucher> glVoucherMap, BizVoucher bizVoucher)
	{
		Map<String, String> bizGroupToGlMap = this.taskResult.getBookResult().getBizGroupToGlMap();
		Map<String, String> glGroupToGlMap = this.taskResult.getBookResult().getGlGroupToGlMap();
		// Follows business guid to group guid to ledger guid to ledger voucher; a business voucher
		// without a group mapping keeps its current ledger id and flag.
		String bizTmpGuid = bizVoucher.getTmpGuid();
		if (bizGroupToGlMap.containsKey(bizTmpGuid))
		{
			String glGroupGuid = bizGroupToGlMap.get(bizTmpGuid);
			if (glGroupToGlMap.containsKey(glGroupGuid))
			{
				String glTmpGuid = glGroupToGlMap.get(glGroupGuid);
				GLVoucher glVoucher = glVoucherMap.get(glTmpGuid);
				bizVoucher.setBuildGlVoucher(true);
				bizVoucher.setGlVoucherId(glVoucher.getId());
			}
		}
	}
	
	/**
	 * 历史业务凭证更新其对应的总账凭证id
	 */
	private void UpdateGLVoucherId()
	{
		int size = this.taskResult.getBookResult().getHistBizVouchers().size();
		if (size == 0)
		{
			return;
		}
		// One batch update on route "gl" sets FBuildGLVoucher to '1' and the ledger id on each
		// history business voucher, including those whose id was reset to 0.
		String sql = "Update t_ai_bizvoucher set FBuildGLVoucher = '1', FGLVoucherId = ? where FId = ?";
		List<Object[]> rows = new ArrayList<Object[]>(size);
		for (BizVoucher bizVoucher : this.taskResult.getBookResult().getHistBizVouchers().values())
		{
			Object[] row = new Object[2];
			row[0] = bizVoucher.getGlVoucherId();
			row[1] = bizVoucher.getId();
			rows.add(row);
		}
		DB.executeBatch(DBRoute.of("gl"), sql, rows);
	}
	
	/**
	 * 把当前运行成功的业务单据生成成功报告
	 */
	private void BuildSuccessReport(Collection<BizVoucher> bizVouchers)
	{

		Map<Long, DapTracker> daptrackers = this.taskResult.getBookResult().getDapTrackers();

		// Submitted numbers are read only when at least one business voucher is flagged for
		// submit; the data set is closed in finally.
		List<Long> submitBizVoucherIds = bizVouchers.stream().filter(f -> f.getIssubmit()).map(m -> m.getId()).collect(Collectors.toList());
		Boolean isSubmit = !(submitBizVoucherIds == null || submitBizVoucherIds.isEmpty());
		if(isSubmit){
			List<Object> voucherIds = bizVouchers.stream().map(v -> v.getGlVoucherId()).collect(Collectors.toList());

			DataSet ds = VchPlugProxy.getSubmitVoucherDataset(voucherIds, taskContext);
			try {
				if (ds != null) {
					ds.forEach(v-> {
						// needChangeNum is filled from every returned row, keyed by ledger id.
						needChangeNum.put(v.getLong("id"), v.getString("billno"));
					});
				}
			}finally {
				if (ds != null) {
					ds.close();
				}
			}
		}

		for (BizVoucher bizVoucher : bizVouchers) {
			AcctBookInfo bookInfo = this.context.getBooks().get(bizVoucher.getBookId());
			SourceBillInfo sourceBill = bookInfo.getSourceBills().get(bizVoucher.getSourceBill());
			// The same source bill id keys the DAP tracker map and the success report.
			Object sourceBillId = this.taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);
			// Business vouchers whose ledger id matches no ledger voucher in the book result are
			// skipped without a report.
			GLVoucher glVoucher = loopGlVouchersById(bizVoucher.getGlVoucherId());
			if(glVoucher == null){
				continue;
			}
			String glVoucherNumber = glVoucher.getNumber();
			String bizVoucherNumber = bizVoucher.getNumber();
			if(isSubmit){
				String vn = needChangeNum.get(glVoucher.getId());
				glVoucherNumber = vn != null ? vn: glVoucherNumber;
			}

			DapTracker tracker = daptrackers.get(sourceBillId);
			if (tracker != null) {
				// Setting the ledger id on the tracker here lets saveDapTracker match it against
				// the successful ids.
				tracker.setVoucherid(bizVoucher.getGlVoucherId());
			}
			String templateId = (tracker == null) ? null : tracker.getVchtemplateid();
			
			this.context.getReporter().AddSuccessReport(bookInfo, sourceBill, sourceBillId,
					bizVoucher.getSourceBillNo(), templateId, bizVoucher.getId(), bizVoucher.getGlVoucherId(),
					glVoucherNumber, bizVoucherNumber, taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
			//再进行第二张源单据的上报
			List<Long> secondIds = this.taskResult.getSecondBillId().get(sourceBillId);
			
			String relationBill = this.taskContext.getTemplate().getRelationshipSourcebill();
			if (StringUtils.isNotEmpty(relationBill) && (secondIds != null)) {
				// The SourceBillInfo held by the book takes relationBill as its entity number for
				// these reports only.
				String entityNumber = sourceBill.getEntityNumber();
				sourceBill.setEntityNumber(relationBill);
				// Loads the entity object for relationBill through getBizAppName before the
				// secondary reports.
				getBizAppName(relationBill);
				for (Long secondId : secondIds) {
					this.context.getReporter().AddSuccessReport(bookInfo, sourceBill, secondId,
							bizVoucher.getSourceBillNo(), templateId, bizVoucher.getId(), bizVoucher.getGlVoucherId(),
							glVoucherNumber, bizVoucherNumber, taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
				}
				sourceBill.setEntityNumber(entityNumber);
			}
		}
	}

	/**
	 * Linear scan over the book's ledger vouchers by id; returns null when none matches.
	 */
	private GLVoucher loopGlVouchersById(long glVoucherId) {
		Map<GLVoucherGroupKey, GLVoucher> glVouchers = this.taskResult.getBookResult().getGlVouchers();
		for (Iterator<?> iterator = glVouchers.entrySet().iterator(); iterator.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<GLVoucherGroupKey, GLVoucher> entry = (Map.Entry<GLVoucherGroupKey, GLVoucher>)iterator.next();
			GLVoucher glVoucher = entry.getValue();
			long id = glVoucher.getId();
			if(glVoucherId == id){
				return glVoucher;
			}
			
		}
		return null;
	}
	
	/**
	 * 更新账户余额台账，当前为空实现
	 * @param vouchers 本次保存的总账凭证
	 */
	private void UpdateAccountBalance(Iterable<GLVoucher> vouchers)
	{
	}

	/**
	 * 把总账凭证的表头金额统一计算与填写
	 */
	private void calcGLVoucherHeadAmt(List<IVoucher<?>> vouchers)
	{
		// Sums local debit and credit over the entries; a voucher without entries keeps its header
		// totals. Entries with debits 30 and 70 give a debit total of 100.
		for (IVoucher<?> ivoucher : vouchers)
		{
			GLVoucher voucher = (GLVoucher)ivoucher;
			List<GLVoucherEntry> entries = voucher.getEntryRows();
			BigDecimal debitLoc = BigDecimal.ZERO;
			BigDecimal creditLoc = BigDecimal.ZERO;
			if (entries.size() > 0)
			{
				for (GLVoucherEntry entry : entries)
				{
					debitLoc = debitLoc.add(entry.getLocalDebit());
					creditLoc = creditLoc.add(entry.getLocalCredit());
				}
				voucher.setDebitlocamount(debitLoc);
				voucher.setCreditlocamount(creditLoc);
			}
		}
	}


	/**
	 * 删除总账凭证，删除操作失败时直接删除总账凭证及对应的业务凭证、DAP关系
	 * @param ids
	 */
	private void deleteVoucher(Set<Object> ids){
		// Runs the delete operation on gl_voucher. If it fails, the ids that did delete are
		// removed from the caller's set, and the rest are deleted directly from gl_voucher and the
		// temp vouchers, followed by their business vouchers and DAP trackers on route "gl".
		OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "gl_voucher", ids.toArray(), BuildVoucherUtils.createDeleteVoucherOpt());
		int size = operationResult.getSuccessPkIds().size();
		logger.info("通过删除操作删除的记录有---{}---条",size);
		if(!operationResult.isSuccess()){
			//失败后直接删除对应的数据
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if(successPkIds!= null && !successPkIds.isEmpty()){
				for (Object successPkId : successPkIds) {
					ids.remove(successPkId);
				}
			}
			if(!ids.isEmpty()){
				//删除总账
				size = DeleteServiceHelper.delete("gl_voucher",new QFilter("id","in",ids).toArray());
				//删除临时凭证
				TempVoucherService.deleteByIds(ids.toArray(new Long[0]));
				logger.info("通过数据库删除的记录有---{}---条",size);
				// One placeholder per remaining id; the same id array fills every statement.
				String joinIds = QFilterBuilder.buildSQLParamHolder(ids.size());
				logger.info("开始删除失败的业务凭证");
				// 1.删除业务凭证及对应的分录
				DB.execute(DBRoute.of("gl"),
						"delete from t_ai_bizvoucherentry where fid in "
								+ "(select fid from t_ai_bizvoucher where fglvoucherid in "+ joinIds + ")",
						ids.toArray());
				DB.execute(DBRoute.of("gl"),
						"delete from t_ai_bizvoucher where fglvoucherid in "+ joinIds,
						ids.toArray());
				// 2.删除DAP关系及对应的分录
				logger.info("开始删除失败的DAP关系");
				DB.execute(DBRoute.of("gl"),
						"delete from t_ai_daptrackerentry where fid in "
								+ "(select fid from t_ai_daptracker where fvoucherid in "+ joinIds + ")",
						ids.toArray());
				DB.execute(DBRoute.of("gl"),
						"delete from t_ai_daptracker where fvoucherid in " + joinIds,
						ids.toArray());
				
				logger.info(String.format("总记录有---%s---条", ids.size()));
			}
		}
		
	}
	
	
	/**
	 * 生成DAP实体对象
	 * @param tracker
	 * @param vchid
	 * @param billType
	 * @param sourceId
	 * @return
	 */
	private DynamicObject genDapTracker(DapTracker tracker, Long vchid, String billType, Long sourceId) {
		// Bill type and source id come from the arguments, so the same tracker serves for the main
		// bill and for relationship clones; every other field is copied from the tracker.
		DynamicObject daptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
		daptracker.set("billtype", billType);
		daptracker.set("sourcebillid", sourceId);
		daptracker.set("createdate", tracker.getCreatedate());
		daptracker.set("vchtemplateid", tracker.getVchtemplateid());
		daptracker.set("voucherid", vchid);
		daptracker.set("org", tracker.getOrgid());
		daptracker.set("period", tracker.getPeriodid());
		daptracker.set("booktype", tracker.getBooktypeid());
		daptracker.set("opr", tracker.getOper());
		daptracker.set("reoper", tracker.getReoper());
		return daptracker;
	}

	/**
	 * 往单据生成反写Map中添加对应数据对象
	 * @param billReverseMap 反写Map
	 * @param vch
	 * @param billTypeName
	 * @param sourceId
	 */
	private void genWriteBackMap(Map<String, Map<Long, Voucher>> billReverseMap, Voucher vch, String billTypeName, Long sourceId) {
		// Creates the per-bill-type map on first use; a repeated source id keeps the latest
		// voucher.
		Map<Long, Voucher> billVchSet = billReverseMap.get(billTypeName);
		if (billVchSet == null) {
			billVchSet = new HashMap<>();
			billReverseMap.put(billTypeName, billVchSet);
		}
		billVchSet.put(sourceId, vch);
	}

	/**
	 * 根据单据查询其对应的业务应用名称
	 * @param entityNumber
	 * @return 业务应用名称
	 */
	private String getBizAppName(String entityNumber) {
		// Loads the entity object row for the entity number and returns the name of its business
		// application.
		DynamicObject entityInfo = BusinessDataServiceHelper.loadSingle(entityNumber, "bos_entityobject", "bizappid.id,bizappid.name");
		return entityInfo.getString("bizappid.name");
	}

	/**
	 * 查询自定义唯一标识
	 * @param succPks
	 * @param trackers
	 */
	private void queryCustomKeyData(List<Object> succPks, DapTracker[] trackers) {

		// customKey is keyed "billtype-sourcebillid". Only trackers on successful vouchers are
		// mapped to their voucher id, and Collectors.toMap throws IllegalStateException if that
		// key repeats among them. Returns at once when no custom key is configured.
		Map<String, Map<String, Object>> customKey = taskResult.getBookResult().getCustomKey();
		if(customKey.isEmpty()){
			return;
		}
		Set<Object> succPkSet = new HashSet<>(succPks);
		Map<String, Long> sourcewithvoucherid = Arrays.stream(trackers).filter(f -> f.getVoucherid() != null && succPkSet.contains(f.getVoucherid())).collect(Collectors.toMap(v -> v.getBilltype() + "-" + v.getSourcebillid(), k -> k.getVoucherid()));
		List<Long> voucherids = Arrays.stream(trackers).map(v -> v.getVoucherid()).collect(Collectors.toList());
		// 根据voucherids 查询处需要的信息
		Set<String> voucherfieldscol = new HashSet<>(16);
		for(Map<String, Object> cv : customKey.values()){
			if(cv.get("voucher")!=null){
				voucherfieldscol.addAll((List<String>)cv.get("voucher"));
			}
		}
		// uuid, vchtemplate and oper are not voucher columns to query; their values are filled in
		// separately per matched key.
		voucherfieldscol.remove("uuid");
		voucherfieldscol.remove("vchtemplate");
		voucherfieldscol.remove("oper");
		//没有需要查询的字段时只查询id
		if(voucherfieldscol.isEmpty()){
			voucherfieldscol.add("id");
		}

		String join = String.join(",", voucherfieldscol);
		// id is always queried so rows can be matched, for example {"billno"} becomes "billno,id".
		join = voucherfieldscol.contains("id") ? join:join+",id";
		try (DataSet queryDataSet = VchPlugProxy.getVoucherDataset(join,voucherids,taskContext)){
			if (queryDataSet != null) {
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()){
					Row row = iterator.next();
					Long vid = (Long) row.get("id");
					for (Map.Entry<String, Long> swvs : sourcewithvoucherid.entrySet()) {
						if(vid.equals(swvs.getValue())){
							String key = swvs.getKey();
							if(customKey.get(key) != null && !customKey.get(key).isEmpty()){
								Map<String, Object> paramcol = customKey.get(key);
								List<String> params = (paramcol.get("voucher") != null) ? (List<String>)paramcol.get("voucher"):new ArrayList<String>();
								for(String param : params){
									if(param.equals("uuid")) {
										// A new random UUID is stored for each matched key, and
										// oper takes the task operator.
										paramcol.put("uuid", UUID.randomUUID());
									} else if(param.equals("vchtemplate")) {

									} else if(param.equals("oper")) {
										paramcol.put("oper", taskContext.getOpr());
									} else {
										paramcol.put(param,row.get(param));
									}
								}
								customKey.put(key, paramcol);
							}
						}
					}

				}
			}
		}

	}

	/**
	 * 设置自定义唯一标识
	 */
	private void setDapCustomKeyData(List<DynamicObject> trackersToSave) {
		Map<String, Map<String, Object>> customKey = taskResult.getBookResult().getCustomKey();
		if(customKey.isEmpty()){
			return;
		}
		if (taskContext.getShowInfo()) {
			logger.info("--DAP--customkey.size:" + customKey.size());
		}
		if (taskContext.getShowInfo()) {
			logger.info("--DAP--customkey:" + customKey);
		}
		if (taskContext.getShowInfo()) {
			logger.info("--DAP--trackersToSave.size:" + trackersToSave.size());
		}
		if (taskContext.getShowInfo()) {
			logger.info("--DAP--trackersToSave:" + trackersToSave);
		}
		for (DynamicObject tracker : trackersToSave) {
			// Each customuniquekey entry has the form "position-field". ["2-billno","1-org"] gives
			// {1: org, 2: billno}, and with org 100 and billno V1 the custom key is "100V1". A
			// missing value adds nothing to the key.
			String key = tracker.getString("billtype")+"-"+tracker.getString("sourcebillid");
			if(customKey.get(key) == null){
				continue;
			}
			Map<String, Object> fieldscol = customKey.get(key);
			List<String> customuniquekey = (List<String>)fieldscol.get("customuniquekey");
			int size = customuniquekey.size();
			Map<String, String> customuniquekeyMap = new HashMap<>(size);
			for(String c : customuniquekey){
				String[] split = c.split("-");
				customuniquekeyMap.put(split[0],split[1]);
			}
			StringBuilder sbf = new StringBuilder();
			for(int i=1;i<=size;i++){
				String param = customuniquekeyMap.get(String.valueOf(i));
				String paramValue = fieldscol.get(param)!= null ? fieldscol.get(param).toString():"";
				sbf.append(paramValue);
			}
			String customkey = sbf.length()>0 ? sbf.toString():"";
			tracker.set("customkey",customkey);

		}
	}

	/***
	 * 分录排序
	 * @param bizVouchers
	 * @param glVouchers
	 */
	private void sortVoucherData(List<IVoucher<?>> bizVouchers, List<IVoucher<?>> glVouchers) {
		
		// Vouchers are sorted first. Entry sorting then uses the template's new sort option when
		// present, else the old entry order; a null sorter from the factory leaves entries as they
		// are.
		SortVoucher((List<IVoucher<? extends IVoucherEntry>>)(Object)bizVouchers);
		SortVoucher((List<IVoucher<? extends IVoucherEntry>>)(Object)glVouchers);
		if(taskContext.getTemplate() != null){
			if (taskContext.getTemplate().getEntryNewSortOption() != null) {
				VchTplEntryNewSortOption op = taskContext.getTemplate().getEntryNewSortOption();
				IVoucherEntrySort entrySort = EntrySortFactory.getEntryNewSort(op, this.taskContext);
				if (entrySort != null) {
					for (IVoucher<?> glVoucher : glVouchers) {
						entrySort.SortVchEntryRows(glVoucher);
					}
					for (IVoucher<?> bizVoucher : bizVouchers) {
						entrySort.SortVchEntryRows(bizVoucher);
					}
				}
				//添加新排序的时候，旧的就不使用了
			} else if (this.taskContext.getTemplate().getEntryOrder() != null) {
				int sortType = this.taskContext.getTemplate().getEntryOrder().getValue();
				IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(sortType, this.taskContext);
				if (entrySort != null) {
					for (IVoucher<?> glVoucher : glVouchers) {
						entrySort.SortVchEntryRows(glVoucher);
					}
					for (IVoucher<?> bizVoucher : bizVouchers) {
						entrySort.SortVchEntryRows(bizVoucher);
					}
				}
			}
		}

	}

}
