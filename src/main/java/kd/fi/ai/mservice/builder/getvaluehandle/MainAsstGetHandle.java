/*
 * Builds the main-table accounting dimension values (flex data) for one voucher row. The
 * constructor compiles one CashFlowItemCompiler per item-class mapping of the template settings
 * and collects the variables those compilers select into vars. For each row, GetVchFldValue either
 * copies the values already prepared in the task context for a manual tally bill entry, or asks
 * each compiler's item handle for a value, turns base data into its master id, checks the
 * organization function type and packs the results into a FlexEntireData. Flex properties and
 * entity types are cached in maps held by the task context, and setBookDate must be called before
 * GetVchFldValue for the date to reach flex-mapping handles.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.CashFlowItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.mservice.dao.OrgBizTypeDao;

public class MainAsstGetHandle extends AbstractGetValueHandle<FlexEntireData>{
	/**
	 * Variables from every compiler, appended on each Compile run; a second Compile call would add
	 * the same variables again.
	 */
	private List<IVariableMode> vars = new ArrayList<IVariableMode>();
	/**
	 * Compilers keyed by item class; a later mapping with the same item class replaces the earlier
	 * compiler, but the earlier compiler's variables stay in vars.
	 */
	private Map<String, CashFlowItemCompiler> acctItemCompilers = new HashMap<String, CashFlowItemCompiler>();
	private VchTplMainAsst vchTplMainAsst ;
	private Date bookDate;
	/**
	 * Compiles at once, so getVars and getAcctItemCompilers are filled before the handle is used.
	 */
	public MainAsstGetHandle(ISingleTaskContext taskContext,VchTplMainAsst vchTplMainAsst) {
		super(taskContext);
		this.vchTplMainAsst = vchTplMainAsst;
		preCompile();
	}
	
	@Override
	public void Compile(){
		List<AbstractVchTplItemMap> itemList = vchTplMainAsst.getItemClassMaps();
		for(AbstractVchTplItemMap itemMap : itemList) {
			// A map id of 0 means no dimension map, and the compiler gets an empty factor list.
			long assDimMapID = itemMap.getAsstDimMapID();
			List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<VchTplAsstDimFactorSource>();
			if(0L != assDimMapID) {
				// Resolves the map by master id under the book's accounting organization, then
				// loads it.
				Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_asstdimmaptype", assDimMapID, taskContext.getBookInfo().getAcctOrgId());
				AsstDimMapType asstDimMap = BaseDataLoader.loadAsstdimmaptype(taskContext.getBuildVchContext(), qFilterId);
				List<AccountMapTypeFieldMapEntry> mapentry = asstDimMap.fieldMapEntrys;
				Set<String> asstKeySet = new HashSet<String>(mapentry.size());
				for(AccountMapTypeFieldMapEntry assMap : mapentry) {
					asstKeySet.add(assMap.getEntityid());
				}
				// Keeps only template factors whose key matches an entity id in the map's entries;
				// with entries {a, b} and factors keyed a and c, only a is passed on.
				for(VchTplAsstDimFactorSource source : vchTplMainAsst.getAsstFactors()) {
					if(asstKeySet.contains(source.getFactorKey())) {
						assSourceList.add(source);
					}
				}
			}
			CashFlowItemCompiler itemComplier = new CashFlowItemCompiler(taskContext, itemMap, assSourceList, vchTplMainAsst.getFlexMappingItem());
			acctItemCompilers.put(itemMap.getItemClass(), itemComplier);
			itemComplier.Compolier();
			vars.addAll(itemComplier.getSelectedFields().values());
		}
	}
	public Map<String, CashFlowItemCompiler> getAcctItemCompilers() {
		return acctItemCompilers;
	}
	
	@Override
	public List<IVariableMode> getVars() {
		return vars;
	}
	@Override
	public FlexEntireData GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {
		List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
		FlexEntireData flexEntireData=new FlexEntireData();
		// Set once the row is a manual tally entry with a non-zero id; the compiler path below is
		// then skipped even if no prepared values exist for that entry, which leaves the result
		// empty.
		boolean fr_manualtallybillEntry = false;
		long billId = sourceRow.getLong("id");
		// 当前处理单据为手工记账，并且还是父单据，设置了核算项目，那么子分录则不再需要转换核算项目楷析了，直接取配好的。
		if("fr_manualtallybill".equalsIgnoreCase(taskContext.getSrcEntityType().getName()) && taskContext.getCfMainAssMap()!= null && taskContext.getCfMainAssMap().size() > 0) {
			Map<Long, Map<String, Object>> accAssMap = taskContext.getCfMainAssMap();
			DynamicProperty entryPkProp = fldProperties.get("tallyentryentity.id");
			if(entryPkProp != null) {
				// The entry id property is read as a Long, so it must hold that type.
				Long entryPK = (Long) entryPkProp.getValueFast(sourceRow);//tallyentryentity.id
				if(entryPK != null && entryPK != 0) {
					fr_manualtallybillEntry = true;
					Map<String, Object> fdata = accAssMap.get(entryPK);
					if(fdata != null) {
						FlexProperty fp; Object acctItem;
						for(Map.Entry<String, Object> me : fdata.entrySet()) {
							String flexField = me.getKey();
							if(StringUtils.isEmpty(flexField)) {
								continue;
							}
							acctItem = me.getValue();
							// Reuses the flex property cached in the task context and caches it on
							// a miss.
							if(taskContext.getFlexProps().containsKey(flexField)){
								fp = taskContext.getFlexProps().get(flexField);
							}
							else {
								fp = FlexEntityMetaUtils.getFlexProperty(flexField);
								taskContext.getFlexProps().put(flexField, fp);
							}
							// A value whose organization lacks the required function type is
							// reported as a warning and left out.
							boolean checkResult = OrgBizTypeDao.checkOrgType(taskContext.getOrgTypeCache(), acctItem, fp.getOrgFuncNumber(), fp.getValueSource());
							if(!checkResult) {
								writeOrgTypeErrorReport(billId,(Long)acctItem,fp.getOrgFunc(),fp.getValueSource());
								continue;
							}
							FlexEntireData.FlexData flexData = flexEntireData.new FlexData(fp, acctItem);
							// The stored data type follows the value's runtime class; a null value
							// is never added.
							if(acctItem instanceof Long){
								flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
							}
							else if(acctItem instanceof String){
								flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
							}
							if(acctItem!=null) {
								flexDatas.add(flexData);
							}
						}
					}
				}
			}
		}
		if(!fr_manualtallybillEntry) {
			for(Map.Entry<String, CashFlowItemCompiler> itemEntrySet :acctItemCompilers.entrySet()) {
				String itemKey = itemEntrySet.getKey();
				CashFlowItemCompiler itemComp = itemEntrySet.getValue();
				//判断核算维度存不存在
				
				AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey, ()->String.format(ResManager.loadKDString("ID为“%1$s”的主表核算维度不存在，请检查现金流量或主表核算维度是否存在修改。", "MainAsstGetHandle_2", "fi-ai-mservice", new Object[0]), itemKey));
				String baseEntityKey = asstacttype.getValuesourceID();
				//判断核算维度下存不存在核算项目
				DynamicProperty masteridProp = null;
				// Only a value source whose entity type has a masterid property goes through the
				// master id lookup below; the entity type is cached per key.
				if(baseEntityKey != null) {
					MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().get(baseEntityKey);
					if(entityType == null) {
						entityType = EntityMetadataCache.getDataEntityType(baseEntityKey);
						taskContext.getBaseDateEntityTypeCache().put(baseEntityKey, entityType);
					}
					masteridProp = entityType.getProperty("masterid");
				}
				Object acctItem = null;
				
				// Flex-mapping handles also get the book date, which stays null until setBookDate
				// is called.
				if(itemComp.getGetItemHandle() instanceof VchFlexMappingGetHandle) {
					VchFlexMappingGetHandle handle = (VchFlexMappingGetHandle) itemComp.getGetItemHandle();
					acctItem = handle.GetVchFldValue(fldProperties, sourceRow, extRow,bookDate);
				}else {
					acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
				}

                String valueType = itemComp.getValueType();
                if("1".equals(valueType)){
                }
                // 现金流量核算项默认都是基础资料
				if(masteridProp != null) {
					// A non-zero Long or non-empty String master id replaces the value; anything
					// else, or any exception, writes a warning and clears the value, so the field
					// is dropped at the null check below.
					try {
						Object masterid = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), acctItem, baseEntityKey, taskContext.getBookInfo().getAcctOrgId(), asstacttype.getAssistanttypeID());
						if((masterid instanceof Long && (Long) masterid != 0L) || (masterid instanceof String && StringUtils.isNotEmpty((String) masterid))){
							// 取基础资料的核算项目，通过主档ID获取存储ID
							acctItem = masterid;
						}
						// 基础资料不存在主档
						else {
							writeReport(sourceRow, itemKey, acctItem);
							acctItem = null;
						}
					}
					catch(Exception e) {//没查询到核算项目数据，写错误报告
						writeReport(sourceRow, itemKey, acctItem);
						acctItem = null;
					}
				}
				String flexField = itemComp.getFlexName();
				FlexProperty fp;
				if(taskContext.getFlexProps().containsKey(flexField)){
					fp = taskContext.getFlexProps().get(flexField);
				}
				else {
					fp = FlexEntityMetaUtils.getFlexProperty(flexField);
					taskContext.getFlexProps().put(flexField, fp);
				}
				// Same organization function check as the prepared-value path; a failure skips
				// this dimension.
				boolean checkResult = OrgBizTypeDao.checkOrgType(taskContext.getOrgTypeCache(), acctItem, fp.getOrgFuncNumber(), fp.getValueSource());
				if(!checkResult) {
					writeOrgTypeErrorReport(billId,(Long)acctItem,fp.getOrgFunc(),fp.getValueSource());
					continue;
				}
				FlexEntireData.FlexData flexData = flexEntireData.new FlexData(fp, acctItem);

				if(acctItem instanceof Long){
					flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
				}
				else if(acctItem instanceof String){
					flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
				}

				if(acctItem!=null) {
					flexDatas.add(flexData);
				}
			}
		}
		// The list may be empty when every dimension was skipped or null.
		flexEntireData.setFlexDatas(flexDatas);
		return flexEntireData;
	}
	
	/**
	 * Looks up the dimension name by parsing itemKey as a Long, so the key must be numeric, and
	 * files a warning against the row's id.
	 */
	private void writeReport(DynamicObject sourceRow, String itemKey, Object acctItem) {
		DynamicObject asstactType = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(itemKey), "bd_asstacttype",
				"id,name");
		taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
				taskContext.getSourceBill(), sourceRow.getLong("id"), "",
				taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
				VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
				String.format(ResManager.loadKDString("获取核算维度“%1$s”，ID“%2$s”出错，请检查凭证模板配置。", "MainAsstGetHandle_0",
						"fi-ai-mservice", new Object[0]), asstactType.getString("name"), acctItem),
				taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
	}
	
	/**
	 * The message is built lazily in a supplier; a missing organization gives an empty name.
	 */
	private void writeOrgTypeErrorReport(long billId,Long orgId,Long orgTypeId,String billType) {
		taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
				taskContext.getSourceBill(), billId, "",
				taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
				VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
				()-> {
					DynamicObject orgDyo = BaseDataLoader.loadOrg(taskContext, orgId);
					String orgName = orgDyo == null ? "" : orgDyo.getString("name");
					String orgType = OrgBizTypeDao.getOryTypeNameById(orgTypeId,billType);
					return String.format(ResManager.loadKDString("“%1$s”组织不具备“%2$s”组织职能类型。",
							"MainAsstGetHandle_1",
							"fi-ai-mservice", new Object[0]),
							orgName,orgType);
				},
				taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
	}
	
	private void preCompile() {
		Compile();
	}
	
	/**
	 * Used only by items whose handle is a VchFlexMappingGetHandle.
	 */
	public void setBookDate(Date bookDate) {
		this.bookDate = bookDate;
	}
}
