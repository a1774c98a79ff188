package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstLongDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstMapDataGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchFlexMappingGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * Compiles one assist dimension of a template item into the handle that gets its value: from the
 * item's dimension mapping, from a value mapping, from its directory, or from its value formula.
 */
public class AcctItemCompiler {

    protected ISingleTaskContext taskContext;
    private final AbstractVchTplItemMap acctItemMap;
    private final List<VchTplAsstDimFactorSource> assSourceList;
    /** A business dimension (ai_asstacttype) rather than an accounting one (bd_asstacttype). */
    private final boolean bizAssist;
    /** The value mapping type of each item class that takes its value from a value mapping. */
    private final Map<String, Long> flexMappingItem;
    private AbstractGetValueHandle<?> getItemHandle;
    private final Map<String, IVariableMode> selectedFields = new HashMap<>();
    private String flexName;
    private String valueType;

    public AcctItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap acctItemMap, List<VchTplAsstDimFactorSource> assSourceList,
            boolean bizAssist) {
        this(taskContext, acctItemMap, assSourceList, bizAssist, null);
    }

    public AcctItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap acctItemMap, List<VchTplAsstDimFactorSource> assSourceList,
            Map<String, Long> flexMappingItem) {
        this(taskContext, acctItemMap, assSourceList, false, flexMappingItem);
    }

    private AcctItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap acctItemMap, List<VchTplAsstDimFactorSource> assSourceList,
            boolean bizAssist, Map<String, Long> flexMappingItem) {
        this.taskContext = taskContext;
        this.acctItemMap = acctItemMap;
        this.assSourceList = assSourceList;
        this.bizAssist = bizAssist;
        this.flexMappingItem = flexMappingItem;
    }

    /**
     * Fails with a DapException when the item's dimension type does not exist.
     */
    public void Compolier() {
        String itemClass = acctItemMap.getItemClass();
        AsstactType asstactType = bizAssist ? BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemClass))
                : BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemClass, () -> String.format(ResManager.loadKDString(
                        "ID为“%1$s”的核算维度不存在，请检查科目或核算维度是否存在修改。", "AcctItemCompiler_0", "fi-ai-mservice"), itemClass));
        if (asstactType == null) {
            throw new DapException(String.format(ResManager.loadKDString("ID为“%1$s”的业务维度不存在。", "AcctItemCompiler_1", "fi-ai-mservice"), itemClass));
        }
        flexName = asstactType.getFlexField();
        valueType = asstactType.getValueType();
        if (acctItemMap.getAsstDimMapID() != 0L) {
            getItemHandle = new AsstMapDataGetHandle<Object>(taskContext, acctItemMap.getAsstDimMapID(), assSourceList);
        } else if (flexMappingItem != null && flexMappingItem.containsKey(itemClass)) {
            getItemHandle = new VchFlexMappingGetHandle(taskContext, flexMappingItem.get(itemClass));
        } else if (StringUtils.isNotEmpty(acctItemMap.getVchTplAgrssName())) {
            getItemHandle = new AsstLongDirectoryGetHandle(taskContext, acctItemMap);
        } else {
            getItemHandle = new FormulaGetHandle<Object>(taskContext, acctItemMap.getValueSource(), null);
        }
        for (IVariableMode var : getItemHandle.getVars()) {
            selectedFields.put(var.getVar(), var);
        }
    }

    public AbstractGetValueHandle<?> getGetItemHandle() {
        return getItemHandle;
    }

    /**
     * The source fields the dimension's value is read from, by variable.
     */
    public Map<String, IVariableMode> getSelectedFields() {
        return selectedFields;
    }

    /**
     * The flex field of the dimension type, under which the value is kept.
     */
    public String getFlexName() {
        return flexName;
    }

    public String getValueType() {
        return valueType;
    }

    public AbstractVchTplItemMap getAcctItemMap() {
        return acctItemMap;
    }
}
