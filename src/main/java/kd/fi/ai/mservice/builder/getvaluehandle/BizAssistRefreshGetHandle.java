/*
 * Builds one BizAssit per business dimension into a BizAssitEntry for a row, for refresh use.
 * Compile, run from the constructor, creates one AcctItemCompiler per item class and gathers their
 * selected fields as variables. getDynamicPropertys turns those variables into the property map
 * that GetVchFldValue takes. Every dimension is evaluated, with no need-value filter and no
 * reports; values that cannot be used are left as empty strings.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AsstactType;
import kd.fi.ai.BizAssit;
import kd.fi.ai.BizAssitEntry;
import kd.fi.ai.DataType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplBizAssists;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class BizAssistRefreshGetHandle extends AbstractGetValueHandle<BizAssitEntry> {

    private List<IVariableMode> vars = new ArrayList<IVariableMode>();

    // 业务维度
    private Map<String, AcctItemCompiler> acctItemCompilers = new HashMap<String, AcctItemCompiler>(8);

    private String amountEntity;
    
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
    public BizAssistRefreshGetHandle(ISingleTaskContext taskContext, VchTplBizAssists vchTplBizAssists) {
        super(taskContext);
        this.vchTplBizAssists = vchTplBizAssists;
        preCompile();
    }

    /**
     * A repeated item class replaces the earlier compiler, while its fields are still added to
     * vars.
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

    /**
     * Returns null, so this handler supplies no description text.
     */
    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public BizAssitEntry GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
                                        DynamicObject extRow) {
        BizAssitEntry bizAssitEntry = new BizAssitEntry();
        for (Map.Entry<String, AcctItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
            BizAssit bizAssit = new BizAssit();
            String itemKey = itemEntrySet.getKey();
            AcctItemCompiler itemComp = itemEntrySet.getValue();
            // The dimension type is loaded through a new context whose business-dimension type map
            // starts empty, not through the task's build context. A new context is made for every
            // dimension.
            IBuildVchContext ctx = new BuildVchContext();
            ctx.setAsstBizTypes(new HashMap<>());
            // The item key is parsed as a long, so item classes must be numeric.
            AsstactType asstacttype = BaseDataLoader.loadBizAsstactType(ctx, Long.valueOf(itemKey));
            Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            String flexField = itemComp.getFlexName();
            bizAssit.setAsstype(flexField);
            String value = acctItem != null ? acctItem.toString() : "";
            if (DataType.BASEDATA.getValue().equals(asstacttype.getValueType())
                    || DataType.ASSISTANT.getValue().equals(asstacttype.getValueType())) {
                // Base-data and assistant types keep only Long ids; other values become blank.
                if(!(acctItem instanceof Long)){
                    value="";
                }
            } else if(DataType.NUMERICAL.getValue().equals(asstacttype.getValueType())){
                int percision = asstacttype.getPercision();
                //金额
                try {
                    if(acctItem != null)
                    {
                        if(percision >= 0){
                            // Concatenation uses toString, which can print an exponent. A zero at
                            // precision 10 prints as 0E-10 and is rewritten with ten decimal
                            // places on the next line.
                            value = ((BigDecimal) acctItem).setScale(percision, BigDecimal.ROUND_HALF_UP) + "";
                            if(percision == 10 && "0E-10".equals(value)){
                                value="0.0000000000";
                            }
                        } else {
                            // With a negative precision the unrounded string is kept, apart from
                            // the same zero rewrite.
                            if ("0E-10".equals(value)) {
                                value = "0.0000000000";
                            }
                        }
                    }
                    else
                    {
                        value = "";
                    }
                } catch (Throwable e) {
                    value="";
                }
            } else if(DataType.DATE.getValue().equals(asstacttype.getValueType())){
                // Show format "1" prints year, month and day; other formats print year and month.
                String format = "1".equals(asstacttype.getShowformat()) ? "yyyy-MM-dd" : "yyyy-MM";
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                if(acctItem instanceof Date){
                    value = dateFormat.format(acctItem);
                }else {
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

    private void preCompile() {
        Compile();
    }
    /**
     * Source-bill fields are looked up by full property name but keyed by their variable name.
     * Other modes use the variable name for both, and a later mode with the same key replaces an
     * earlier one.
     */
    public Map<String, DynamicProperty> getDynamicPropertys(DynamicObjectType dType) {
        List<IVariableMode> variableModes = this.getVars();
        Map<String, DynamicProperty> map = new HashMap<>(variableModes.size());
        for (IVariableMode mode : variableModes) {
            if (mode instanceof SourceBillFieldMode) {
                SourceBillFieldMode billFieldMode = (SourceBillFieldMode) mode;
                DynamicProperty property = dType.getProperty(billFieldMode.getFullPropName());
                map.put(billFieldMode.getVar(), property);
            } else {
                String modeVar = mode.getVar();
                DynamicProperty property = dType.getProperty(modeVar);
                map.put(modeVar, property);
            }
        }
        return map;
    }

}
