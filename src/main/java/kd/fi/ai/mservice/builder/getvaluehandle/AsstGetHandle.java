/*
 * Turns one voucher-template assistant-dimension setting into flex (accounting-item) values for
 * each source row. Construction compiles one AcctItemCompiler per item-class map, optionally
 * narrowing the template's factor sources through a dimension-map type, and gathers the fields
 * those compilers need into vars. GetVchFldValue then takes one of two paths. It either copies
 * values stored per entry of a manual tally bill, or asks each compiler's value handle, converts
 * the result to the base data's masterid, checks the organisation function type and wraps the
 * remaining values as FlexData. With aiAutoCheck on, both phases append a readable trace to info,
 * and SetFlexMappingData supplies the date used by flex-mapping handles.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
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
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.mservice.dao.OrgBizTypeDao;

/**
 * 核算维度 赋值
 */
public class AsstGetHandle extends AbstractGetValueHandle<FlexEntireData> {

    /**
     * Fields selected by every compiled AcctItemCompiler, appended in item-map order; getVars
     * hands out this same list, not a copy.
     */
    private List<IVariableMode> vars = new ArrayList<>();

    /**
     * Holds one compiler per item class; Compile fills it and GetVchFldValue walks it. The key is
     * also used as the assistant-type id when loading AsstactType and when naming the dimension in
     * warnings. Because entries are added with put, two item maps with the same item class leave
     * only the later compiler here.
     */
    private Map<String, AcctItemCompiler> acctItemCompilers = new HashMap<>();

    public Map<String, AcctItemCompiler> getAcctItemCompilers() {
        return acctItemCompilers;
    }

    /**
     * Enables trace text; it is still false while the constructor runs Compile, so compile-time
     * trace only appears if Compile runs again after setAiAutoCheck(true).
     */
    private boolean aiAutoCheck=false;
    private VchTplAsst vchTplAsst;

    /**
     * Trace text from the latest Compile or GetVchFldValue run with aiAutoCheck set; null until
     * then.
     */
    private String info;

    /**
     * Passed unchanged to VchFlexMappingGetHandle; stays null unless SetFlexMappingData is called
     * before GetVchFldValue.
     */
    private Date bookDate;

    /**
     * Compiles immediately, so the task context must already resolve book info and dimension maps
     * when the handle is built.
     */
    public AsstGetHandle(ISingleTaskContext taskContext, VchTplAsst vchTplAsst) {
        super(taskContext);
        this.vchTplAsst = vchTplAsst;
        preCompile();
    }

    /**
     * 设置核算维度映射取数使用的日期
     */
    public void SetFlexMappingData(Date bookDate) {
        this.bookDate = bookDate;
    }

    @Override
    public void Compile() {
        StringBuilder infoJilu = new StringBuilder();
        List<AbstractVchTplItemMap> itemList = this.vchTplAsst.getItemClassMaps();
        for (AbstractVchTplItemMap itemMap : itemList) {
            long assDimMapID = itemMap.getAsstDimMapID();
            if (aiAutoCheck){
                infoJilu.append("	 | 		");
                infoJilu.append("---------------------------------------------------------------------------------------------------------------\n");
                infoJilu.append("	 | 		");
                infoJilu.append(String.format(ResManager.loadKDString("开始编译核算维度字段属性，属性为“%1$s：%2$s”。", "AsstGetHandle_3", "fi-ai-mservice"),itemMap.getItemName(),itemMap.getItemNumber()));
            }
            List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<>();
            // A zero map id means no dimension mapping, and the compiler gets an empty
            // factor-source list.
            if (0L != assDimMapID) {
                // 根据映射ID，找到映射
                Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_asstdimmaptype", assDimMapID, taskContext.getBookInfo().getAcctOrgId());
                AsstDimMapType asstDimMap = BaseDataLoader.loadAsstdimmaptype(this.taskContext.getBuildVchContext(), qFilterId);

                List<AccountMapTypeFieldMapEntry> mapentry = asstDimMap.fieldMapEntrys;
                // Collects the entity ids of all field-map entries; only template factors whose
                // key is in this set are passed on. For example, entries {A, B} and factors with
                // keys A and C leave only A.
                Set<String> asstKeySet = new HashSet<>(mapentry.size());
                for (AccountMapTypeFieldMapEntry assMap : mapentry) {
                    asstKeySet.add(assMap.getEntityid());
                }
                // 获取该核算项配置的影响因素
                for (VchTplAsstDimFactorSource source : this.vchTplAsst.getAsstFactors()) {
                    if (asstKeySet.contains(source.getFactorKey())) {
                        assSourceList.add(source);
                    }
                }
                if (aiAutoCheck){
                    infoJilu.append("\n	 | 		");
                    infoJilu.append(String.format(ResManager.loadKDString("此核算维度配置了核算维度映射关系，需要根据映射关系重新获取数据，配置的映射关系ID为：%1$s；对应的影响因素的属性为：%2$s。", "AsstGetHandle_8", "fi-ai-mservice"), assDimMapID,asstKeySet));
                }
            }
            if (aiAutoCheck){
                infoJilu.append("\n");
            }
            // 核算项取数器
            AcctItemCompiler itemComplier = new AcctItemCompiler(this.taskContext, itemMap, assSourceList, this.vchTplAsst.getFlexMappingItem());
            this.acctItemCompilers.put(itemMap.getItemClass(), itemComplier);
            itemComplier.Compolier();
            vars.addAll(itemComplier.getSelectedFields().values());
        }
        if (aiAutoCheck){
            info=infoJilu.toString();
        }
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public FlexEntireData GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        FlexEntireData flexEntireData = new FlexEntireData();
        // Source row id, used only as the bill id in warning reports.
        long billid = sourceRow.getLong("id");
        // Set once a manual tally bill entry id is found. It causes the compiler loop below to be
        // skipped even when that entry has no stored dimensions, which returns an empty result.
        boolean fr_manualtallybillEntry = false;
        // 日常经济业务：回写核算维度
        if ("fr_manualtallybill".equalsIgnoreCase(taskContext.getSrcEntityType().getName())
            && taskContext.getAccAssMap() != null && taskContext.getAccAssMap().size() > 0) {
            // 存在核算维度
            Map<Long, Map<String, Object>> accAssMap = taskContext.getAccAssMap();
            // When the selected fields lack an entry id property, or the id is 0, the row falls
            // through to the normal compiler path.
            DynamicProperty entryPkProp = fldProperties.get("tallyentryentity.id");
            if (entryPkProp != null) {
                Long entryPK = (Long)entryPkProp.getValueFast(sourceRow);
                if (entryPK != null && entryPK != 0) {
                    fr_manualtallybillEntry = true;
                    Map<String, Object> fdata = accAssMap.get(entryPK);
                    // 行无核算维度！
                    if (fdata != null) {
                        for (Map.Entry<String, Object> me : fdata.entrySet()) {
                            String flexField = me.getKey();
                            if (StringUtils.isEmpty(flexField)) {
                                continue;
                            }
                            Object acctItem = me.getValue();
                            FlexProperty fp;
                            // Flex property metadata is cached in the task context's map, so each
                            // flex field name is looked up once per task.
                            if (taskContext.getFlexProps().containsKey(flexField)) {
                                fp = taskContext.getFlexProps().get(flexField);
                            } else {
                                fp = FlexEntityMetaUtils.getFlexProperty(flexField);
                                taskContext.getFlexProps().put(flexField, fp);
                            }

                            // Values failing the org function check are reported as warnings and
                            // left out of the result.
                            boolean checkResult = OrgBizTypeDao.checkOrgType(taskContext.getOrgTypeCache(), acctItem, fp.getOrgFuncNumber(), fp.getValueSource());
                            if (!checkResult) {
                                writeOrgTypeErrorReport(billid, (Long)acctItem, fp.getOrgFunc(), fp.getValueSource());
                                continue;
                            }

                            // Long values are stored as LONG and Strings as STRING; other types
                            // keep the default type. A null value is built but never added.
                            FlexEntireData.FlexData flexData = flexEntireData.new FlexData(fp, acctItem);
                            if (acctItem instanceof Long) {
                                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                            } else if (acctItem instanceof String) {
                                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                            }
                            if (acctItem != null) {
                                flexDatas.add(flexData);
                            }
                        }
                    }
                }
            }
        }
        StringBuilder infoJilu = new StringBuilder();
        // In trace mode the row's text starts from the stored info before per-item lines are
        // added.
        if (aiAutoCheck){
            infoJilu.append(info);
            infoJilu.append("\t | ");
            infoJilu.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
        }
        if (!fr_manualtallybillEntry) {
            // 影响因素取数
            for (Map.Entry<String, AcctItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
                String itemKey = itemEntrySet.getKey();
                AcctItemCompiler itemComp = itemEntrySet.getValue();
                // 核算维度信息
                AsstactType asstacttype = BaseDataLoader.loadAsstactType(this.taskContext.getBuildVchContext(), itemKey,
                    () -> String.format(
                        ResManager.loadKDString("ID为“%1$s”的核算维度不存在，请检查科目或核算维度是否存在修改。", "AsstGetHandle_0", "fi-ai-mservice"),
                        itemKey));

                // 核算维度的基础资料
                String baseEntityKey = asstacttype.getValuesourceID();

                DynamicProperty masteridProp = null;
                // The entity type is cached per task and the masterid property per thread under
                // the key plus "masteridProperty". A null property means this base data has no
                // masterid field, so values are kept as fetched.
                if (baseEntityKey != null) {
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                        key -> EntityMetadataCache.getDataEntityType(key));
                    masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty",
                        () -> entityType.getProperty("masterid"));
                }
                if (aiAutoCheck){
                    infoJilu.append("	 | 		\n");
                    infoJilu.append("	 | 		");
                    infoJilu.append("-------------begin to execution getData -- this Prop :");
                    infoJilu.append(baseEntityKey);
                    infoJilu.append("--------------------------------------------------------------------------\n");
                }
                if (aiAutoCheck){
                    // Switches the item's handle into its own trace mode before fetching, so its
                    // getInfo text can be copied below.
                    if (itemComp.getAcctItemMap().getAsstDimMapID()!=0) {
                        AsstMapDataGetHandle getItemHandle = (AsstMapDataGetHandle) itemComp.getGetItemHandle();
                        getItemHandle.setIsautocheck(true);
                    }
                    if (itemComp.getGetItemHandle() instanceof VchFlexMappingGetHandle) {
                        VchFlexMappingGetHandle handle = (VchFlexMappingGetHandle)itemComp.getGetItemHandle();
                        handle.setAutoCheck(true);
                    }
                }

                Object acctItem=null;
                // Flex-mapping handles take the extra bookDate argument; every other handle uses
                // the plain three-argument fetch.
                if (itemComp.getGetItemHandle() instanceof VchFlexMappingGetHandle) {
                    VchFlexMappingGetHandle handle = (VchFlexMappingGetHandle)itemComp.getGetItemHandle();
                    acctItem = handle.GetVchFldValue(fldProperties, sourceRow, extRow, this.bookDate);
                } else {
                    acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                }

                if (aiAutoCheck){
                    if (itemComp.getAcctItemMap().getAsstDimMapID()!=0) {
                        AsstMapDataGetHandle getItemHandle = (AsstMapDataGetHandle) itemComp.getGetItemHandle();
                        if (getItemHandle.getInfo()!=null){
                            infoJilu.append(getItemHandle.getInfo());
                        }

                    }
                    else  if (StringUtils.isNotEmpty( itemComp.getAcctItemMap().getVchTplAgrssName())){
                        AsstLongDirectoryGetHandle getItemHandle = (AsstLongDirectoryGetHandle) itemComp.getGetItemHandle();
                        if (getItemHandle.getInfo()!=null){
                            infoJilu.append(getItemHandle.getInfo());
                        }
                    }
                    infoJilu.append("	 | 		");
                    infoJilu.append(String.format(ResManager.loadKDString("核算维度取数器获取数据结果为“%1$s：%2$s”。", "AsstGetHandle_6", "fi-ai-mservice"),baseEntityKey,acctItem)).append("\n");
                }
                String valueType = itemComp.getValueType();
                if ("1".equals(valueType)) {

                }

                // 核算维度对应基础资料，有时不支持masterid字段
                // 根据核算维度，进行基础资料数据的转换，变成masterid
                if (masteridProp != null) {
                    try {
                        // masterid=0 说明取值不对
                        Object masterid = BaseDataLoader.loadAcctItemMasterID(this.taskContext.getBuildVchContext(), acctItem, baseEntityKey,
                            this.taskContext.getBookInfo().getAcctOrgId(),asstacttype.getAssistanttypeID());
                        if (aiAutoCheck){
                            infoJilu.append("	 | 		");
                            infoJilu.append("\"··········");
                            infoJilu.append(baseEntityKey);
                            infoJilu.append(String.format(ResManager.loadKDString("进行二次取数，取出当前组织下有权限的数据的masterid，二次取数的结果为：%1$s ；---orgId：%2$s。", "AsstGetHandle_7", "fi-ai-mservice"),
                                    masterid, this.taskContext.getBookInfo().getAcctOrgId())).append("\"\n");
                        }
                        // Only a non-zero Long or a non-empty String replaces the fetched value.
                        if ((masterid instanceof Long && ((Long)masterid).longValue() != 0L)
                            || (masterid instanceof String && StringUtils.isNotEmpty((String)masterid))) {
                            acctItem = masterid;
                        }

                        // A String masterid fails the Long cast here and ends in the catch below,
                        // which likewise reports and clears the value.
                        if (masterid == null || ((Long)masterid).longValue() == 0L) {
                            // 写错误报告, 设置为null, 包括报告为字符串的情况.
                            writeReport(billid, itemKey, acctItem);
                            acctItem = null;
                        }
                    } catch (Exception e) {
                        writeReport(billid, itemKey, acctItem);
                        acctItem = null;
                    }
                }

                // 核算维度转核算项, 校验核算项
                String flexField = itemComp.getFlexName();
                FlexProperty fp;

                // Uses the same flex-property cache as the tally bill branch.
                if (taskContext.getFlexProps().containsKey(flexField)) {
                    fp = taskContext.getFlexProps().get(flexField);
                } else {
                    fp = FlexEntityMetaUtils.getFlexProperty(flexField);
                    taskContext.getFlexProps().put(flexField, fp);
                }

                boolean checkResult =
                    OrgBizTypeDao.checkOrgType(taskContext.getOrgTypeCache(), acctItem, fp.getOrgFuncNumber(), fp.getValueSource());
                // An item failing the org function check is reported and skipped; the remaining
                // items are still processed.
                if (!checkResult) {
                    writeOrgTypeErrorReport(billid, (Long)acctItem, fp.getOrgFunc(), fp.getValueSource());
                    continue;
                }

                FlexEntireData.FlexData flexData = flexEntireData.new FlexData(fp, acctItem);
                if (acctItem instanceof Long) {
                    flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                } else if (acctItem instanceof String) {
                    flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                }
                // Null values, including ones cleared above, are not added, so the result can hold
                // fewer entries than there are compilers.
                if (acctItem != null) {
                    flexDatas.add(flexData);
                }
            }
        }
        if (aiAutoCheck){
            info=infoJilu.toString();
        }
        // Holds only the added FlexData entries; the list is empty when no item produced a value.
        flexEntireData.setFlexDatas(flexDatas);
        return flexEntireData;
    }

    /**
     * Adds a Warning-level AcctItem report for the row. The message lambda caches dimension names
     * per thread under "asstacttype_name" and loads the name from bd_asstacttype by itemKey parsed
     * as a Long.
     */
    private void writeReport(long billid, String itemKey, Object acctItem) {
        this.taskContext.getBuildVchContext().getReporter()
            .AddErrorReport(this.taskContext.getBookInfo(), this.taskContext.getSourceBill(), billid, "",
                this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(), VoucherCheckItem.AcctItem,
                VoucherErrLevel.Warning, () -> {
                        Map<String, String> assTypeNames = ThreadCache.get("asstacttype_name", () -> new HashMap<>(4));
                        String value = assTypeNames.computeIfAbsent(itemKey, k -> BusinessDataServiceHelper
                                .loadSingleFromCache(Long.valueOf(k), "bd_asstacttype", "id,name").getString("name"));
                        return String.format(
                            ResManager.loadKDString("获取ID为“%1$s”的核算维度“%2$s”出错，请检查凭证模板配置。", "AsstGetHandle_9", "fi-ai-mservice"),
                            acctItem,value);
                    }
                , this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
    }

    /**
     * Adds a Warning-level report that an org lacks the flex field's org function type. The lambda
     * looks up the org name, using an empty name when the org is not found, and gets the type name
     * from orgTypeId and billType.
     */
    private void writeOrgTypeErrorReport(long billId, Long orgId, Long orgTypeId, String billType) {
        this.taskContext.getBuildVchContext().getReporter()
            .AddErrorReport(this.taskContext.getBookInfo(), this.taskContext.getSourceBill(), billId, "",
                this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(), VoucherCheckItem.AcctItem,
                VoucherErrLevel.Warning, () -> {
                    DynamicObject orgDyo = BaseDataLoader.loadOrg(this.taskContext, orgId);
                    String orgName = orgDyo == null ? "" : orgDyo.getString("name");
                    String orgType = OrgBizTypeDao.getOryTypeNameById(orgTypeId, billType);
                    return String.format(
                        /* “%1$s”组织不具备“%2$s”组织职能类型。 */
                        ResManager.loadKDString("“%1$s”组织不具备“%2$s”组织职能类型。", "AsstGetHandle_10", "fi-ai-mservice"), orgName, orgType);

                }, this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
    }

    /**
     * Called from the constructor, so each instance compiles once unless Compile is called again.
     */
    private void preCompile() {
        Compile(); // 初始化的时候编译
    }

    public String getInfo() {
        return info;
    }
    public boolean isAiAutoCheck() {
        return aiAutoCheck;
    }

    /**
     * Set this before GetVchFldValue to trace fetching; it does not retroactively trace the
     * compile that ran in the constructor.
     */
    public void setAiAutoCheck(boolean aiAutoCheck) {
        this.aiAutoCheck = aiAutoCheck;
    }
}
