/*
 * Builds the business-dimension values of a voucher row as a BizAssitEntry holding one BizAssit
 * per dimension. Compile, run from the constructor, makes one AcctItemCompiler per item class in
 * the template's business-dimension settings and collects their selected fields as the handler's
 * variables. GetVchFldValue evaluates each compiler's item handler against the row and skips
 * dimensions whose source fields are flagged as not needed for the current amount entity. It
 * formats each remaining value by the dimension type's value type. Values that cannot be used
 * become empty strings and raise warning reports.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AsstactType;
import kd.fi.ai.BizAssit;
import kd.fi.ai.BizAssitEntry;
import kd.fi.ai.DataType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplBizAssists;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class BizAssistGetHandle extends AbstractGetValueHandle<BizAssitEntry> {

    private List<IVariableMode> vars = new ArrayList<IVariableMode>();

    // 业务维度
    private Map<String, AcctItemCompiler> acctItemCompilers = new HashMap<String, AcctItemCompiler>();

    /**
     * Prefix of the task's need-value flag keys; set it before GetVchFldValue so the keys match.
     */
    private String amountEntity = "";
    
    private VchTplBizAssists vchTplBizAssists;

    public String getAmountEntity() {
        return amountEntity;
    }

    public void setAmountEntity(String amountEntity) {
        this.amountEntity = amountEntity;
    }

    public Map<String, AcctItemCompiler> getAcctItemCompilers() {
        return acctItemCompilers;
    }

    /**
     * The template settings are stored before preCompile because Compile reads them.
     */
    public BizAssistGetHandle(ISingleTaskContext taskContext, VchTplBizAssists vchTplBizAssists) {
        super(taskContext);
        this.vchTplBizAssists = vchTplBizAssists;
        preCompile();
    }

    /**
     * Compilers are keyed by item class, so a repeated class replaces the earlier compiler while
     * its fields are still added to vars. Each compiler gets its own empty factor source list. Its
     * selected fields are read only after Compolier has run.
     */
    @Override
    public void Compile() {
        List<AbstractVchTplItemMap> itemList = vchTplBizAssists.getItemClassMaps();
        for (AbstractVchTplItemMap itemMap : itemList) {
            List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<VchTplAsstDimFactorSource>();
            AcctItemCompiler itemComplier = new AcctItemCompiler(taskContext, itemMap, assSourceList,true);
            acctItemCompilers.put(itemMap.getItemClass(), itemComplier);
            itemComplier.Compolier();
            vars.addAll(itemComplier.getSelectedFields().values());
        }
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public BizAssitEntry GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
                                        DynamicObject extRow) {
        BizAssitEntry bizAssitEntry = new BizAssitEntry();
        // The bill id read here identifies the row in warning reports.
        long billid=sourceRow.getLong("id");
        for (Map.Entry<String, AcctItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
            BizAssit bizAssit = new BizAssit();
            String itemKey = itemEntrySet.getKey();
            AcctItemCompiler itemComp = itemEntrySet.getValue();
            Collection<IVariableMode> vars = itemComp.getSelectedFields().values();
            boolean isNeedGetValue = getIsNeedGetValue(vars, amountEntity);
            if(!isNeedGetValue) {//不需要取值的业务维度不返回
                continue;
            }
            // The item key is parsed as a long, so every item class must be numeric.
            AsstactType asstacttype = BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
            Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            String flexField = itemComp.getFlexName();
            bizAssit.setAsstype(flexField);
            String value = acctItem != null ? acctItem.toString() : "";
            // Base-data and assistant types need a Long id; anything else, null included, is
            // reported and left blank.
            if (DataType.BASEDATA.getValue().equals(asstacttype.getValueType())
                    || DataType.ASSISTANT.getValue().equals(asstacttype.getValueType())) {
                if(!(acctItem instanceof Long)){
                    writeReport(billid,itemKey,acctItem);
                    value="";
                }
            } else if(DataType.NUMERICAL.getValue().equals(asstacttype.getValueType())){
                int percision = asstacttype.getPercision();
                //金额
                try {
                    if(acctItem != null)
                    {
                        // A non-negative precision rounds half up and prints without an exponent;
                        // for example, 1.235 at precision 2 gives 1.24.
                        if(percision >= 0){
                            value = ((BigDecimal) acctItem).setScale(percision, BigDecimal.ROUND_HALF_UP).toPlainString();
                            // The plain form has no exponent at any precision, e.g. a zero at
                            // precision 10 gives "0.0000000000".
                        } else {
                            // With a negative precision the toString text is kept, except that a
                            // zero at scale ten, printed as 0E-10, is rewritten with ten decimal
                            // places. A value that is not a BigDecimal fails the cast here and is
                            // reported by the catch.
                            acctItem = (BigDecimal) acctItem;
                            if ("0E-10".equals(value)) {
                                value = "0.0000000000";
                            }
                        }
                    }
                    else
                    {
                        // A missing numeric value is reported and left blank.
                        writeReport(billid, itemKey, acctItem);
                        value = "";
                    }
                } catch (Throwable e) {
                    writeReport(billid,itemKey,acctItem);
                    value="";
                }
            } else if(DataType.DATE.getValue().equals(asstacttype.getValueType())){
                // Show format "1" prints year, month and day; any other format prints year and
                // month only. Values that are not Dates are reported and left blank.
                String format = "1".equals(asstacttype.getShowformat()) ? "yyyy-MM-dd" : "yyyy-MM";
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                if(acctItem instanceof Date){
                    value = dateFormat.format(acctItem);
                }else {
                    writeReport(billid, itemKey, acctItem);
                    value = "";
                }
            } else {
                // For other value types, a zero printed as 0E-10 becomes 0.
                if ("0E-10".equals(value)) {
                    value = "0";
                }
            }
            bizAssit.setAssval(value);
            bizAssitEntry.getBizAssits().add(bizAssit);
        }
        return bizAssitEntry;
    }

    /**
     * vars中的源单字段是否都需要取值，有一个不需要则返回false
     * @param vars 取值变量
     * @param amountEntity 金额所在实体
     * @return 是否需要取值
     */
    private boolean getIsNeedGetValue(Collection<IVariableMode> vars,String amountEntity) {
        boolean result = true;
        Map<String, Boolean> isNeedGetValueByBizasst = taskContext.getIsNeedGetValueByBizasst();
        for (IVariableMode var : vars) {
            if(var instanceof SourceBillFieldMode) {
                // The key joins the amount entity, the field's entity extend name and its full
                // property name with dashes, for example e-x-f.g. Only source-bill fields are
                // checked, so a var list without any returns true.
                String key = amountEntity+"-"+((EntityType)((SourceBillFieldMode) var).getSourceField().getParent()).getExtendName()+"-"+((SourceBillFieldMode)var).getFullPropName();
                // A key absent from the map gives null, and unboxing it throws
                // NullPointerException.
                result = isNeedGetValueByBizasst.get(key);
                if(!result) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Adds a warning-level AcctItem report for the bill. The message supplier looks up the
     * dimension type's name through a per-thread cache under asstacttype_name and loads it by id
     * on first use. Each name is therefore fetched at most once per thread and key.
     */
    private void writeReport(long billid, String itemKey, Object acctItem) {
        taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
                taskContext.getSourceBill(), billid, "",
                taskContext.getTemplate()==null ? null:taskContext.getTemplate().getId(),
                VoucherCheckItem.AcctItem, VoucherErrLevel.Warning, () -> {
            Map<String, String> assTypeNames = ThreadCache.get("asstacttype_name",
                    () -> new HashMap<>(4));
            String value = assTypeNames.computeIfAbsent(itemKey,
                    k -> BusinessDataServiceHelper
                            .loadSingleFromCache(Long.valueOf(k), "ai_asstacttype", "id,name").getString("name"));
            return String.format(ResManager.loadKDString("获取ID为“%1$s”的业务维度“%2$s”出错，请检查标准事件配置。","BizAssistGetHandle_0","fi-ai-mservice"), acctItem, value);
        }, taskContext.getBuildType(),
        		taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
    }

    private void preCompile() {
        Compile();
    }

}
