/*
 * Holds the state of one voucher-building task: the account book, source bill, template, DAP
 * configuration and the bill ids to process. It also holds many per-task maps and sets that
 * callers fill and read as caches. Most members are plain accessors that return the live field, so
 * callers change the shared collections in place rather than copies. A few setters do real work:
 * setSourceBill looks up the DAP configuration, setTemplate swaps the template-name strategy, and
 * setShowInfo, setEnableBizVoucher, setEnableBizVoucherByOrg and setVoucherByAcct read parameters.
 * getFuncLib builds the function library lazily, and setSourceBill must run before getDapConfig
 * returns anything.
 */
package kd.fi.ai.mservice.builder.context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.LocalCacheHelper;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.function.Function;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.GLUtil;

/**
 * No member here is synchronized; the object passed to setLock is only stored and returned for
 * callers to coordinate on.
 */
public class SingleTaskContext implements ISingleTaskContext   {

	// 当前任务最基本的信息，在任务的生命周期中一般很少变化
	private String taskId;

	/**
	 * Account book of the task, returned by getBookInfo and replaced only through setBookInfo.
	 */
	private AcctBookInfo book;
	
	private SourceBillInfo sourceBill;

	private MainEntityType srcEntityType;

	/**
	 * Drives getTemplateName: setTemplate replaces getTplName whenever this field is assigned.
	 */
	private VCHTemplate template;
	/**
	 * Never set directly; setSourceBill fills it from DapCache, so it stays null until a non-null
	 * source bill is set.
	 */
	private DapConfig dapConfig;

	private IBuildVchContext buildVchContext;

	// 当前任务待处理的单据
	private List<Object> srcBillIds = new ArrayList<>();

	/**
	 * Starts empty and is swapped wholesale by setHistBizVchIds rather than merged.
	 */
	private List<Long> histBizVchIds = new ArrayList<>();

	/**
	 * Keyed by string; setCustEntities replaces the whole map, so earlier entries are dropped.
	 */
	private Map<String, PlugCustEntity> custEntities = new HashMap<>();

	private Map<String, PlugCustField> custFields = new HashMap<>();

	/**
	 * Kept apart from attachs below; each of these two maps has its own getter and setter and
	 * neither is copied into the other.
	 */
	private Map<Object, Integer> attachmentCount = new HashMap<>();
	
	private String attachmentType;
	
	/**
	 * Per-task cache of entity types keyed by string, shared through getBaseDateEntityTypeCache.
	 */
	private Map<String, MainEntityType> baseDateEntityTypeCache = new HashMap<>();

	private Map<String, Boolean> treeEntityMap = new HashMap<>();
	
	/**
	 * addBatchFunVars puts each function here with a null value; adding a function that is already
	 * present resets its stored value to null.
	 */
	private Map<Function, Object > batchFunValues = new HashMap<>();
	/**
	 * Starts as an empty string rather than null, so a caller reading it before
	 * setcurr_succIds_cacheKey gets "".
	 */
	private String curr_succIds_cacheKey ="";
	/**
	 * Filled the same way as batchFunValues, through addBosBatchFunVars, with null placeholders
	 * for each run parameter.
	 */
	private Map<BatchFuncRunParam, Object > bosBatchFunValues = new HashMap<>();

	/**
	 * No setter exists, so this one map instance lasts for the whole context and callers add to it
	 * through the getter.
	 */
	private Map<String, Map<Object, Object>> assItemMasterIDs = new HashMap<>(4);
	public Map<String, Map<Object, Object>> getAssItemMasterIDs() {
		return this.assItemMasterIDs;
	}

	//新增辅助项
	private Map<String, Set<Long>> newAssItemMasterIDs = new HashMap<>(4);
	/**
	 * Like the map above, this has no setter and is only reachable through this getter.
	 */
	public Map<String, Set<Long>> getNewAssItemMasterIDs() {
		return this.newAssItemMasterIDs;
	}

	/**
	 * Starts with initial capacity 4 and has no setter; callers fill it in place.
	 */
	private Map<String, String> mappingTreeFactorLongNumber = new HashMap<>(4);
	public Map<String, String> getMappingTreeFactorLongNumber() {
		return this.mappingTreeFactorLongNumber;
	}

	/**
	 * Companion set to mappingTreeFactorLongNumber, also without a setter.
	 */
	private Set<String> newMappingTreeFactorLongNumber = new HashSet<>(4);
	public Set<String> getNewMappingTreeFactorLongNumber() {
		return this.newMappingTreeFactorLongNumber;
	}
	/**
	 * Returned by getDulipyCustomkeyCol and replaceable with setDulipyCustomkeyCol.
	 */
	private  Set<String> dulipycustomkey =new HashSet<>();
	/**
	 * Exposed under the names getCacheCreator and setCacheCreator rather than a name matching the
	 * field.
	 */
	private Map<String, DynamicObject> vchCreator = new HashMap<>();

	/**
	 * Exposed as getCfItemNumberCache and setCfItemNumberCache.
	 */
	private Map<Long, String> cfNumberCache = new HashMap<>();
	/**
	 * Exposed as getReCompileCache and setReCompileCache.
	 */
	private Map<String, Boolean> reCache = new HashMap<>();
	/**
	 * Exposed as getAsstConditionCache and setAsstConditionCache.
	 */
	private Map<String, Boolean> asstMap = new HashMap<>();
	/**
	 * Stays false until setShowInfo computes it from the configuration snapshot or the local
	 * cache.
	 */
	private Boolean isShowInfo = false;
	private String opr = null;
	private String buildType = null;
	private Map<String, Map<String, Object>> customKey = new HashMap<>();
	private String groupEntryName = null;
	private String reOper = null;
	/**
	 * Cache of DynamicObjects keyed by Long, shared through getBooktypeCache.
	 */
	private Map<Long, DynamicObject> booktypeCache = new HashMap<>();
	/**
	 * Starts with capacity 8; callers add ids through getReBillLockFormMutexL.
	 */
	private Set<Long> reBillLockFormMutexL = new HashSet<>(8);
	//组织参数启用业务账簿
	private Boolean isEnableBizVoucherByOrg = false;
	//系统参数启用业务账簿
	private Boolean isEnableBizVoucher = false;
	/**
	 * Parameter key read by setVoucherByAcct, with false as the default value passed to GLUtil.
	 */
	private static final String ISVOUCHERBYACCT = "isvoucherbyacct";
	/**
	 * False until setVoucherByAcct is called with an org id.
	 */
	private Boolean isVoucherByAcctFlag = false;
	/**
	 * Map of string to flag, replaced as a whole by setIsNeedGetValueByBizasst.
	 */
	private Map<String, Boolean> isNeedGetValueByBizasst = new HashMap<>();
	//维度为辅助项时。零额是否生成分录
	private ZeroAmountSysParamEnum zeroAmountGenEntryParam = ZeroAmountSysParamEnum.ALWAYS_NOT_GENERATE;

	/**
	 * Null until setLock is called.
	 */
	private Object lock;
	private String templateEntityName = null;
	private Map<String, String> commonAndSourceFieldcol = new HashMap<>();
	
	/**
	 * Reached through getGenVoucherMemoryMergeTask and setGenVoucherMemoryMergeTask, not names
	 * matching the field.
	 */
	private GenVoucherMemoryMergeTask gvMemory;

	//预生成凭证
	private boolean preBuild = false;

	//是否从pv001中构造业务凭证
	private boolean buildBizvoucherFromMidle = false;
	//预生成凭证使用模板中的字段
	private boolean vchTemplatePreVoucher = false;

	//关联结果最大数量
	private int parallelEntryJoinResultMaxSize = 500000;

	/**
	 * Map of string to DynamicObject, shared through getGlVoucherDoMap.
	 */
	private Map<String, DynamicObject> glVoucherDoMap = new HashMap<>(4);
	
	/**
	 * BizVoucher objects keyed by Long, shared through getMidBizVoucher.
	 */
	private Map<Long, BizVoucher> midBizVoucher = new HashMap<>(4);

	/**
	 * Has no setter, so callers populate it through getAccFactorMasterIDs.
	 */
	private Map<String, Map<Object, Object>> accFactorMasterIDs = new HashMap<>(4);

	public Map<String, Map<Object, Object>> getAccFactorMasterIDs() {
		return this.accFactorMasterIDs;
	}

	//新增核算维度辅助项
	private Map<String, Set<Long>> newAccFactorMasterIDs = new HashMap<>(4);
	/**
	 * Only reachable through this getter; no setter replaces it.
	 */
	public Map<String, Set<Long>> getNewAccFactorMasterIDs() {
		return this.newAccFactorMasterIDs;
	}

	//固定资产辅助项 根据cachekey取,缓存
	private Map<String, Map<Object, Object>> fixAssItemMasterIDs = new HashMap<>(4);

	/**
	 * Has no setter; this getter returns the map itself, so callers add entries to it in place.
	 */
	public Map<String, Map<Object, Object>> getFixAssItemMasterIDs() {
		return fixAssItemMasterIDs;
	}

	public String getGroupEntryName() {
		return groupEntryName;
	}

	public void setGroupEntryName(String groupEntryName) {
		this.groupEntryName = groupEntryName;
	}

	/**
	 * Returns the entryIds field declared further down; field initializers run at construction
	 * whatever their textual order, so this never sees an uninitialized list.
	 */
	public List<Long> getEntryIds() {
		return entryIds;
	}

	public void setEntryIds(List<Long> entryIds) {
		this.entryIds = entryIds;
	}


	/**
	 * Read and written through getAttachs and setAttachs, independent of attachmentCount.
	 */
	private Map<Object, Integer> attachs = new HashMap<>();
	private List<Long> entryIds =  new ArrayList<>();


	public GenVoucherMemoryMergeTask getGenVoucherMemoryMergeTask() {
		return gvMemory;
	}

	public void setGenVoucherMemoryMergeTask(GenVoucherMemoryMergeTask gvMemory) {
		this.gvMemory = gvMemory;
	}

	/**
	 * Has only a getter, so the same map lives for the whole task.
	 */
	private Map<String,Boolean>  entryFilterCache= new HashMap<>();

	private Map<Long, DynamicObject> asstmaptypeCache = new HashMap<>();
	private Map<Long, DynamicObject> vchTypeCache = new HashMap<>();
	private Map<String, DynamicObject> vchTypeNameOrgCache = new HashMap<>();
	private Map<Long, DynamicObject> periodCache = new HashMap<>();
	private Map<Long, DynamicObject> orgCache = new HashMap<>();

	private Map<String, FlexProperty> flexProps = new HashMap<>();
	/**
	 * Capitalized name kept as is; read through getOrgTypeCache.
	 */
	private Map<String, Boolean> OrgTypeCache = new HashMap<>();
	/**
	 * Replaced by setAccAssMap and read by getAccAssMap.
	 */
	private Map<Long, Map<String, Object>> accAssMap = new HashMap<>();

	/**
	 * Replaced by setCfMainAssMap and read by getCfMainAssMap.
	 */
	private Map<Long, Map<String,Object>> cfMainAssMap=new HashMap<>();

	public Map<Long, DynamicObject> getVchTypeCache() {
		return this.vchTypeCache;
	}

	public void setVchTypeCache(Map<Long, DynamicObject> vchTypeCache) {
		this.vchTypeCache = vchTypeCache;
	}

	public Map<String, DynamicObject> getVchTypeNameOrgCache() {
		return this.vchTypeNameOrgCache;
	}

	public void setVchTypeNameOrgCache(Map<String, DynamicObject> vchTypeNameOrgCache) {
		this.vchTypeNameOrgCache = vchTypeNameOrgCache;
	}


	

	/**
	 * Date-to-Date map shared through getShortDataCache.
	 */
	private Map<Date, Date> shortDataCache = new HashMap<>();

	/**
	 * Transient, so Java serialization skips it and it must be set again with setPlugProxy after
	 * deserialization.
	 */
	private transient BuildVchPlugProxy plugProxy;
	
	/**
	 * Default strategy returns an empty name, so getTemplateName works even before setTemplate is
	 * called.
	 */
	private IGetTplName getTplName = new IGetTplName() {
		
		@Override
		public String GetName(VCHTemplate template) {
			return "";
		}
	};
	/**
	 * Null until getFuncLib builds it or setFuncLib assigns it.
	 */
	private FunctionManage funcLib;

	@Override
	public AcctBookInfo getBookInfo() {
		return book;
	}

	@Override
	public IBuildVchContext getBuildVchContext() {
		return buildVchContext;
	}

	@Override
	public List<Long> getHistBizVchIds() {
		return histBizVchIds;
	}

	@Override
	public SourceBillInfo getSourceBill() {
		return sourceBill;
	}

	@Override
	public MainEntityType getSrcEntityType() {
		return srcEntityType;
	}

	@Override
	public List<Object> getSrcBillIds() {
		return srcBillIds;
	}

	@Override
	public String getTaskId() {
		return taskId;
	}

	@Override
	public VCHTemplate getTemplate() {
		return template;
	}

	@Override
	public String getTemplateName() {
		// The name comes from whichever strategy setTemplate installed last, so it follows the
		// current template.
		return getTplName.GetName(template);
	}

	@Override
	public DapConfig getDapConfig() {
		return dapConfig;
	}

	@Override
	public BuildVchPlugProxy getPlugProxy() {
		return plugProxy;
	}

	@Override
	public void setBookInfo(AcctBookInfo book) {
		this.book = book;
	}

	@Override
	public void setBuildVchContext(IBuildVchContext buildVchContext) {
		this.buildVchContext = buildVchContext;
	}

	/**
	 * Stores the caller's list itself; later changes the caller makes to that list show up here.
	 */
	public void setHistBizVchIds(List<Long> bizVoucherIds) {
		histBizVchIds = bizVoucherIds;
	}

	@Override
	public void setSourceBill(SourceBillInfo sourceBill) {
		this.sourceBill = sourceBill;
		// A null source bill clears the bill but leaves any earlier dapConfig in place.
		if (sourceBill != null) {
			// The configuration is keyed by the bill's entity number and event class id, so bills
			// of one type and event share it.
			dapConfig = DapCache.getDapConfigCache(sourceBill.getEntityNumber(), sourceBill.getEventClassID());
		}
	}

	@Override
	public void setSrcEntityType(MainEntityType srcEntityType) {
		this.srcEntityType = srcEntityType;
	}

	public void setSrcBillIds(List<Object> billIds) {
		this.srcBillIds = billIds;
	}

	@Override
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public void setTemplate(VCHTemplate template) {
		this.template = template;
		// A null template gets a strategy that returns an empty name instead of reading a
		// description.
		if (template == null) {
			getTplName = new IGetTplName() {
		
				public String GetName(VCHTemplate temp) {
					return "";
				}
			};
		}else {
			// For a non-null template the name is the toString of its description.
			getTplName = new IGetTplName() {
				
				public String GetName(VCHTemplate temp) {
					return temp.getDescription().toString();
				}
			};
		}
	}

	@Override
	public Map<String, PlugCustEntity> getCustEntities() {
		return custEntities;
	}

	public void setCustEntities(Map<String, PlugCustEntity> custEntities) {
		this.custEntities = custEntities;
	}

	@Override
	public Map<String, PlugCustField> getCustFields() {
		return custFields;
	}

	public void setCustFields(Map<String, PlugCustField> custFields) {
		this.custFields = custFields;
	}

	@Override
	public void setPlugProxy(BuildVchPlugProxy plugProxy) {
		this.plugProxy = plugProxy;
	}

	@Override
	public FunctionManage getFuncLib() {
		// Built once on first use from DapFunctionTypes; later calls reuse it unless setFuncLib
		// replaces it.
		if (funcLib == null) {
			FunctionTypes functionTypes = DapFunctionTypes.get();
			funcLib = FunctionManage.get(functionTypes);
		}
		return funcLib;
	}

	public void setFuncLib(FunctionManage funcLib) {
		this.funcLib = funcLib;
	}

	public Map<Long, DynamicObject> getAsstmaptypeCache() {
		return asstmaptypeCache;
	}

	public void setAsstmaptypeCache(Map<Long, DynamicObject> asstmaptypeCache) {
		this.asstmaptypeCache = asstmaptypeCache;
	}

	public Map<Long, DynamicObject> getPeriodCache() {
		return this.periodCache;
	}

	public void setPeriodCache(Map<Long, DynamicObject> periodCache) {
		this.periodCache = periodCache;
	}

	public Map<Long, DynamicObject> getOrgCache() {
		return this.orgCache;
	}

	public void setOrgCache(Map<Long, DynamicObject> orgCache) {
		this.orgCache = orgCache;
	}

	@Override
	public Map<Object, Integer> getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(Map<Object, Integer> attachmentCount) {
		this.attachmentCount = attachmentCount;
	}
	@Override
	public Map<Object, Integer> getAttachs(){
		return this.attachs;
	}
	@Override
	public void setAttachs(Map<Object, Integer> attachs){
		this.attachs = attachs;
	}

	@Override
	public Map<String, MainEntityType> getBaseDateEntityTypeCache() {
		return baseDateEntityTypeCache;
	}

	public void setBaseDateEntityTypeCache(Map<String, MainEntityType> baseDateEntityTypeCache) {
		this.baseDateEntityTypeCache = baseDateEntityTypeCache;
	}

	@Override
	public Map<String, Boolean> getTreeEntityMap() {
		return treeEntityMap;
	}

	public void setTreeEntityMap(Map<String, Boolean> treeEntityMap) {
		this.treeEntityMap = treeEntityMap;
	}

	@Override
	public void addBatchFunVars(Set<Function> params) {
		// Each function is registered with a null value; the values are filled in elsewhere.
		for (Function fc : params)
			this.batchFunValues.put(fc, null);
	}

	@Override
	public Map<Function, Object> getBatchFunValues() {
		return batchFunValues;
	}

	public Map<String, Boolean> getAsstConditionCache() {
		return asstMap;
	}

	public void setAsstConditionCache(Map<String, Boolean> asstMap) {
		this.asstMap = asstMap;
	}

	@Override
	public Map<String, FlexProperty> getFlexProps() {
		return flexProps;
	}

	public void setFlexProps(Map<String, FlexProperty> flexProps) {
		this.flexProps = flexProps;
	}

	@Override
	public Map<String, Boolean> getOrgTypeCache() {
		return OrgTypeCache;
	}

	public void setOrgTypeCache(Map<String, Boolean> OrgTypeCache) {
		this.OrgTypeCache = OrgTypeCache;
	}

	@Override
	public Map<Date, Date> getShortDataCache() {
		return shortDataCache;
	}

	public void setShortDataCache(Map<Date, Date> shortDataCache) {
		this.shortDataCache = shortDataCache;
	}

	public Map<String, DynamicObject> getCacheCreator() {
		return vchCreator;
	}

	public void setCacheCreator(Map<String, DynamicObject> vchCreator) {
		this.vchCreator = vchCreator;
	}

	@Override
	public Map<Long, String> getCfItemNumberCache() {
		return cfNumberCache;
	}

	public void setCfItemNumberCache(Map<Long, String> cfCache) {
		this.cfNumberCache = cfCache;
	}

	@Override
	public Map<String, Boolean> getReCompileCache() {
		return this.reCache;
	}

	public void setReCompileCache(Map<String, Boolean> reCache) {
		this.reCache = reCache;
	}

	@Override
	public Boolean getShowInfo() {
		return this.isShowInfo;
	}

	@Override
	public void setShowInfo(Long org, Long bookid) {
		// The key combines the accSys module, this method name, the org and the book, so each org
		// and book pair is worked out once and reused from the local cache.
		CacheKey k = CacheKey.getCacheKey(CacheModule.accSys, "setShowInfo", org,bookid);
        Boolean result = (Boolean) LocalCacheHelper.get(k, Boolean.class);
        if (result==null) {
        	// Both filters need the flag stored as the character '1'.
        	QFilter qfo = new QFilter("allorgopen", "=", '1');
        	QFilter qfs = new QFilter("openlogger", "=", '1');
        	// True if any configuration snapshot row has logging on for all orgs.
        	boolean isallorg =QueryServiceHelper.exists("ai_dapconfig_snp", new QFilter[] {qfo,qfs});
        	QFilter qft = new QFilter("org", "=", org);
        	// True if a snapshot row for this org has logging on; for example no all-org row but
        	// an org row with openlogger 1 still turns it on.
        	boolean isorgopen =QueryServiceHelper.exists("ai_dapconfig_snp", new QFilter[] {qft,qfs});
			this.isShowInfo = isallorg || isorgopen;
			 // Stores the computed flag so later calls for the same org and book skip both
			 // queries.
			 LocalCacheHelper.put(k, this.isShowInfo);
        }else {
        	// Cache hit: the stored flag is used without querying.
        	this.isShowInfo = result;
        }
	}

	@Override
	public String getOpr() {
		return opr;
	}

	@Override
	public void setOpr(String opr) {
		this.opr = opr;
	}

	@Override
	public Map<String, Map<String, Object>> getCustomKey() {
		return this.customKey;
	}

	@Override
	public void setCustomKey(Map<String, Map<String, Object>> customKey) {
		this.customKey = customKey;
	}

	@Override
	public String getBuildType() {
		return buildType;
	}

	@Override
	public void setBuildType(String buildType) {
		this.buildType = buildType;
	}

	@Override
	public String getReOper() {
		return this.reOper;
	}

	@Override
	public void setReOper(String reOper) {
		this.reOper = reOper;
	}

	public Map<Long, DynamicObject> getBooktypeCache() {
		return this.booktypeCache;
	}

	public void setBooktypeCache(Map<Long, DynamicObject> booktypeCache) {
		this.booktypeCache = booktypeCache;
	}

	public Boolean isEnableBizVoucherByOrg() {
		return this.isEnableBizVoucherByOrg;
	}

	@Override
	public void setEnableBizVoucherByOrg(Long orgId) {
		// Reads the business-voucher parameter for the given org; isEnableBizVoucherByOrg returns
		// the result.
		this.isEnableBizVoucherByOrg = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId);
	}

	public Boolean isEnableBizVoucher() {
		return this.isEnableBizVoucher;
	}

	@Override
	public void setEnableBizVoucher() {
		// The overload without an org reads the system-wide business-voucher parameter.
		this.isEnableBizVoucher = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam();
	};

	public Map<String, Boolean> getIsNeedGetValueByBizasst() {
		return this.isNeedGetValueByBizasst;
	}

	public void setIsNeedGetValueByBizasst(Map<String, Boolean> isNeedGetValueByBizasst) {
		this.isNeedGetValueByBizasst = isNeedGetValueByBizasst;
	}

	@Override
	public void setAttachmentType(String attachmentType){
		this.attachmentType = attachmentType;
	}
	@Override
	public String getAttachmentType(){
		return this.attachmentType;
	}

	@Override
	public Boolean isVoucherByAcct(){
		return this.isVoucherByAcctFlag;
	}

	@Override
	public void setVoucherByAcct(Long orgId){
		// Reads the org's isvoucherbyacct parameter, falling back to false.
		this.isVoucherByAcctFlag = GLUtil.getBooleanParam(ISVOUCHERBYACCT, orgId, false);
	}

	@Override
	public Object getLock() {
		return this.lock;
	}

	@Override
	public void setLock(Object lock) {
		this.lock = lock;
	}

	@Override
	public String getTemplateEntityName() {
		return this.templateEntityName;
	}

	@Override
	public void setTemplateEntityName(String templateEntityName) {
		this.templateEntityName = templateEntityName;
	}

	@Override
	public Map<String, String> getCommonAndSourceFieldcol() {
		return this.commonAndSourceFieldcol;
	}

	@Override
	public void setCommonAndSourceFieldcol(Map<String, String> commonAndSourceFieldcol) {
		this.commonAndSourceFieldcol = commonAndSourceFieldcol;
	}

	@Override
	public Set<String> getDulipyCustomkeyCol() {
		return dulipycustomkey;
	}

	public void setDulipyCustomkeyCol(Set<String> dulipycustomkey) {
		this.dulipycustomkey = dulipycustomkey;
	}

	/**
	 * Defaults to ALWAYS_NOT_GENERATE until setZeroAmountGenEntryParam changes it.
	 */
	public ZeroAmountSysParamEnum getZeroAmountGenEntryParam() {
		return zeroAmountGenEntryParam;
	}

	@Override
	public void setZeroAmountGenEntryParam(ZeroAmountSysParamEnum zeroAmountGenEntryParam) {
		this.zeroAmountGenEntryParam = zeroAmountGenEntryParam;
	}

	/**
	 * Returns the primitive flag boxed as a Boolean.
	 */
	public Boolean isPreBuild() {
		return this.preBuild;
	}

	@Override
	public void setPreBuild(boolean preBuild) {
		this.preBuild = preBuild;
	}

	@Override
	public boolean isBuildBizvoucherFromMidle() {
		return this.buildBizvoucherFromMidle;
	}

	@Override
	public void setBuildBizvoucherFromMidle(boolean buildBizvoucherFromMidle) {
		this.buildBizvoucherFromMidle = buildBizvoucherFromMidle;
	}

	@Override
	public boolean isVchTemplatePreVoucher() {
		return this.vchTemplatePreVoucher;
	}

	@Override
	public void setVchTemplatePreVoucher(boolean vchTemplatePreVoucher) {
		this.vchTemplatePreVoucher = vchTemplatePreVoucher;
	}

	@Override
	public int getParallelEntryJoinResultMaxSize() {
		return this.parallelEntryJoinResultMaxSize;
	}

	@Override
	public void setParallelEntryJoinResultMaxSize(int parallelEntryJoinResultMaxSize) {
		this.parallelEntryJoinResultMaxSize = parallelEntryJoinResultMaxSize;
	}

	public Set<Long> getReBillLockFormMutexL() {
		return this.reBillLockFormMutexL;
	}

	public void setReBillLockFormMutexL(Set<Long> reBillLockFormMutexL) {
		this.reBillLockFormMutexL = reBillLockFormMutexL;
	}

	public Map<String, DynamicObject> getGlVoucherDoMap() {
	    return this.glVoucherDoMap;
	}

	public void setGlVoucherDoMap( Map<String, DynamicObject> glVoucherDoMap) {
		this.glVoucherDoMap = glVoucherDoMap;
	}

	public Map<String,Boolean>  getEntryFilterCache(){
		return this.entryFilterCache;
	}
	@Override
	public Map<BatchFuncRunParam, Object> getBosBatchFunValues() {
		return this.bosBatchFunValues;
	}

	@Override
	public void addBosBatchFunVars(Set<BatchFuncRunParam> params) {
		// Like addBatchFunVars, a parameter already present has its stored value reset to null.
		for (BatchFuncRunParam fc : params)
			this.bosBatchFunValues.put(fc, null);
	}

	@Override
	public String getcurr_succIds_cacheKey() {
		return this.curr_succIds_cacheKey;
	}

	@Override
	public void setcurr_succIds_cacheKey(String curr_succIds_cacheKey) {
		// Plain assignment; the value is not checked or trimmed.
		this.curr_succIds_cacheKey = curr_succIds_cacheKey;
	}

	public Map<Long, BizVoucher> getMidBizVoucher() {
		return this.midBizVoucher;
	}

	/**
	 * Replaces the whole map, so entries from the previous map are no longer reachable through
	 * this context.
	 */
	public void setMidBizVoucher( Map<Long, BizVoucher> midBizVoucher) {
		this.midBizVoucher = midBizVoucher;
	}

	public Map<Long,Map<String,Object>> getAccAssMap(){
		return this.accAssMap;
	}

	@Override
	public void setAccAssMap(Map<Long,Map<String,Object>> accAssMap){
		this.accAssMap=accAssMap;
	}
	@Override
	public Map<Long,Map<String,Object>> getCfMainAssMap(){
		return this.cfMainAssMap;
	}
	@Override
	public void setCfMainAssMap(Map<Long,Map<String,Object>> cfMainAssMap){
		this.cfMainAssMap=cfMainAssMap;
	}								
}
