/*
 * Releases the accounting events that block voucher generation for this bill, then triggers
 * voucher generation for them. It sorts the GL vouchers by source entity. Ids from the ai_event
 * entity go into one list, and ids from entities prefixed "fah_e_" are grouped by entity name.
 * Other entity names are only gathered for a log line. Blocking events are looked up from both
 * groups. Their keys are deleted as block records, and their values are the event ids passed to
 * the generatevoucher operation.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 处理下游生成凭证的会计事件，以满足凭证生成依赖的顺序
 *
 */
public class HandleEventBlockAction extends AbstractSingleTaskAction{
	/**
	 * This is the entity name of accounting events, used both to recognise voucher sources and as
	 * the target of the operation.
	 */
	private static final String ENTITY_AI_EVENT = "ai_event";
	private static final String KEY_GENERATEVOUCHER = "generatevoucher";
	/**
	 * 构造器
	 * @param taskContext 任务处理上下文
	 * @param taskResult 任务结果集
	 */
	public HandleEventBlockAction(ISingleTaskContext taskContext,SingleTaskResult taskResult) {
		super(taskContext,taskResult);
	}

	@Override
	protected void DoAction() {
		super.DoAction();

		WriteInfoLog(ResManager.loadKDString("开始：处理会计事件依赖", "HandleEventBlockAction_0", "fi-ai-mservice", new Object[0]));
		// 单据生成的所有凭证集合
		List<IVoucher<?>> glVouchers = new ArrayList<IVoucher<?>>();
		// 添加总账凭证
		glVouchers.addAll(taskResult.getBookResult().getGlVouchers().values());

		// This is used only to build the log message when no voucher comes from an accounting
		// event.
		StringBuilder sbEntityName = new StringBuilder();
		// 来源为会计事件的凭证源单ID
		List<Object> srcBillIds = new ArrayList<>();
		//单据来源的会计事件
		Map<String,List<Long>> srcBillMap = new HashMap<String,List<Long>>(8);
		String entityName;
		for (IVoucher glVoucher : glVouchers) {
			entityName = glVoucher.getSourceBill();
			if (ENTITY_AI_EVENT.equals(entityName)) {
				srcBillIds.add(glVoucher.getSourceBillId());
			} else {
				if(entityName.startsWith("fah_e_")){
					// Ids are grouped per entity. For example, two vouchers from fah_e_x with ids
					// 1 and 2 give {"fah_e_x": [1, 2]}.
					List<Long> list = srcBillMap.computeIfAbsent(entityName, k -> new LinkedList<>());
					list.add(glVoucher.getSourceBillId());
				}else {
					sbEntityName.append(entityName).append(',');
				}
			}
		}
		if (srcBillIds.isEmpty() && srcBillMap.isEmpty()) {
			if (sbEntityName.length() > 0) {
				// This removes the trailing comma, so "a,b," becomes "a,b".
				sbEntityName.deleteCharAt(sbEntityName.length() - 1);
			}
			WriteInfoLog(String.format(ResManager.loadKDString("源单类型：%s为非会计事件，结束处理会计事件依赖。", "HandleEventBlockAction_1", "fi-ai-mservice", new Object[0]), sbEntityName.toString()));
			return;
		}

		Map<Long, Long> blockEventMap = getEventBlockEventInfoV2(srcBillIds,srcBillMap);
		if (blockEventMap == null || blockEventMap.isEmpty()) {
			// The message lists only the ai_event source ids, not the fah_e_ ids.
			WriteInfoLog(String.format(ResManager.loadKDString("未查询到源单ID：%s的阻塞事件，结束处理会计事件依赖。", "HandleEventBlockAction_2", "fi-ai-mservice", new Object[0]), StringUtils.join(srcBillIds.toArray(), ",")));
			return;
		}

		// Generation below proceeds even when deletion reports false; only the log line depends on
		// the result.
		if (AiEventUtil.deleteEventBlock(blockEventMap.keySet())){
			WriteInfoLog(String.format(ResManager.loadKDString("阻塞会计事件ID“%s”已删除。", "HandleEventBlockAction_3", "fi-ai-mservice", new Object[0]), StringUtils.join(blockEventMap.keySet().toArray(), ",")));
		}
		// 执行事件凭证生产的操作
		try {
			// A HashSet removes duplicate event ids when several block records point to the same
			// event.
			Collection<Long> eventIds = new HashSet<>(blockEventMap.values());
			OperateOption op = OperateOption.create();
			op.setVariableValue("onTime", "true");
			OperationResult opeRet = OperationServiceHelper.executeOperate(KEY_GENERATEVOUCHER, ENTITY_AI_EVENT,eventIds.toArray(),op);
			// A failed operation result is only logged and does not stop the task.
			if (!opeRet.isSuccess()) {
				WriteInfoLog(String.format(ResManager.loadKDString("调用会计事件ID“%1$s”生成凭证失败，原因：“%2$s”。", "HandleEventBlockAction_4", "fi-ai-mservice", new Object[0]), StringUtils.join(eventIds.toArray(), ","), opeRet.getMessage()));
			}
		} catch (Exception e) {
			WriteErrorLog(String.format(ResManager.loadKDString("执行会计事件ID“%1$s”生产凭证失败，原因：“%2$s”。", "HandleEventBlockAction_5", "fi-ai-mservice", new Object[0]), StringUtils.join(blockEventMap.values().toArray(), ","), e.getMessage()));
			// The exception is logged and then rethrown, and the finally block still writes the
			// end log.
			throw e;
		} finally {
			WriteInfoLog(ResManager.loadKDString("结束：处理会计事件依赖", "HandleEventBlockAction_6", "fi-ai-mservice", new Object[0]));
		}
		
	}
	
	/**
	 * This merges the two lookups. Entries from the ai_event lookup are applied last, so they
	 * overwrite equal keys from the fah_e_ lookup. A null or empty ai_event result is ignored.
	 */
	private Map<Long, Long> getEventBlockEventInfoV2(List<Object> srcBillIds,Map<String,List<Long>> srcBillMap) {
		// 以源单查询阻塞的会计事件
		Map<Long, Long> blockEventMapNew = AiEventUtil.getEventBlockEventInfoV2(srcBillMap);
		Map<Long, Long> blockEventMap = AiEventUtil.getEventBlockEventInfo(srcBillIds);
		if(null!= blockEventMap && blockEventMap.size()>0){
			blockEventMapNew.putAll(blockEventMap);
		}
		return blockEventMapNew;
	}


}
