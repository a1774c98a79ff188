/*
 * Evaluates a condition formula as a Boolean handle: it replaces the parent's compile so a
 * non-blank formula runs through a ConditionMode, and it reduces every result to true or false.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;

/**
 * Whether a condition holds on a source row; a blank condition gives the default.
 */
public class ConditionGetHandle extends FormulaGetHandle<Boolean> {

    /**
     * The condition as written, before it was expanded into the formula.
     */
    private final String oriExp;

    /**
     * The original expression is taken to be the formula itself.
     */
    public ConditionGetHandle(ISingleTaskContext taskContext, String formula, Boolean defValue) {
        this(taskContext, formula, formula, defValue);
    }

    public ConditionGetHandle(ISingleTaskContext taskContext, String formula, String oriExp, Boolean defValue) {
        super(taskContext, formula, defValue);
        this.oriExp = oriExp;
    }

    /**
     * This runs from the parent constructor before oriExp is set, so it must read only formula,
     * defValue and taskContext.
     */
    @Override
    public void Compile() {
        if (StringUtils.isBlank(formula)) {
            // A blank condition yields defValue; CheckEntryFilterHandle passes TRUE, so an entry
            // with no filter accepts every row.
            valueMode = new ConstMode<>(defValue);
            description = ResManager.loadKDString("(无)", "ConditionGetHandle_0", "fi-ai-mservice");
        } else {
            valueMode = new ConditionMode(taskContext, formula);
            description = String.format(ResManager.loadKDString("条件：“%s”", "ConditionGetHandle_1", "fi-ai-mservice"), formula);
        }
    }

    public String getOriExp() {
        return oriExp;
    }

    @Override
    public Boolean GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // A null result, or a null default on a blank condition, gives false.
        return Boolean.TRUE.equals(super.GetVchFldValue(fldProperties, sourceRow, extRow));
    }
}
