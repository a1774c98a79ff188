package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * A value given by a formula on the source row; a blank formula gives the default value.
 */
public class FormulaGetHandle<T> extends AbstractGetValueHandle<T> {

    protected String formula;
    protected T defValue;
    protected IGetValueMode<T> valueMode;

    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defValue) {
        super(taskContext);
        this.formula = formula;
        this.defValue = defValue;
        Compile();
    }

    @Override
    public void Compile() {
        if (StringUtils.isBlank(formula)) {
            valueMode = new ConstMode<>(defValue);
            description = ResManager.loadKDString("(无)", "FormulaGetHandle_0", "fi-ai-mservice");
        } else {
            valueMode = new FormulaMode<>(taskContext, formula);
            description = String.format(ResManager.loadKDString("计算公式的值为：“%s”", "FormulaGetHandle_1", "fi-ai-mservice"), formula);
        }
    }

    public String getFormula() {
        return formula;
    }

    public IGetValueMode<T> getValueMode() {
        return valueMode;
    }

    /**
     * The formula the value is got by, or null when it is a constant.
     */
    public FormulaMode<T> getFormulaMode() {
        return valueMode instanceof FormulaMode ? (FormulaMode<T>) valueMode : null;
    }

    @Override
    public List<IVariableMode> getVars() {
        return valueMode.getVars();
    }

    /**
     * The formula's value on the row, which may be null.
     */
    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return valueMode.GetValue(fldProperties, sourceRow, extRow);
    }

    /**
     * Registers the batch function calls of the formula on this row with the task.
     */
    public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        if (valueMode instanceof FormulaMode) {
            ((FormulaMode<T>) valueMode).matchBatchFunction(fldProperties, sourceRow);
        }
    }
}
