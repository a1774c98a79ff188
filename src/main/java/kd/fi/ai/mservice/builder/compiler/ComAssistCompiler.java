package kd.fi.ai.mservice.builder.compiler;

import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;

/**
 * Compiles a common dimension of a template entry into the handle of its value formula.
 */
public class ComAssistCompiler {

    private final AbstractGetValueHandle<Object> getItemHandle;

    public ComAssistCompiler(ISingleTaskContext taskContext, CommonAssistItem item) {
        this.getItemHandle = new FormulaGetHandle<>(taskContext, item.getFormula(), null);
    }

    public AbstractGetValueHandle<Object> getGetItemHandle() {
        return getItemHandle;
    }
}
