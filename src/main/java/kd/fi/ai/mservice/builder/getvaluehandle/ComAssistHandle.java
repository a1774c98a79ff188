/*
 * Builds one ComAssistCompiler for each common dimension item, and for each row asks each
 * compiler's item handle for its value. The linked map keeps the items' order in both the
 * compilers and the result.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.compiler.ComAssistCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * The common dimensions of a template entry; the value is each item's value on the row.
 */
public class ComAssistHandle extends AbstractGetValueHandle<Map<CommonAssistItem, Object>> {

    private final List<CommonAssistItem> items;
    /**
     * Keyed by item, so an item equal to an earlier one replaces its compiler and the result has
     * one entry per distinct item.
     */
    private final Map<CommonAssistItem, ComAssistCompiler> comAssistCompilers = new LinkedHashMap<>();

    public ComAssistHandle(ISingleTaskContext taskContext, List<CommonAssistItem> items) {
        super(taskContext);
        this.items = items;
        Compile();
    }

    @Override
    public void Compile() {
        items.forEach(item -> comAssistCompilers.put(item, new ComAssistCompiler(taskContext, item)));
    }

    public Map<CommonAssistItem, ComAssistCompiler> getComAssistCompilers() {
        return comAssistCompilers;
    }

    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        // Collected in item order and not deduplicated.
        comAssistCompilers.values().forEach(c -> vars.addAll(c.getGetItemHandle().getVars()));
        return vars;
    }

    @Override
    public Map<CommonAssistItem, Object> GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Map<CommonAssistItem, Object> values = new LinkedHashMap<>();
        // A new map on each row; a null value is still kept as an entry for its item.
        comAssistCompilers.forEach((item, c) -> values.put(item, c.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow)));
        return values;
    }
}
