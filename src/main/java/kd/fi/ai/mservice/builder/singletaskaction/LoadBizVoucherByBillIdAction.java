/*
 * Loads the business vouchers already built for this task's source bills in the current book,
 * drops those whose general-ledger voucher no longer exists, and decides which source bills must
 * be built or rebuilt. For the bills to build, it gathers related second bills, either through
 * conversion tracking links or by matching field values, into a map from source bill id to related
 * bill ids held in taskResult. That map is then filtered. Related types flagged onlygetdata skip
 * locking, the rest are locked, lock failures become warnings, and a status check keeps only
 * eligible related bills. DoAction drives the whole flow and must set srcEntityType before
 * LoadBizVoucherIds reads it.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.bos.ext.fi.ai.dap.customfilter.RelationBillCustomFilterImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.services.dto.FailLockRelationBill;

public class LoadBizVoucherByBillIdAction extends AbstractSingleTaskAction {

	/**
	 * Primary key type of the source entity, set at the start of DoAction; LoadBizVoucherIds uses
	 * it to choose between the string and numeric source id columns.
	 */
	private MainEntityType srcEntityType;
	private static Log log = LogFactory.getLog(LoadBizVoucherByBillIdAction.class);
	/**
	 * System parameter key for the most related bill ids getReCommonField keeps per source bill;
	 * the default is 100000.
	 */
	private static final String REBILL_MAXSIZE = "rebillmaxsize";
	
	public LoadBizVoucherByBillIdAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	@Override
	protected void DoAction() {
		super.DoAction();
		WriteInfoLog(ResManager.loadKDString("加载源单已经生成好的业务凭证", "LoadBizVoucherByBillIdAction_0", "fi-ai-mservice", new Object[0]));

		// The custom keys and relationship bill types are copied into the result before any
		// loading, so later build steps see them even when nothing needs building.
		taskResult.getCustomKey().putAll(taskContext.getCustomKey());
		taskResult.getRelationshipSourcebillcol().addAll(taskContext.getTemplate().getRelationshipSourcebillcol());
		if (taskContext.getShowInfo()){
			log.info("--DAP--this.taskResult.getCustomKey().size:"+taskResult.getCustomKey().size());
		}
		if (taskContext.getShowInfo()){
			log.info("--DAP--this.taskResult.getCustomKey():"+taskResult.getCustomKey());
		}
		srcEntityType = this.taskContext.getSrcEntityType();
		// 首先读取此次生成所关联的业务凭证内码
		List<Long> bizVoucherIds = LoadBizVoucherIds();

		Map<Object, List<BizVoucher>> histBizVouchers = this.taskResult.getHistBizVouchers();
		if (bizVoucherIds.size() > 0) {// 如果有业务凭证已经生成，则

			if (taskContext.getShowInfo()){
				log.info("加载读取所选源单，当前账簿、期间，已经生成的业务凭证内码：{}", bizVoucherIds);
			}
			IDataEntityType bizVoucherType =OrmUtils.getDataEntityType(BizVoucher.class);
			Object[] bizVouchers = BusinessDataServiceHelper.load(bizVoucherIds.toArray(),bizVoucherType);
			// 判定业务凭证是否需要删除
			// 1.查询业务凭证对应的凭证是否存在
			// 2.凭证不存在，则删除历史的业务凭证
			List<BizVoucher> notNeedDeleteBizvoucher = new ArrayList<>();
			// 业务凭证对应的凭证id
			Set<Long> voucherIds = new HashSet<>(bizVouchers.length);
			// 存在的凭证Id
			List<Object> existVoucherIds = new ArrayList<>(bizVouchers.length);
			// Collects each loaded business voucher's GL voucher id so a single gl_voucher query
			// can tell which ones still exist.
			for (Object item : bizVouchers) {
				voucherIds.add(((BizVoucher) item).getGlVoucherId());
			}
			// 查询仍然存在的凭证id
			existVoucherIds = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
					new QFilter("id", QCP.in, voucherIds).toArray(), null, -1);

			List<Object> needDeleteBizVoucherIds = new ArrayList<>();
			Set<Object> existVoucherIdSet = new HashSet<>(existVoucherIds);
			for (Object item : bizVouchers) {
				BizVoucher bizVoucher = (BizVoucher) item;
				Long glVoucherId = bizVoucher.getGlVoucherId();
				// A positive GL voucher id that is missing from gl_voucher means the voucher was
				// removed, so its business voucher is deleted. An id of 0, or one that still
				// exists, is kept, but only when isBuildBizvoucherFromMidle is false. Otherwise it
				// is left out of the history, and its bill falls into the need-build branch below.
				if (glVoucherId > 0 && !existVoucherIdSet.contains(glVoucherId)) {
					// 如果之前的结果不存在，则删除掉
					needDeleteBizVoucherIds.add(bizVoucher.getId());
				} else {
					if (taskContext.isBuildBizvoucherFromMidle()) {
					}else {
						notNeedDeleteBizvoucher.add(bizVoucher);
					}

				}
			}
			// The delete runs in its own new transaction. A failure marks that transaction for
			// rollback and is only logged, so loading continues with the kept vouchers.
			try (final TXHandle h = TX.requiresNew()) {
				try {
					DeleteServiceHelper.delete(bizVoucherType, needDeleteBizVoucherIds.toArray());
				} catch (Exception ex) {
					h.markRollback();
					log.info("DeleteServiceHelper.delete,{}", ExceptionUtils.getExceptionStackTraceMessage(ex));
				}
			}

			// 按源单归集保留的历史业务凭证
			for (BizVoucher bizVoucher : notNeedDeleteBizvoucher) {
				// Each kept voucher gets a fresh temporary guid and is grouped under the bill id
				// that the result's bill-id handle derives from it, forming the history map read
				// below.
				bizVoucher.setTmpGuid(UUID.randomUUID().toString());
				Object billId = this.taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);
				List<BizVoucher> billBizs;
				if (!histBizVouchers.containsKey(billId)) {
					billBizs = new ArrayList<>();
					histBizVouchers.put(billId, billBizs);
				} else {
					billBizs = histBizVouchers.get(billId);
				}

				billBizs.add(bizVoucher);

			}

		}
		// 如果要重新生成，则记录需要删除guidmap
		Map<Long, Set<Long>> batchSecond = new HashMap<>();
		// A bill with no history is always built. A bill with history is built only when
		// needRebuild says so, and then all of its old business voucher ids are queued for
		// deletion. Related bills are looked up only for bills that will be built.
		for (Object billId : taskContext.getSrcBillIds()) {
			if (taskResult.getHistBizVouchers().containsKey(billId)) {
				List<BizVoucher> billBizs = histBizVouchers.get(billId);
				if (needRebuild(billBizs)) {
					taskResult.getSrcBillIdsNeedBuild().add(billId);
					// 如果是需要重新生成业务凭证。则把之前生成了凭证，但是检验失败的业务凭证找出来,放到删除列表中
					for (BizVoucher bv : billBizs) {
						this.taskResult.getDelBizVoucherIds().add(bv.getId());
					}
				}
			} else {
				this.taskResult.getSrcBillIdsNeedBuild().add(billId);
			}
			// 获取源单及源单关联的2笔数据
			if (this.taskResult.getSrcBillIdsNeedBuild().contains(billId)){
				// Tracking-link lookup applies only when no source field is set for field
				// matching. getRelationBill handles a single relationship type, and
				// getRelationBills handles the list of types when no field pairs are configured.
				if (StringUtils.isNotBlank(taskContext.getTemplate().getRelationshipSourcebill()) && StringUtils.isBlank(taskContext.getTemplate().getSourceField())){
					getRelationBill(billId,batchSecond);
				}
				if (taskContext.getTemplate().getRelationshipSourcebillcol() != null && taskContext.getTemplate().getRelationshipSourcebillcol().size() > 0 && taskContext.getTemplate().getSourceAndTargetFieldcol().isEmpty()){
					getRelationBills(billId,batchSecond);
				}
			}
		}

		if (this.taskContext.getShowInfo()) {
			log.info(ResManager.loadKDString("需要生成凭证的源单集合：{}", "LoadBizVoucherByBillIdAction_11", "fi-ai-mservice", new Object[0]), this.taskResult.getSrcBillIdsNeedBuild());
		}
		if (!batchSecond.isEmpty()){
			Map<Object, List<Long>> bscol =  new HashMap<>();
			// Converts each set into a list before merging it into the result's second bill map,
			// which holds lists.
			batchSecond.entrySet().stream().forEach(f -> bscol.put(f.getKey(),new ArrayList<>(f.getValue())));
			this.taskResult.getSecondBillId().putAll(bscol);
		}
		// Field matching writes straight into the result's second bill map, and it can replace
		// entries that were just merged from the tracking lookup for the same source id.
		if (StringUtils.isNotBlank(taskContext.getTemplate().getSourceField()) && StringUtils.isNotBlank(taskContext.getTemplate().getTargetField())){
			getCommonField(taskResult.getSrcBillIdsNeedBuild());
		}

		// 根据字段的值进行关联
		if (taskContext.getTemplate().getSourceAndTargetFieldcol() != null && taskContext.getTemplate().getSourceAndTargetFieldcol().size() > 0){
			getReCommonField(taskResult.getSrcBillIdsNeedBuild());
		}

		// putSecondBillcol is handed the result's own map. It reads it fully and then replaces its
		// contents with the filtered pairs.
		if (!this.taskResult.getSecondBillId().isEmpty()){
			// 通过关联单据构造关系对，用于生成多笔凭证
			putSecondBillcol(this.taskResult.getSecondBillId());
		}
		if (this.taskContext.getShowInfo()) {
			log.info(ResManager.loadKDString("需要生成凭证的关联单据集合：{}", "LoadBizVoucherByBillIdAction_12", "fi-ai-mservice", new Object[0]), this.taskResult.getSecondBillId().values());
		}
		if (this.taskContext.getShowInfo()) {
			log.info(ResManager.loadKDString("需要生成凭证的关联单据集合大小：{}", "LoadBizVoucherByBillIdAction_13", "fi-ai-mservice", new Object[0]), this.taskResult.getSecondBillId().size());
		}

		String message = ResManager.loadKDString("共有{0}张源单，已生成{1}张业务凭证（其中{2}张需要重新生成），本次需要处理{3}张源单", "LoadBizVoucherByBillIdAction_1", "fi-ai-mservice", new Object[0]);
		// Here the history count is the number of source bills with kept vouchers, not the number
		// of vouchers. The delete count is the number of voucher ids queued by needRebuild.
		message = MessageFormat.format(message, this.taskContext.getSrcBillIds().size(), this.taskResult.getHistBizVouchers().size(),
				this.taskResult.getDelBizVoucherIds().size(), this.taskResult.getSrcBillIdsNeedBuild().size());

		// 写入日志
		WriteInfoLog(message);
		if (taskContext.getShowInfo()){
			log.info("--DAP--"+message);
		}
	}

	/**
	 * Reads the ids of business vouchers already built for this book and source entity, restricted
	 * to the task's source bill ids. The ids are inlined into the SQL, while book and entity
	 * number are bound parameters.
	 */
	private List<Long> LoadBizVoucherIds() {
		StringBuilder sqlReadBDInfo = new StringBuilder();
		sqlReadBDInfo.append("select fid from t_ai_bizvoucher ");
		sqlReadBDInfo.append("where fbookid = ? and fsourcebill = ? ");
		Object[] params = new Object[2];
		params[0] = this.taskContext.getBookInfo().getBookId();
		params[1] = this.taskContext.getSourceBill().getEntityNumber();

		// String keys are matched on fstrsourcebillid as a quoted list. Embedded single quotes are
		// doubled, so ids a'b and c become in ('a''b','c'). Numeric keys are matched on
		// fsourcebillid, so ids 5 and 7 become in (5,7).
		if (srcEntityType.getPrimaryKey() instanceof VarcharProp) {
			// 字符串主键需转义单引号
			String idString = Arrays.stream(this.taskContext.getSrcBillIds().toArray())
					.map(id -> String.valueOf(id).replace("'", "''"))
					.collect(Collectors.joining("','"));
			sqlReadBDInfo.append(" and fstrsourcebillid in ('").append(idString).append("')");
		} else {
			String idString = StringUtils.join(this.taskContext.getSrcBillIds().toArray(), ",");
			sqlReadBDInfo.append(" and fsourcebillid in (").append(idString).append(")");
		}
		List<Long> bizVoucherIds = DB.query(DBRoute.of("gl"), sqlReadBDInfo.toString(), params,
				new ResultSetHandler<List<Long>>() {
					@Override
					public List<Long> handle(ResultSet reader) throws Exception {
						List<Long> rows = new ArrayList<>(1000);
						while (reader.next()) {
							Long bizVoucherId = reader.getLong("fid");
							rows.add(bizVoucherId);

						}
						return rows;
					}

				});
		return bizVoucherIds;
	}

	/**
	 * Decides whether a source bill that already has business vouchers must be built again.
	 */
	private boolean needRebuild(List<BizVoucher> bizVouchers) {
		//多凭证已经生成生成的凭证有效
		if (this.taskContext.getSourceBill().isMultiDap()) {
			 if (!this.taskContext.getSourceBill().isIgnoreTemplateUnique()) {
				 for (BizVoucher bv : bizVouchers) {
					if (bv.getGlVoucherId() > 0 && bv.getTemplateId().equalsIgnoreCase(this.taskContext.getTemplate().getId())) {
						return false;
					}
				}
			 }
			return true;
		}
		// Otherwise only the first voucher counts. It is rebuilt only when it has no GL voucher
		// (id 0) and is marked as an error. A voucher with id 0 and no error is left as is.
		BizVoucher bizVoucher = bizVouchers.get(0);
		boolean reBuild = false;
		long glVoucherId = bizVoucher.getGlVoucherId();
		boolean exStatus = bizVoucher.isError();
		boolean autoCoverExBizVch = true;
		if (glVoucherId==0&&exStatus) {
			if (autoCoverExBizVch) {
				reBuild = true;
			}
		}
		return reBuild;
	}

	/**
	 * 解决1V1关联关系
	 */
	private void getRelationBill(Object billId,Map<Long, Set<Long>> batchSecond){
		Map<String, HashSet<Long>> sourceBill;
		Set<Long> secondIds;
		// Upstream links are tried first. Downstream links are read only when no upstream bill of
		// the relationship type is found, and sourceBill then holds the downstream result.
		sourceBill = BFTrackerServiceHelper.findSourceBills(this.taskContext.getTemplate().getSourceBill(), new Long[]{Long.parseLong(billId + "")});
		secondIds = null;
		if (!sourceBill.isEmpty()) {
			secondIds = sourceBill.get(this.taskContext.getTemplate().getRelationshipSourcebill());
		}
		if (secondIds == null){
			sourceBill = BFTrackerServiceHelper.findTargetBills(this.taskContext.getTemplate().getSourceBill(), new Long[]{Long.parseLong(billId + "")});
			secondIds = sourceBill.get(this.taskContext.getTemplate().getRelationshipSourcebill());
		}
		// Neither direction yielding the relation type stores an empty set.
		batchSecond.put(Long.parseLong(billId + ""),secondIds != null ? secondIds : new HashSet<>());
		// Second hop: each downstream bill's own upstream bills are searched for the relationship
		// type. For example, if bill 1 leads down to bill 20, and bill 20 comes from bill 30 of
		// the wanted type, then 1 maps to {30}.
		if (secondIds == null){
			Map<String, HashSet<Long>> otherUpInfo = null;
			for (Map.Entry<String, HashSet<Long>> entry : sourceBill.entrySet()) {
				String key = entry.getKey();
				otherUpInfo = BFTrackerServiceHelper.findSourceBills(key, entry.getValue().toArray(new Long[0]));
				if (otherUpInfo.isEmpty()) {
					continue;
				}
				secondIds = otherUpInfo.get(this.taskContext.getTemplate().getRelationshipSourcebill());
				Set<Long> setValue = batchSecond.get(Long.parseLong(billId + ""));
				Set<Long> setCol = setValue != null ? setValue : new HashSet<>();
				if (secondIds != null) {
					setCol.addAll(secondIds);
				}
				batchSecond.put(Long.parseLong(billId + ""), setCol);
			}

		}
	}

	/**
	 * 解决多笔关联关系
	 */
	private void getRelationBills(Object billId, Map<Long, Set<Long>> batchSecond){
		List<String> relationshipSourcebillcol = this.taskContext.getTemplate().getRelationshipSourcebillcol();

		Map<String, HashSet<Long>> sourceBill;
		Set<Long> secondIds;
		sourceBill = BFTrackerServiceHelper.findSourceBills(this.taskContext.getTemplate().getSourceBill(), new Long[]{Long.parseLong(billId + "")});
		secondIds = new HashSet<>();
		if (!sourceBill.isEmpty()) {
			for (String relationbill : relationshipSourcebillcol){
				if (sourceBill.get(relationbill) != null){
					secondIds.addAll(sourceBill.get(relationbill));
				}
			}
		}
		sourceBill = BFTrackerServiceHelper.findTargetBills(this.taskContext.getTemplate().getSourceBill(), new Long[]{Long.parseLong(billId + "")});
		if (!sourceBill.isEmpty()) {
			for (String relationbill : relationshipSourcebillcol){
				if (sourceBill.get(relationbill) != null){
					secondIds.addAll(sourceBill.get(relationbill));
				}
			}
		}
		// The stored set is the same object that secondIds points to, so later additions to
		// secondIds also appear in batchSecond.
		batchSecond.put(Long.parseLong(billId + ""),secondIds);
		// The second hop runs only when neither direction found any configured type. It walks the
		// downstream result and adds those bills' upstream bills of any configured type.
		if (secondIds.isEmpty()){
			Map<String, HashSet<Long>> otherUpInfo = null;
			for (Map.Entry<String, HashSet<Long>> entry : sourceBill.entrySet()) {
				String key = entry.getKey();
				otherUpInfo = BFTrackerServiceHelper.findSourceBills(key, entry.getValue().toArray(new Long[0]));
				if (otherUpInfo.isEmpty()) {
					continue;
				}
				for (String relationbill : relationshipSourcebillcol){
					if (otherUpInfo.get(relationbill) != null){
						secondIds.addAll(otherUpInfo.get(relationbill));
					}
				}
				Set<Long> setValue = batchSecond.get(Long.parseLong(billId + ""));
				Set<Long> setCol = setValue != null ? setValue : new HashSet<>();
				setCol.addAll(secondIds);
				batchSecond.put(Long.parseLong(billId + ""), setCol);
			}
		}
	}

	/**
	 * 重新组装关联单据数据：加锁并过滤出需要生成凭证的关联单据
	 * @param secondBillId 源单id与关联单据id的对应关系
	 */
	private void putSecondBillcol(Map<Object, List<Long>> secondBillId) {
		// The single relationship type, when it is neither empty nor a single space, is appended
		// to the list returned by the template, so the grouping, locking and status check below
		// treat it like the listed types.
		List<String> relationshipSourcebillcol = this.taskContext.getTemplate().getRelationshipSourcebillcol();
		String relationshipSourcebill = this.taskContext.getTemplate().getRelationshipSourcebill();
		if (relationshipSourcebill != null && !relationshipSourcebill.equals("") && !relationshipSourcebill.equals(" ")){
			relationshipSourcebillcol.add(relationshipSourcebill);
		}
		// 多主表单据，对应多个第二单据类型
		Map<String,Set<Long>> multiRelationGroupMap =  AiCommonFieldUtils.multiRelationGroupMap(secondBillId,relationshipSourcebillcol);
		Map<Object, List<Long>> onlyGetDataCol = new HashMap<>(16);
		// billtype-voucher:凭证id
		Map<Object, List<Long>> secondBillVoucherId = new HashMap<>(16);
		Map<Long, List<Long>> buildVchIds = new HashMap<>();
		for (Map.Entry<String,Set<Long>> mrg : multiRelationGroupMap.entrySet()){

			String billtype = mrg.getKey();
			// The per-type lookup returns a map keyed by related bill id. Its value lists are
			// pooled under the gl_voucher key and under billtype-voucher, and they are later added
			// for each related id found in it.
			Map<Long,List<Long>> localBuildVchIds = AiCommonFieldUtils.getBuildVchIds(billtype,new ArrayList<>(mrg.getValue()));
			buildVchIds.putAll(localBuildVchIds);
			List<Long> voucherIds = secondBillVoucherId.computeIfAbsent(billtype + "-"+"voucher", m -> new ArrayList<>(8));
			if (!localBuildVchIds.isEmpty()){
				for (List<Long> bv : localBuildVchIds.values()){
					if (!bv.isEmpty()){
						onlyGetDataCol.computeIfAbsent("gl_voucher", m -> new ArrayList<>(8)).addAll(bv);
						voucherIds.addAll(bv);
					}
				}
			}
		}
		this.taskResult.setSecondBillVoucherId(secondBillVoucherId);
		List<Object> billtypeCol = new ArrayList<>(multiRelationGroupMap.size());
		// Reads the onlygetdata flag of the DAP configuration for each related bill type in the
		// grouping.
		DataSet queryDataSet =QueryServiceHelper.queryDataSet(LoadBizVoucherByBillIdAction.class.getName(), "ai_dapconfig", "onlygetdata,"+"billentity,"+"billentity.id",new QFilter("billentity",QCP.in,multiRelationGroupMap.keySet()).toArray(), null);
		try {
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()){
				final Row row = iterator.next();
				Boolean isonlygetdata = false;
				try {
					Object ogd = row.get("onlygetdata");
					// A blank value, or one that cannot be read or cast, counts as false.
					isonlygetdata = StringUtils.isNotBlank(ogd)? (Boolean) ogd : false;
				}catch (Exception e){
					isonlygetdata = false;
				}
				if (isonlygetdata){
					Object object = row.get("billentity.id");
					// Related ids of onlygetdata types are recorded as data-only and removed from
					// the grouping below, so they are neither locked nor status-checked. They are
					// added back into the final map.
					onlyGetDataCol.put(object,new ArrayList<>(multiRelationGroupMap.get(object)));
					billtypeCol.add(object.toString());
				}
			}
		} finally {
			if (queryDataSet != null) {
				queryDataSet.close();
			}
		}
		if (this.taskContext.getShowInfo()){
			log.info("--DAP--onlyGetDataCol:"+onlyGetDataCol+";size:" + onlyGetDataCol.size());
		}
		this.taskResult.getOnlygetDataIds().putAll(onlyGetDataCol);
		for (Object bill : billtypeCol){
			multiRelationGroupMap.remove(bill);
		}
		// Locks the remaining related bills. The result maps each source id to the related ids
		// whose lock succeeded, and the difference from secondBillId is what
		// generateLockFailedReport reports.
		Map<Long, Set<Long>> batchTryLockData = BuildVoucherUtils.batchRequireLockData_mutext(taskContext, secondBillId, multiRelationGroupMap);
		Long bookTypeId = this.taskContext.getBookInfo().getBookTypeId();
		generateLockFailedReport(batchTryLockData, secondBillId, multiRelationGroupMap);
		if (this.taskContext.getShowInfo()){
			log.info("--DAP--batchTryLockData:"+batchTryLockData+";billtypes:"+relationshipSourcebillcol+";booktype:" + bookTypeId);
		}
		// Keeps, per source id, the locked related bills whose status allows building for this
		// book type. The last flag is the inverse of isBuildBizvoucherFromMidle.
		Map<Long,List<Long>> checkNeedBuildVoucherBillStatus = AiCommonFieldUtils.checkNeedBuildVoucherBillStatus(batchTryLockData,relationshipSourcebillcol,bookTypeId,!this.taskContext.isBuildBizvoucherFromMidle());
		// 源单id：过滤后的关联单
		Map<Object, List<Long>> rebillCol = new HashMap<>(secondBillId.size());
		Set<Long> allonlygetdatacol = new HashSet<>(8);
		for (List<Long> values : onlyGetDataCol.values()){
			allonlygetdatacol.addAll(values);
		}
		for (Map.Entry<Object, List<Long>> sbl : secondBillId.entrySet()){
			List<Long> reids = sbl.getValue();
			Object id = sbl.getKey();
			// The final list per source id is the status-checked ids, plus any related id that is
			// onlygetdata, plus the ids that the voucher lookup found for a related id. Source ids
			// whose list ends up empty are dropped.
			List<Long> checkSuccBill = checkNeedBuildVoucherBillStatus.get(id) != null? checkNeedBuildVoucherBillStatus.get(id) : new ArrayList<>(8);
			for (Long ri : reids){
				if (allonlygetdatacol.contains(ri)){
					checkSuccBill.add(ri);
				}
				if (buildVchIds.containsKey(ri)){
					checkSuccBill.addAll(buildVchIds.get(ri));
				}
			}
			if (!checkSuccBill.isEmpty()){
				rebillCol.put(id,checkSuccBill);
			}
		}
		// Clearing is safe only now, because secondBillId is this same map and every read from it
		// is finished.
		this.taskResult.getSecondBillId().clear();
		if (this.taskContext.getShowInfo()){
			log.info("--DAP--rebillCol.size:" + rebillCol.size()+";rebillCol:"+rebillCol);
		}
		this.taskResult.getSecondBillId().putAll(rebillCol);
	}

	/**
	 * 将加锁失败的关联单据信息写入凭证生成报告
	 *
	 * @param batchTryLockData 单据加锁结果
	 * @param secondBillId 所有需要加锁的关联单
	 * @param multiRelationGroupMap 关联单单据类型与关联单ID的对应关系
	 */
	private void generateLockFailedReport(Map<Long, Set<Long>> batchTryLockData, Map<Object, List<Long>> secondBillId, Map<String, Set<Long>> multiRelationGroupMap) {
		//Map<关联单单据类型，加锁失败的关联单ID>
		Map<String, List<Long>> failReBillTypeToReId = new HashMap<>();
		//Map<总单ID， 加锁失败的关联单>
		Map<Object, List<FailLockRelationBill>> failMainIdToReId = new HashMap<>();
		batchTryLockData.forEach((mainId, reIds) -> {
			// A source id present in the lock result is expected to have an entry in secondBillId.
			if (reIds.size() < secondBillId.get(mainId).size()) {
				HashSet<Long> failLockReIds = new HashSet<>(secondBillId.get(mainId));
				failLockReIds.removeAll(reIds);
				for (Long failLockReId : failLockReIds) {
					// A failed id is filed under every related bill type whose group contains it.
					List<String> reBillTypes = multiRelationGroupMap.entrySet().stream()
							.filter(c -> c.getValue().contains(failLockReId))
							.map(Map.Entry::getKey)
							.collect(Collectors.toList());
					for (String reBillType : reBillTypes) {
						failReBillTypeToReId.computeIfAbsent(reBillType, k -> new LinkedList<>()).add(failLockReId);
						failMainIdToReId.computeIfAbsent(mainId, k -> new LinkedList<>()).add(new FailLockRelationBill(failLockReId, reBillType));
					}
				}
			}
		});
		Map<FailLockRelationBill, String> failBillToBillNo = new HashMap<>();
		failReBillTypeToReId.forEach((reBillType, failLockReIds) -> {
			String pkKey = EntityMetadataCache.getDataEntityType(reBillType).getPrimaryKey().getName();
			String billNoKey = DapBuildVoucherCommonUtil.getBillNoFormBill(reBillType);
			// Looks up bill numbers by primary key, one query per related bill type, keyed by id
			// and type together so equal ids of different types stay apart.
			try (DataSet rows = QueryServiceHelper.queryDataSet("", reBillType, pkKey + "," + billNoKey,
					new QFilter[]{new QFilter(pkKey, QCP.in, failLockReIds)}, null)) {
				rows.forEach(row -> {
					failBillToBillNo.computeIfAbsent(new FailLockRelationBill(row.getLong(pkKey), reBillType), k -> row.getString(billNoKey));
				});
			}
		});
		// Writes one warning per source id and per related bill type, listing the failed bill
		// numbers joined by commas.
		failMainIdToReId.forEach((mainId, failReBills) -> {
			Map<String, List<String>> failBillToNum = new HashMap<>();
			failReBills.forEach(failReBill -> {
				failBillToNum.computeIfAbsent(failReBill.getBillType(), k -> new LinkedList<>())
						.add(failBillToBillNo.get(failReBill));
			});
			failBillToNum.forEach((reBillType, failBillNos) -> {
				String reBillName = EntityMetadataCache.getDataEntityType(reBillType).getDisplayName().toString();
				this.context.getReporter().AddErrorReport(this.taskContext.getBookInfo(), taskContext.getSourceBill(),
						mainId, null, this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(), VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
						String.format(ResManager.loadKDString("关联单%1$s“%2$s”加锁失败，详细信息请查看关联单凭证生成报告。", "LoadBizVoucherByBillIdAction_2", "fi-ai-mservice", new Object[0]), reBillName, StringUtils.join(failBillNos.toArray(), ',')),
						this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
			});
		});
	}


		/**
		 * Matches source bills to bills of the relationship type by equal field values. For
		 * example, if source bills 1 and 2 both have value A in the source field, and related
		 * bills 10 and 11 have A in the target field, both 1 and 2 map to the list [10, 11].
		 */
		private void getCommonField(HashSet < Object > billIds){
			String sourceF = taskContext.getTemplate().getSourceField();
			String targetF = taskContext.getTemplate().getTargetField();
			Map<Object, List<Long>> sourceFieldInfo = new HashMap<>();
			DynamicObjectCollection sourceField = QueryServiceHelper.query(taskContext.getTemplate().getSourceBill(), "id," + sourceF, new QFilter("id", QCP.in, billIds).toArray());
			for (DynamicObject field : sourceField) {
				List<Long> list = sourceFieldInfo.computeIfAbsent(field.get(sourceF), k -> new ArrayList<>());
				list.add(field.getLong("id"));
			}
			Map<Object, List<Long>> targetFieldInfo = new HashMap<>();
			// Only related bills whose target field holds a value seen among the source bills are
			// read.
			DynamicObjectCollection targetField = QueryServiceHelper.query(taskContext.getTemplate().getRelationshipSourcebill(), "id," + targetF, new QFilter(targetF, QCP.in, sourceFieldInfo.keySet()).toArray());
			for (DynamicObject field : targetField) {
				List<Long> list = targetFieldInfo.computeIfAbsent(field.get(targetF), k -> new ArrayList<>());
				list.add(field.getLong("id"));
			}
			for (Map.Entry<Object, List<Long>> entry : sourceFieldInfo.entrySet()) {
				// Source bills whose value matches no related bill get no entry.
				if (targetFieldInfo.get(entry.getKey()) != null) {
					for (Long id : entry.getValue()) {
						this.taskResult.getSecondBillId().put(id, targetFieldInfo.get(entry.getKey()));
					}
				}
			}
		}

		/**
		 * Matches source bills to related bills using configured pairs of a source field and a
		 * related bill field. It supports several related bill types and several fields, and caps
		 * the number of related ids kept per source bill.
		 */
		private void getReCommonField (HashSet < Object > billIds) {
			String sourceBill = this.taskContext.getTemplate().getSourceBill();

			// 源单字段 : 关联单据及其关联字段
			Map<String,List<Tuple<String,String>>> sourceAndTargetFieldMap = new HashMap<>(8);

			// Each configured value, except the one under key str, is JSON parsed into a map. The
			// entry whose key is contained in the source bill name gives the source field, and the
			// first other entry gives the related bill type and its field. In both values the
			// field is the part after the first hyphen, so a-b gives b.
			this.taskContext.getTemplate().getSourceAndTargetFieldcol().entrySet().stream()
					.filter(f -> !f.getKey().equalsIgnoreCase("str") && f.getValue() != null)
					.forEach(m -> {
						Map<Object , Object> fieldMap = SerializationUtils.fromJsonString(m.getValue() , Map.class);
						// 源单字段
						String key_str = fieldMap.entrySet().stream()
								.filter(f -> StringUtils.containsIgnoreCase(sourceBill , f.getKey().toString()))
								.findFirst().get().getValue().toString();
						// 关联单据及其字段
						Map.Entry<Object , Object > value = fieldMap.entrySet().stream()
								.filter(f -> !StringUtils.containsIgnoreCase(sourceBill , f.getKey().toString() ))
								.findFirst().get();
						Tuple<String,String> valueData = new Tuple<>(value.getKey().toString() , value.getValue().toString().split("-")[1]);
						String newKey = key_str.split("-")[1];
						sourceAndTargetFieldMap.computeIfAbsent(newKey , v -> new ArrayList<>()).add(valueData);
					});
			Set<String> sourceFieldSet = sourceAndTargetFieldMap.keySet().stream().collect(Collectors.toSet());
			// The id column is always read so each field value can be tied back to its source
			// bill.
			sourceFieldSet.add("id");
			//返回 table : id : val
			Map<Tuple<String, String>, Map<Long, Object>> targetFieldMap = new HashMap<>(billIds.size());
			try (final DataSet queryDataSet =QueryServiceHelper.queryDataSet(LoadBizVoucherByBillIdAction.class.getName(), sourceBill, StringUtils.join(sourceFieldSet.toArray(),","),new QFilter("id",QCP.in,billIds).toArray(), null)){
				while (queryDataSet.hasNext()){
					final Row row = queryDataSet.next();
					Long id = row.getLong("id");
					sourceAndTargetFieldMap.entrySet()
							.forEach(f -> {
								// 根据源单字段取值
								Object data = row.get(f.getKey());
								List<Tuple<String,String>> targets = f.getValue();
								// 一个源单字段对应多个关联单据字段
								for (Tuple<String,String> target : targets){
									// For each pair of related bill and field, records the source
									// bill id and the value to match. Several pairs can share one
									// source field.
									targetFieldMap.computeIfAbsent(target , v -> new HashMap()).put(id , data);
								}
							});
				}
			}
			// 每张源单关联单据数量上限
			int maxSize = Integer.parseInt(SysParamConfig.get(REBILL_MAXSIZE, "100000"));

			Map<Object, List<Long>> result = new HashMap<>();
			Iterator<Map.Entry<Tuple<String, String>, Map<Long, Object>>> iterator = targetFieldMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Tuple<String, String>, Map<Long, Object>> entry = iterator.next();
				String tarBillName = entry.getKey().item1;
				String tarField = entry.getKey().item2;
				Map<Long, Object> valueMap = entry.getValue();

				// Queries each related bill type once for all collected values, narrowed further
				// by the custom relation-bill filter for that type when one is returned.
				QFilter qFilter = new QFilter(tarField , QCP.in , valueMap.values());

				//获取过滤条件
				QFilter relationBillCustomFilter = new RelationBillCustomFilterImpl().getRelationBillCustomFilter(tarBillName);
				if (relationBillCustomFilter != null){
					qFilter.and(relationBillCustomFilter);
				}

				String queryField = "id," + tarField;
				// When the matched field is id itself, only id is selected.
				if (tarField.equals("id")) {
					queryField = tarField;
				}
				DynamicObjectCollection queryResult = queryData( tarBillName , queryField , qFilter);
				for (DynamicObject data : queryResult) {
					Long tId = data.getLong("id");
					Object tarFieldValue = data.get(tarField);
					// Every source bill whose value equals the related bill's field value gets
					// that related id, until its list reaches maxSize. Further ids are skipped
					// without notice.
					valueMap.entrySet().stream()
							.filter(f -> f.getValue().equals(tarFieldValue))
							.forEach( kdata -> {
								Long key = kdata.getKey();
								List<Long> valueList = result.computeIfAbsent(key , v-> new ArrayList<>());
								if (valueList.size() < maxSize){
									valueList.add(tId);
								}
							});
				}
			}
			// Entries merge into the result's second bill map and replace any earlier list for the
			// same source id.
			this.taskResult.getSecondBillId().putAll(result);
		}

		private DynamicObjectCollection queryData (String billName, String selector, QFilter qfilter){
			return QueryServiceHelper.query(billName, selector, qfilter.toArray());
		}
	}
