/*
 * Resolves one accounting-dimension value for a voucher field by looking it up in a dimension
 * mapping table. At construction the handler compiles one factor handler per factor source,
 * reading either a source-bill field or a mapping expression, and builds a readable description.
 * Each GetVchFldValue call loads the mapping type for the book's accounting org and links each
 * factor to its mapping field. It then evaluates the factor handlers against the row and scans the
 * mapping entries twice: first against the raw factor values, then against the values converted to
 * master IDs. When isautocheck is set, each step appends trace text to info, which getInfo
 * returns.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstDimMapTypeEntry;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 核算维度映射数据取值处理器
 */
public class AsstMapDataGetHandle<T> extends AbstractGetValueHandle<T> {

    /**
     * Master ID of the mapping type; each lookup resolves it against the book's accounting org
     * before loading the mapping.
     */
    protected long asstDimMapID;



    /**
     * Factor sources from the template. Compile builds handlers from them, and GetVchFldValue uses
     * their factor keys and data types to link factors to mapping fields.
     */
    protected List<VchTplAsstDimFactorSource> assSourceList;

    // 要素标识码和取值处理器的映射列表
    private Map<String, AbstractGetValueHandle<?>> asstFactorHandles;

    public boolean isIsautocheck() {
        return isautocheck;
    }

    public void setIsautocheck(boolean isautocheck) {
        this.isautocheck = isautocheck;
    }

    /**
     * Trace text. Compile sets it to the description line. When isautocheck is on, each
     * GetVchFldValue and each successful match replaces it with a longer trace that starts with
     * the current text, so it grows across calls.
     */
    private String info ;

    public void setInfo(String info) {
        this.info = info;
    }
    /**
     * Off by default. Field initializers run before the constructor body, so the Compile run from
     * the constructor never sees it on.
     */
    private boolean isautocheck = false;
    /**
     * The handler map is created before preCompile because Compile fills it.
     */
    public AsstMapDataGetHandle(ISingleTaskContext taskContext,
                                long asstDimMapID,
                                List<VchTplAsstDimFactorSource> assSourceList
                                ) {
        super(taskContext);
        this.asstFactorHandles = new HashMap<>();
        this.asstDimMapID = asstDimMapID;
        this.assSourceList = assSourceList;
        preCompile();
    }

    /**
     * Factors with a blank source field key fall back to an expression handler. A repeated factor
     * key replaces the earlier handler in the map, though both names stay in the description. For
     * factor names A and B the description text is A+B, because the trailing plus is cut off; with
     * no sources it is empty.
     */
    public void Compile() {
        AbstractGetValueHandle<?> factorHandle;
        StringBuilder desc = new StringBuilder();
        for (VchTplAsstDimFactorSource source : assSourceList) {
            if (StringUtils.isNotBlank(source.getSourceFieldKey())) {// 从源单字段取
                factorHandle = new AsstFactorHandle<Long>(taskContext, source.getSourceFieldKey(), null);
                asstFactorHandles.put(source.getFactorKey(), factorHandle);
                desc.append(source.getFactorName());
                desc.append("+");
            } else {// 从取值表达式取
                factorHandle = new AsstGetFromMappingExpHandel(taskContext, source);
                asstFactorHandles.put(source.getFactorKey(), factorHandle);
                desc.append(source.getFactorName());
                desc.append("+");
            }

        }
        description = String.format(ResManager.loadKDString("核算维度映射取值：“%1$s”","AsstMapDataGetHandle_0","fi-ai-mservice"),desc.length() > 0 ? desc.substring(0, desc.length() - 1) : "");
        // Replaces any previous info with the description line.
        info="	 | 		"+description+"\n";
    }

    /**
     * Collects variables from every factor handler; their order follows the HashMap, not the
     * source list.
     */
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<IVariableMode>();
        for (AbstractGetValueHandle<?> factorHandle : asstFactorHandles.values()) {
            vars.addAll(factorHandle.getVars());
        }
        return vars;
    }


    /**
     * The result is cast unchecked to T in matchAsstData, so the caller's T must suit the mapping
     * type's value type; null means no entry matched.
     */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        StringBuilder infoJilu=new StringBuilder();
        if (this.isautocheck) {
            infoJilu.append(info);
        }
        //预加载核算维度映射
        Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_asstdimmaptype", asstDimMapID, taskContext.getBookInfo().getAcctOrgId());
        AsstDimMapType asstDimMap = BaseDataLoader.loadAsstdimmaptype(taskContext.getBuildVchContext(), qFilterId);
        //组装要素-实体-字段映射关系
        //核算维度类型启用的字段映射
        List<AccountMapTypeFieldMapEntry> fieldmapentry = asstDimMap.fieldMapEntrys;
        //key:核算维度类型字段实体id    ；value:字段名
        Map<String, String> fieldKeyMap = new HashMap<>(fieldmapentry.size());
        //key:字段名    value：实体id
        Map<String, String> entityFieldMap = new HashMap<>(fieldmapentry.size());
        Map<String, Long> assistIdMap = new HashMap<>(5);
        // For each field mapping, the first factor source whose factor key equals the mapping's
        // entity ID links that field. Data type "0" maps the field to that entity. Any other data
        // type maps it to the assistant data detail entity and parses the entity ID as a long
        // category ID, so a non-numeric ID throws NumberFormatException. Mappings with no matching
        // factor are left out of both maps.
        for (AccountMapTypeFieldMapEntry fieldMap : fieldmapentry) {
            String entityid = fieldMap.getEntityid();
            for (VchTplAsstDimFactorSource source : assSourceList) {
                if (entityid.equals(source.getFactorKey())) {
                    fieldKeyMap.put(entityid, fieldMap.getFieldkey());
                    //字段对应实体
                    if ("0".equals(source.getDataType())) {
                        entityFieldMap.put(fieldMap.getFieldkey(), entityid);
                        break;
                    }
                    //辅助资料，记录辅助资料类别id
                    entityFieldMap.put(fieldMap.getFieldkey(), "bos_assistantdata_detail");
                    assistIdMap.put(fieldMap.getFieldkey(), Long.parseLong(entityid));
                    break;
                }
            }
        }
        if (this.isautocheck) {
            infoJilu.append("	 | 		");
            infoJilu.append("prepare mappingid：");
            infoJilu.append(asstDimMapID);
            infoJilu.append("\n");
            infoJilu.append("	 | 		");
            infoJilu.append("query permission mappingid：");
            infoJilu.append(asstDimMap.getId());
            infoJilu.append("\n");
            infoJilu.append("	 | 		");
            infoJilu.append(String.format(ResManager.loadKDString("核算维度映射关系：fieldKey：%1$s；---entityFieldMap：%2$s。","AsstMapDataGetHandle_1","fi-ai-mservice"),fieldKeyMap,entityFieldMap)).append("\n");
        }

        Map<String, Object> fieldKeyValue = new HashMap<>(asstFactorHandles.size());//key:核算维度类型字段名；value:字段值
        Map<String, Object> fieldKeyIdValue = new HashMap<>(asstFactorHandles.size());//key:核算维度类型字段名；value:字段id值
        for (Map.Entry<String, AbstractGetValueHandle<?>> factorEntrySet : asstFactorHandles.entrySet()) {
            String factorKey = factorEntrySet.getKey();
            AbstractGetValueHandle<?> handle = factorEntrySet.getValue();
            //取值来源获取到的值
            Object factorValue = handle.GetVchFldValue(fldProperties, sourceRow, extRow);
            // A factor with no linked mapping field gets a null field key, and its values are
            // stored under the null key.
            String fieldKey = fieldKeyMap.get(factorKey);
            //临时保存要素字段对应的id
            fieldKeyIdValue.put(fieldKey, factorValue);
            //匹配核算维度字段中实体的id值
            factorValue = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), factorValue, entityFieldMap.get(fieldKey), taskContext.getBookInfo().getAcctOrgId(), assistIdMap.get(fieldKey));
            // A failed master-ID lookup becomes 0L, so fieldKeyValue holds no nulls, while
            // fieldKeyIdValue keeps the raw values, null included.
            if (null == factorValue) {
                factorValue = 0L;
            }
            fieldKeyValue.put(fieldKey, factorValue);
        }
        if (this.isautocheck) {
            infoJilu.append("	 | 		");
            infoJilu.append("toGet-assist-Prop:-----fieldKeyMap:");
            infoJilu.append(fieldKeyMap);
            infoJilu.append(";   fieldKeyValue:");
            infoJilu.append(fieldKeyValue);
            infoJilu.append("\n");
            infoJilu.append("	 | 		");
            infoJilu.append(";   fieldKeyIdValue:");
            infoJilu.append(fieldKeyIdValue);
            infoJilu.append("\n");
            infoJilu.append("	 | 		");
            infoJilu.append("start to matching data !\n");
            info=infoJilu.toString();
        }
        //核算维度映射值（启用的要素字段）
        List<AsstDimMapTypeEntry> entryentity = asstDimMap.entrys;
        // The raw-value pass against each entry's ID data runs first. The master-ID pass against
        // the entry's map data runs only if the first pass finds nothing, or if a matched entry
        // yields null.
        T assData = matchAsstData(entryentity, fieldKeyIdValue, asstDimMap.getAsstactType(), true);
        if (assData != null) {
            return assData;
        }
        return matchAsstData(entryentity, fieldKeyValue, asstDimMap.getAsstactType(), false);
    }

    /**
     * Entries are tried in list order and the first match wins. Within an entry, a pair is skipped
     * when either the entry side or the factor side is null, and the first unequal pair rejects
     * the entry. An entry matches only if at least one pair was compared and every compared pair
     * was equal; if every pair is skipped, it does not match. Comparison uses equals, so a Long
     * and an Integer of equal value differ.
     */
    private T matchAsstData(List<AsstDimMapTypeEntry> entryentity, Map<String, Object> fieldKeyValue, AsstactType asstacttype, boolean byIdData) {
        T assData;
        for (AsstDimMapTypeEntry entry : entryentity) {
            boolean match = false;
            Map<String, Object> mapData = byIdData ? entry.getMapIdData() : entry.getMapData();
            for (Map.Entry<String, Object> fieldEntrySet : fieldKeyValue.entrySet()) {
                String fieldKey = fieldEntrySet.getKey();
                Object factorDataPk = mapData.get(fieldKey);
                Object fieldValue = fieldEntrySet.getValue();
                if (factorDataPk == null || fieldValue == null) {
                    continue;
                }
                match = fieldValue.equals(factorDataPk);
                if (!match) {
                    break;
                }
            }
            //所有要素字段都匹配，说明映射上
            if (match) {
                //核算维度类型字段类型：核算项目、辅助资料、文本
                String valuetype = asstacttype.getValueType();
                assData = null;
                // Value type "1" returns the entry's asstid, "2" its asstdataid and "3" its text.
                // Any other type returns null even though the entry matched, and the search stops
                // there.
                if ("1".equals(valuetype)) {
                    assData = (T) entry.getAsstid();
                } else if ("2".equals(valuetype)) {
                    assData = (T) entry.getAsstdataid();
                } else if ("3".equals(valuetype)) {
                    assData = (T) entry.getText();
                }
                if (this.isautocheck) {
                    StringBuilder infoJilu=new StringBuilder();
                    infoJilu.append(info);
                    infoJilu.append("\n");
                    infoJilu.append("	 | 		");
                    infoJilu.append("the result is: ");
                    infoJilu.append(valuetype);
                    infoJilu.append("\n");
                    infoJilu.append("	 | 		");
                    infoJilu.append(assData);
                    info=infoJilu.toString();
                }
                return assData;
            }
        }
        return null;
    }

    private void preCompile () {
        Compile();
    }
    /**
     * Forwards the row only to factor handlers that are FormulaGetHandle instances; all others are
     * skipped.
     */
    public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        for (AbstractGetValueHandle<?> factorHandle : asstFactorHandles.values()) {
            if (factorHandle instanceof FormulaGetHandle) {
                ((FormulaGetHandle) factorHandle).matchFunction(fldProperties, sourceRow);
            }
        }
    }
    public String getInfo() {
        return info;
    }

    

}
