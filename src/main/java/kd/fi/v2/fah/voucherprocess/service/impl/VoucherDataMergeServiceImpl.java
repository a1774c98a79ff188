/*
 * Merges a set of XLA vouchers into GL vouchers and inserts them into the voucher head and line
 * tables. doMerge loads the sources and groups them by a FahVoucherGroupKey built from the merge
 * rule. It then merges each group with SingleVoucherMergeTashService. In big-entry mode, entries
 * are instead read in pages of 50000, grouped by FahVoucherEntryGroupKey and merged onto the first
 * merged voucher, with rows flushed early once there are more than 100000. The final inserts run
 * in a new transaction; on failure the early-flushed lines are deleted, and the error is recorded
 * and rethrown.
 */
package kd.fi.v2.fah.voucherprocess.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.util.BigdecimalUtil;
import kd.fi.v2.fah.cache.cacheservice.XLARuleThreadCache;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.dao.FahGenerateVoucherDataDao;
import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.event.mservice.context.GroupMergeDataContext;
import kd.fi.v2.fah.models.context.FahVoucherTrackerContext;
import kd.fi.v2.fah.models.groupmerge.FahVoucherEntryGroupKey;
import kd.fi.v2.fah.models.groupmerge.FahVoucherGroupKey;
import kd.fi.v2.fah.models.groupmerge.GroupAndMergeRuleModel;
import kd.fi.v2.fah.models.voucher.FahGLVoucher;
import kd.fi.v2.fah.models.voucher.FahGLVoucherEntry;
import kd.fi.v2.fah.models.voucher.XLAVoucher;
import kd.fi.v2.fah.models.voucher.XLAVoucherEntry;
import kd.fi.v2.fah.sqlbuilder.CreateSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;
import kd.fi.v2.fah.util.FahGroupMergeModelUtil;
import kd.fi.v2.fah.voucherprocess.service.IVoucherDataMergeService;
import kd.fi.v2.fah.voucherprocess.service.SingleVoucherMergeTashService;
import kd.fi.v2.fah.voucherprocess.util.VoucherDataProcessUtil;

public class VoucherDataMergeServiceImpl implements IVoucherDataMergeService {
	private static final Log logger = LogFactory.getLog(VoucherDataMergeServiceImpl.class);

	/**
	 * When true, the source load gets false as its second argument, and all entry rows are paged
	 * in separately and attached to a single voucher.
	 */
	private final Boolean isBigEntry;
	private final Boolean isReverse;
    private final Long mergeId;
	private final FahVoucherTrackerContext tracker;
	private final List<Long> xlaIds;
	private final BuildVoucherReportInfoContext reportContext;
	public VoucherDataMergeServiceImpl(Boolean isBigEntry, Long mergeId, FahVoucherTrackerContext tracker, List<Long> xlaIds, BuildVoucherReportInfoContext reportContext, boolean isReverse) { 

		this.isBigEntry = isBigEntry;
        this.mergeId = mergeId;
        this.tracker = tracker;
        this.xlaIds = xlaIds;
        this.reportContext = reportContext;
        this.isReverse = isReverse;
	}

	

	@Override
	public Boolean doMerge() {
		logger.info("----FAH----VoucherDataMergeServiceImpl----isBigEntry:" + isBigEntry + ";mergeId:" + mergeId + ";xlaIds:" + xlaIds);
		Boolean result = true;
        // No source ids means nothing to load or insert, and the merge counts as a success.
        if(xlaIds.isEmpty()) {
            return result;
        } 
       final GroupMergeDataContext context = new GroupMergeDataContext(xlaIds, tracker, reportContext);
        try {
        	List<XLAVoucher> dataSource = FahGenerateVoucherDataDao.loadXLAData(xlaIds, !isBigEntry);
        	List<FahGLVoucher> voucherResult = new ArrayList<>();
        	List<Long> preSaveEntryId = new ArrayList<>();
		    GroupAndMergeRuleModel groupMergeRuleModel = getMergeRuleModel(mergeId, isReverse);
		    Map<FahVoucherGroupKey, List<XLAVoucher>> groupVoucherMap = new HashMap<>(dataSource.size());
		    // 分组
		    for (XLAVoucher data : dataSource) {
		        FahVoucherGroupKey key = new FahVoucherGroupKey(groupMergeRuleModel, data);
		        groupVoucherMap.computeIfAbsent(key, v -> new ArrayList<>()).add(data);
		    }
		    // 合并主表
		    // 构建新的单据
		    for(Map.Entry<FahVoucherGroupKey, List<XLAVoucher>> entrySet : groupVoucherMap.entrySet()) {
		    	List<XLAVoucher> mergeData = entrySet.getValue();
		    	// 构建对象
		    	FahGLVoucher fahGLVoucher =  new SingleVoucherMergeTashService(mergeData, groupMergeRuleModel, context).doMerge();
		    	// A group whose merge yields null produces no voucher.
		    	if(null != fahGLVoucher) {
		    		// The int hash code of the group key is widened to long via its decimal
		    		// string, so -42 becomes -42L.
		    		fahGLVoucher.setGrpKeyHashCode(Long.parseLong(String.valueOf(entrySet.getKey().hashCode())));
		    		voucherResult.add(fahGLVoucher);
		    	}  
		    }
		    if(isBigEntry) {
		    	 Long lastEntryId = 0L; 
		    	 // All paged entries go onto the first voucher in the result list.
		    	 FahGLVoucher fahGLVoucher = voucherResult.get(0);
				 List<FahGLVoucherEntry> entryRows = new ArrayList<>(16); 
				 int seq = 1;
		    	do {
		    		List<XLAVoucherEntry> currEntryRows = new ArrayList<>(50000);
		    		// The returned id is passed back as the start of the next page, and the
		    		// do-while ends when it comes back as 0.
		    		lastEntryId = FahGenerateVoucherDataDao.loadXLADataEntry(xlaIds, true, currEntryRows, 50000, lastEntryId); 
		    		// 保证字段能取的到主表数据
		    		currEntryRows.stream().forEach(f-> {
		    			f.setOrgId(fahGLVoucher.getOrgId());
		    			f.setPeriodId(fahGLVoucher.getPeriodId());
		    		});
		    		
		    		Map<FahVoucherEntryGroupKey, List<XLAVoucherEntry>> groupEntryMap = new HashMap<>(16);
					for (XLAVoucherEntry row : currEntryRows) {
						FahVoucherEntryGroupKey key = new FahVoucherEntryGroupKey(groupMergeRuleModel, row);
						groupEntryMap.computeIfAbsent(key, v -> new ArrayList<>()).add(row);
					}
					for (Map.Entry<FahVoucherEntryGroupKey, List<XLAVoucherEntry>> entrySet : groupEntryMap.entrySet()) {
						List<XLAVoucherEntry> mergeData = entrySet.getValue();
						FahGLVoucherEntry entry = 
								VoucherDataProcessUtil.mergeFahVoucherEntry(mergeData, fahGLVoucher, groupMergeRuleModel, context);
						entry.setGrpKeyHash(Long.parseLong(String.valueOf(entrySet.getKey().hashCode())));
						// Sequence numbers run on across pages, starting at 1.
						entry.setSeq(seq ++);
						// An entry counts as zero when local debit plus local credit is zero and
						// its quantity is zero.
						if (BigdecimalUtil.isEquals(entry.getLocalCredit().add(entry.getLocalDebit()), BigDecimal.ZERO)
								&& BigdecimalUtil.isEquals(entry.getQty(), BigDecimal.ZERO)) {
							if (groupMergeRuleModel != null && !groupMergeRuleModel.getIsClearZeroAmount()) {
								entryRows.add(entry);
							} else {
								// A zero entry is dropped when the rule clears zero amounts or no
								// rule is present. Undoing the increment keeps the numbering
								// gap-free: entries 1, 2, 3 with entry 2 dropped come out as 1, 2.
								seq--;
								continue;
							}
						} else {
							entryRows.add(entry);
						}
		    		}
					// 分录过多时先行落库，失败时按分录ID删除
					if (entryRows.size() > 100000) {
						preEntryMergeData(entryRows);
						preSaveEntryId.addAll(entryRows.stream().map(FahGLVoucherEntry::getEntryId).collect(Collectors.toList()));
						// Clearing the list keeps the flushed rows from being inserted again at
						// the end, so only rows gathered after the last flush end up on the
						// voucher.
						entryRows.clear();
					}
		    	} while (lastEntryId != 0L);
				fahGLVoucher.setEntryRows(entryRows);
		    } 
		    // 生成凭证明细数据
		    try (TXHandle h = TX.requiresNew()) {
				try {
					result = mergeDataToInterfaceTable(voucherResult, context);
				} catch (Exception e) {
					reportContext.genStackErrorMessage(e);
					logger.error("----FAH----GenMergeGLVoucherDataServiceImpl--Exception: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
					if (!preSaveEntryId.isEmpty()) {
						// The early-flushed lines were inserted outside this transaction. They are
						// therefore deleted in a separate new transaction, which the rollback
						// below does not undo; a failed delete is only logged.
						try (TXHandle tx = TX.requiresNew()) {
							try {
								FahGroupMergeDataDao.deletePreData(preSaveEntryId);
							} catch (Exception exp) {
								reportContext.genStackErrorMessage(exp);
								logger.error("----FAH----GenMergeGLVoucherDataServiceImpl--PreDataException: {}", ExceptionUtils.getExceptionStackTraceMessage(exp));
							}
						}
					}
					h.markRollback();
					throw e;
				}
		    }
        } catch (Exception e) {
        	reportContext.genStackErrorMessage(e);
        	logger.error("----FAH----GenMergeGLVoucherDataServiceImpl--Exception: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
        	throw e;
        }
		return result;
	}

	
	/**
	 * Inserts a batch of merged lines through the same kind of line builder used for the final
	 * insert, ahead of the voucher heads.
	 */
	private void preEntryMergeData(List<FahGLVoucherEntry> entryRows) {
		BaseInsertSqlBuilder FahVoucherLine = CreateSqlBuilder.createFahVoucherLine();
		entryRows.stream().forEach(f-> f.appendVoucherData(FahVoucherLine));
		BaseFlexFieldDao.doInsert(FahVoucherLine);
	}
	
	 /**
	 * 当前函数不负责提交，请在被调用的地方进行提交
	 * @param context
	 */
	private Boolean mergeDataToInterfaceTable(List<FahGLVoucher> voucherResult, GroupMergeDataContext context) {
        if(voucherResult.isEmpty()) {
            return true;
        }
        BaseInsertSqlBuilder fahVoucherHeadSqlBuilder = CreateSqlBuilder.createFahVoucherHead();
        BaseInsertSqlBuilder fahVoucherLineSqlBuilder = CreateSqlBuilder.createFahVoucherLine();
        // Each voucher adds its head row, tagged with the tracker's request id, plus all its entry
        // rows to the two builders; heads are inserted first.
        for (FahGLVoucher voucher : voucherResult) {
				voucher.appendVoucherData(fahVoucherHeadSqlBuilder, tracker.getRequestId());
				voucher.getEntryRows().stream().forEach(f-> f.appendVoucherData(fahVoucherLineSqlBuilder));
		}
		BaseFlexFieldDao.doInsert(fahVoucherHeadSqlBuilder);
		BaseFlexFieldDao.doInsert(fahVoucherLineSqlBuilder);
        return true;
    }
    // 计算最新的合并规则
    private GroupAndMergeRuleModel getMergeRuleModel(long mergeRuleId, boolean isReverse) {
    	GroupAndMergeRuleModel groupMergeRuleModel;
    	// 冲销时使用空合并规则
    	if(isReverse) {
    		groupMergeRuleModel = FahGroupMergeModelUtil.getNullGroupAndMergeRuleModel();
    	} else if (0 == mergeRuleId) { // 未配置合并规则
    		groupMergeRuleModel = FahGroupMergeModelUtil.getNullGroupAndMergeRuleModel();
    	} else {
    		groupMergeRuleModel = XLARuleThreadCache.getGroupAndMergeRuleModelCached(mergeRuleId);
    	}
    	return groupMergeRuleModel;
    }

}
