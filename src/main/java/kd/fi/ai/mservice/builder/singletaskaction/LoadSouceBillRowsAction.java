/*
 * Loads the source bill rows for each entity selected in the task result, choosing among four
 * query paths: summed entries, a named group entry, event-driven fetch, or a plain query on the
 * root entity. It then groups the rows by bill primary key into the entity's source-row map and
 * merges attachment counts into the task context. Each query reads at most the parallel-entry
 * limit plus one row. A larger result files an error report, sets the skip flag and makes DoAction
 * stop. Field-to-property lookups are filled per entity by BuildSourceRowPropsDictionary before
 * rows are keyed by bill.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.event.PkEntryPkPair;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.v2.fah.utils.StringUtils;

/**加载源单数据
 */
public class LoadSouceBillRowsAction extends AbstractSingleTaskAction {

	/**
	 * Shared logger; most detailed output below is written only when the task context asks for
	 * info display.
	 */
	private static final Log log = LogFactory.getLog(LoadSouceBillRowsAction.class);
	
	public LoadSouceBillRowsAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	@SuppressWarnings("unchecked") 
    @Override
	protected void DoAction() {
		super.DoAction();
		WriteInfoLog(ResManager.loadKDString("按所选主分录，加载本批次需要处理的源单数据行", "LoadSouceBillRowsAction_0", "fi-ai-mservice", new Object[0]));
		
		if (taskContext.getShowInfo()) {
			log.info("按所选主分录，加载本批次需要处理的源单数据行{}", taskResult.getSelectedEntities().size()); 
		}
		
        // 为所有选中的单据关联条目加载源单数据
		for (Map.Entry<String,SelectedSourceEntity> srcEntityItem : taskResult.getSelectedEntities().entrySet()) {
        	SelectedSourceEntity sourceEntity = srcEntityItem.getValue();

            HashSet<Object> entryIds = new HashSet<Object>();
            // 加载行数据
        	Map<Object, List<DynamicObject>> sourceRows = LoadSourceRows(sourceEntity, entryIds);
        	// When the row limit was exceeded, LoadSourceRows has already set the skip flag and
        	// returned an empty map, so processing ends here without merging anything for this or
        	// any later entity.
        	if (taskResult.isSkipNextAction()) return;
        	
        	if (taskContext.getShowInfo()) {
        		log.info("--DAP--sourceRows的行数：{}", sourceRows.size());
        	}

            // Merges by bill id, so an id already present in the entity's map has its row list
            // replaced, not appended to.
            sourceEntity.getSourceRows().putAll(sourceRows);

        	Map<Object, Integer> attachmentCounts;
        	
            // 合并分录的，直接返回附件数量，不用再查了。
        	if (taskContext.getGroupEntryName() != null) {
        		// With a group entry name set, the counts are taken from the context as prepared
        		// elsewhere instead of being queried again.
        		attachmentCounts = taskContext.getAttachs();
        	} else {
        		attachmentCounts = queryAttachmentCounts(sourceEntity);
            }
        	
        	// Counts from all entities go into one shared map; keys already present are
        	// overwritten by the latest value.
        	taskContext.getAttachmentCount().putAll(attachmentCounts);

        	String entityMessage = ResManager.loadKDString("加载主分录 - {0}，成功读取{1}行", "LoadSouceBillRowsAction_1", "fi-ai-mservice", new Object[0]);
        	// {0} receives the entity display name and {1} the number of distinct bills in
        	// sourceRows, not the raw row count.
        	entityMessage = MessageFormat.format(entityMessage, sourceEntity.getEntityType().getDisplayName().toString(), sourceRows.size());
        	WriteInfoLog(entityMessage);
        	if (taskContext.getShowInfo()) {
        		log.info("--DAP--" + entityMessage); 
        	}
        }
	}

	// 按源单统计附件数量
	private Map<Object, Integer> queryAttachmentCounts(SelectedSourceEntity sourceEntity) {
		Map<Object, Integer> counts = new HashMap<>();

		// Ids are turned into strings and collected into a set, so duplicate ids produce a single
		// filter value.
		Set<String> billIds = sourceEntity.getSrcBillIds().stream().map(id-> id.toString()).collect(Collectors.toSet());
		QFilter billIdsFilter = new QFilter("finterid", "in", billIds);

		// Grouping attachment rows by finterid yields one row per bill that has attachments; bills
		// with none get no entry at all. Two attachments on bill 100 give "100" -> 2.
		try (DataSet ds = QueryServiceHelper.queryDataSet("ai-attachmentcount",
				"bos_attachment", "id,finterid", new QFilter[] {billIdsFilter}, null)
				.groupBy(new String[] {"finterid"}).count("ct").finish()) {

			for (Row row : ds) {
				// Keys are the string form of finterid, whatever type the original bill ids had.
				counts.put(row.getString("finterid"), row.getInteger("ct"));
			}
		}

		return counts;
	}
	
	private Map<Object, List<DynamicObject>> LoadSourceRows(SelectedSourceEntity sourceEntity, HashSet<Object> entryIds) {

		MainEntityType mainEntityType = taskContext.getSrcEntityType();		
		// 按源单主键组织过滤条件
		IDataEntityProperty pkProperty = mainEntityType.getPrimaryKey();
		String pkPropName = pkProperty.getName();
		// Matches every selected bill by the main entity's primary key; this filter is shared by
		// all non-event query paths below.
		QFilter billIdsFilter = new QFilter(pkPropName, "in", sourceEntity.getSrcBillIds().toArray());

		DynamicObjectCollection rows = null;
		
		// topSize reads one row past the limit. With a limit of 500, up to 501 rows come back, and
		// 501 rows is more than 500, which leads to saveErrorReport.
		DapConfig cfg = taskContext.getSourceBill().getConfig();

		// 多取一行，用于判断是否超出平行分录关联结果的行数上限
		int topSize = taskContext.getParallelEntryJoinResultMaxSize() + 1;
		// 按分录方式提取数据
		// 如果合并分录一起处理，则按源单分录合并处理。
		if (  (sourceEntity.getEntityType() instanceof EntryType) && cfg.isEntrysum() ) { //是分录，也要配置参数按源单分录合并处理
			// Summed-entry loading runs only for non-event templates; for an event template rows
			// stays null and an empty map is returned.
			if(taskContext.getTemplate().getEventClassId() == 0){ //不是事件小助手模板
				try (DataSet dsn = QueryServiceHelper.queryDataSet(this.getClass().getName(), taskContext.getSourceBill().getEntityNumber(),
						sourceEntity.getSelectString(), new QFilter[] { billIdsFilter }, null,topSize)) {
					rows = getEntryRow(sourceEntity, dsn);
				}
			}
				
		} else if ((sourceEntity.getEntityType() instanceof EntryType) && 
					taskContext.getGroupEntryName() != null && 
					sourceEntity.getEntityType().getName().equalsIgnoreCase(taskContext.getGroupEntryName())) {
			
			if (taskContext.getTemplate().getEventClassId() != 0) { // 事件小助手模板
				// 根据事件处理器返回的pk，取数
				rows = getEventSource(sourceEntity);
			} else { // 普通模板
				// 只处理指定的分录
				if (taskContext.getSrcBillIds().size() == 1) {// 只有一个源单
					// The entry filter path is the entry name, a dot, then the entry's primary key
					// name, restricted to the context's entry ids.
					QFilter entryIdFilter = new QFilter(sourceEntity.getEntityType().getName() + "." 
							+ sourceEntity.getEntityType().getPrimaryKey().getName() , "in", taskContext.getEntryIds());
					
					// With exactly one bill, an equality filter on that bill is combined with the
					// entry filter so only the listed entries load; with several bills every entry
					// row of those bills is read.
					QFilter billIdFilter = new QFilter(pkPropName, "=", taskContext.getSrcBillIds().get(0));
					
					try (DataSet dsn = QueryServiceHelper.queryDataSet(this.getClass().getName(), taskContext.getSourceBill().getEntityNumber(),
							sourceEntity.getSelectString(), new QFilter[] { billIdFilter,entryIdFilter }, null,topSize)) {
						rows = ORM.create().toPlainDynamicObjectCollection(dsn);
					}
				} else {// 多个源单
					try (DataSet dsn = QueryServiceHelper.queryDataSet(this.getClass().getName(), taskContext.getSourceBill().getEntityNumber(),
							sourceEntity.getSelectString(), new QFilter[] { billIdsFilter }, null,topSize)) {
						rows = ORM.create().toPlainDynamicObjectCollection(dsn);
					}
				}
			}

		} else {
			// 界面选取的分录通常是主分录和明细分录，都按定义的选择字段加载
			if (taskContext.getTemplate().getEventClassId() != 0) { // 事件小助手模板
				// 根据事件处理器返回的pk，取数
				rows = getEventSource(sourceEntity);
			} else {
				// Queries run against the root entity found by walking parents, because an entry
				// type cannot be queried by its own name.
				IDataEntityType type = getSourceEntityType(sourceEntity.getEntityType());
				
				try (DataSet dsn = QueryServiceHelper.queryDataSet(this.getClass().getName(), type.getName(), sourceEntity.getSelectString(), new QFilter[] { billIdsFilter }, null,topSize)) {
					rows = ORM.create().toPlainDynamicObjectCollection(dsn);
					if(taskContext.getShowInfo()){
						log.info("-----取数-----{}-----SELECTOR----{}",rows,sourceEntity.getSelectString());
					}
				}
			}
		}
		
		// 数据行数超过上限时报错
		if (rows != null && rows.size() > taskContext.getParallelEntryJoinResultMaxSize()) {
			// 1. 保存错误报告
			saveErrorReport(mainEntityType, sourceEntity.getEntityType(), sourceEntity.getFldAlias().keySet());
			// 2. 返回空的行，让前面的代码不执行
			return new HashMap<>(2);
		}

		//将取到的数据集合分析为一个字典        
		Map<Object, List<DynamicObject>> sourceRows = new HashMap<>(); // 源单据数据行列表
		
		// A null result from the skipped event path and an empty result both end up as an empty
		// map.
		if (rows != null && rows.size() > 0) { // 存在源单据数据行
			
			DynamicObjectType dType = rows.getDynamicObjectType();
			// Must run before the pkProp lookup below, since it fills getFldProperties from this
			// DataSet's type.
			BuildSourceRowPropsDictionary(sourceEntity, dType);
			
			// This lookup relies on BuildSourceRowPropsDictionary having just filled getFldProperties
			// from the current DataSet type, so the two calls must stay in this order.
			DynamicProperty pkProp = sourceEntity.getFldProperties().get(pkPropName);
			for (DynamicObject row : rows) {
				// Rows are bucketed per bill in query order. For example, rows for bills 1, 1 and
				// 2 become 1 -> [r1, r2] and 2 -> [r3].
				Object billId = pkProp.getValueFast(row);
				if(!sourceRows.containsKey(billId))
					sourceRows.put(billId, new ArrayList<>());
				
				List<DynamicObject> billRows = sourceRows.get(billId);
				billRows.add(row);
			
			}
			
		}
		
		return sourceRows; 
	}

	/**
	 * Maps each field variable to the DataSet property found under its alias, then resolves the
	 * entry key property through the alias of the entry key name. Both the map and the entry key
	 * property are stored on the source entity for later per-row reads.
	 */
	private void BuildSourceRowPropsDictionary(SelectedSourceEntity sourceEntity, DynamicObjectType dType) {
		// 建立字段字典
		for (Map.Entry<String,String> fldAliasItem : sourceEntity.getFldAlias().entrySet()) {
			
			String fieldVar = fldAliasItem.getKey();
			String alias = fldAliasItem.getValue();
			
			DynamicProperty property = dType.getProperty(alias);
			sourceEntity.getFldProperties().put(fieldVar, property);
		}
		
		// 建立条目主键属性
		String entryPKPropName = sourceEntity.getEntryPKPropName();
		String entryPKPropAlias = sourceEntity.getFldAlias().get(entryPKPropName);
		DynamicProperty entryPKProp = dType.getProperty(entryPKPropAlias);
		sourceEntity.setEntryPKProperty(entryPKProp);
	}

	/**
	 * Normalizes the event payload before the event data source is asked for rows. A Map becomes a
	 * PkEntryPkPair, with pk defaulting to an empty string and entryPk to null; a Collection is
	 * treated as a List and copied into a HashSet, dropping duplicates; any other value is passed
	 * through as it is.
	 */
	private DynamicObjectCollection getEventSource(SelectedSourceEntity sourceEntity) {
		Object eventInfo = context.getProgresser().getCurrTaskInfo().getEventInfo();
		if(eventInfo instanceof Map) {
			// 事件信息为键值对时，取出单据主键与分录主键
			Map<Object,Object> event = (Map)eventInfo;
			Object pk = "", entryPk = null;
			if(event.containsKey("pk")) {
				pk = event.get("pk");
			}
			if(event.containsKey("entryPk")) {
				entryPk = event.get("entryPk");
			}
			eventInfo = new PkEntryPkPair(pk, entryPk);
		}else if(eventInfo instanceof Collection){
			List<Object> eventList = (List<Object>)eventInfo;
			eventInfo =new HashSet(eventList);
		}

		// The template's event class id selects which event handler supplies the rows for the
		// given select string.
		DynamicObjectCollection rows = DataSourceFactory.getDataSource().getEventObjectCollection(taskContext.getTemplate()
				.getEventClassId(), eventInfo ,sourceEntity.getSelectString());
		log.info("-----取数EVENT-----{}-----SELECTOR----{}",rows,sourceEntity.getSelectString());
		return rows;
	}

	/**
	 * Builds one summed row per distinct key. The key is the bill key plus the group fields; each
	 * sum field is totalled, and a constant 0 stands in for the entry key. With bill key id, group
	 * alias a, sum alias b and entry alias e, this gives groupBy(id, a), sum(b) and select(id, a,
	 * b, "0l e").
	 */
	private DynamicObjectCollection getEntryRow(SelectedSourceEntity sourceEntity, DataSet dsn) {
		// Capacity only sizes the list; it grows further as the key, group and constant columns
		// are added.
		List<String> groupFieldVarAlias = new ArrayList<>(sourceEntity.getSumFields().size()+sourceEntity.getGroupFields().size());
		// 按源单主键分组
		groupFieldVarAlias.add(taskContext.getSrcEntityType().getPrimaryKey().getName());

		// 分组字段
		for (SourceBillFieldMode mode : sourceEntity.getGroupFields().values()) {
			groupFieldVarAlias.add(sourceEntity.getFldAlias().get(mode.getVar()));
		}
		// The group columns are fixed at this point; sum aliases appended later go only into the
		// select list.
		GroupbyDataSet g = dsn.groupBy(groupFieldVarAlias.toArray(new String[groupFieldVarAlias.size()]));
		for (SourceBillFieldMode mode : sourceEntity.getSumFields().values()) {
			g = g.sum(sourceEntity.getFldAlias().get(mode.getVar()));
			groupFieldVarAlias.add(sourceEntity.getFldAlias().get(mode.getVar()));
		}
		// 以常量0作为分录主键列，以兼容按分录处理
		if (taskContext.getTemplate().getEventClassId() == 0) {
			// Added only for non-event templates, so the summed rows still carry an entry key
			// column under the expected alias.
			groupFieldVarAlias.add("0l " + sourceEntity.getFldAlias().get(sourceEntity.getEntryPKPropName()));
		}
		
		DynamicObjectCollection rows = ORM.create()
				.toPlainDynamicObjectCollection(
				g.finish()
				.select(groupFieldVarAlias.toArray(new String[groupFieldVarAlias.size()])));
		return rows;
	}

	/**
	 * Returns the var of every field mode in the map's iteration order.
	 */
	private String[] getFieldNameList(Map<String, SourceBillFieldMode> fields) {
		List<String> fieldNames = new ArrayList<>(fields.size());
		for (Map.Entry<String, SourceBillFieldMode> fen: fields.entrySet())
			fieldNames.add(fen.getValue().getVar());
		return fieldNames.toArray(new String[] {});
	}

	/**
	 * 获取源单实体类型
	 * @param sourceEntity
	 * @return
	 */
	private IDataEntityType getSourceEntityType(IDataEntityType sourceEntity) {
		// Recurses up the parent chain and returns the first type with no parent, such as the bill
		// that owns an entry.
		return (sourceEntity.getParent() == null) ? sourceEntity : getSourceEntityType(sourceEntity.getParent());
	}
	

	// 保存错误报告，并设置跳过后续步骤
    private void saveErrorReport(EntityType entityType, EntityType entryType, Collection<String> entryField) {
    	// The bill display name fills the first placeholder of the message.
    	String billName = entityType.getDisplayName().toString();

    	// 组织报错信息
    	// 通过字段找到分录实体名
    	Set<String> entryNames = new HashSet<>(8);
    	// Treats the entity type as a BillEntityType to get a name-to-property map of all its
    	// fields.
    	Map<String, IDataEntityProperty> allFields = ((BillEntityType)entityType).getAllFields();
    	// Only fields found on the bill whose parent is an entry type contribute; the set keeps
    	// each entry display name once.
    	for(String f: entryField) {
    		IDataEntityProperty property = allFields.get(f);
    		if(property != null) {
    			IDataEntityType parent = property.getParent();
    			if(parent instanceof EntryType) {
    				entryNames.add(parent.getDisplayName().toString());
    			}
    		}
    	}

		// %1$s is the bill name, %2$s the entry names joined with a full-width comma, and %3$s the
		// selected entity's display name.
		String errMsg = String.format(
				ResManager.loadKDString("同一行规则涉及“%1$s”多个分录对象“%2$s”（主分录：%3$s），请调整规则，减少或避免多个平行分录出现在一行凭证规则中。", "LoadSouceBillRowsAction_2", "fi-ai-mservice", new Object[0]),
				billName,
				StringUtils.join(entryNames.toArray(), "，"),
				entryType.getDisplayName());

        // 设置控制变量
        taskResult.setSkipNextAction(true);
        
        // 保存错误报告
        context.getReporter().AddErrorReport(
			            taskContext.getBookInfo(),
			            taskContext.getSourceBill(),
			            0l,
			            null,
			            taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
                        VoucherCheckItem.Bill,
                        VoucherErrLevel.Error,
			            errMsg,
			            taskContext.getBuildType(),
				        taskContext.getBookInfo().getBuildVoucherType().getValue()+"");
        // The report is saved right after the error is added, under the "gl" key.
        context.getReporter().SaveReoprt("gl");
    }

}
