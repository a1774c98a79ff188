package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.function.Function;

/**
 * The value of a formula on a source row, e.g. "entryentity.amount * rate" or
 * "billtype.number == 'A' ? 1 : 2". Its variables are source bill fields. A call of a function that is
 * computed in batches (a batch function, or one of the task's function library) is not run by the
 * formula: matchBatchFunction registers the call with the task, and the value computed for it is
 * read back.
 */
public class FormulaMode<T> implements IGetValueMode<T> {

    private static final JexlEngine ENGINE = new JexlBuilder().strict(false).safe(true).create();
    private static final Map<String, JexlScript> PARSED = new ConcurrentHashMap<>();
    /** A function call whose arguments hold no parentheses. */
    private static final Pattern CALL = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*\\(([^()]*)\\)");

    protected ISingleTaskContext taskContext;
    protected String formula;
    private final JexlScript script;
    private final List<IVariableMode> vars = new ArrayList<>();
    /** The batch calls of the formula, by the variable that stands for each in the script. */
    private final Map<String, Object[]> calls = new LinkedHashMap<>();

    public FormulaMode(ISingleTaskContext taskContext, String formula) {
        this.taskContext = taskContext;
        this.formula = formula;
        StringBuffer text = new StringBuffer();
        Matcher m = CALL.matcher(formula);
        while (m.find()) {
            String name = m.group(1);
            boolean batch = Function.getBatchFunctionHandler(name) != null;
            if (batch || taskContext.getFuncLib().contains(name)) {
                String var = "_call" + calls.size();
                JexlScript[] args = m.group(2).trim().isEmpty() ? new JexlScript[0]
                        : Arrays.stream(m.group(2).split(",")).map(FormulaMode::parse).toArray(JexlScript[]::new);
                calls.put(var, new Object[]{name, args, batch});
                m.appendReplacement(text, var);
            }
        }
        m.appendTail(text);
        boolean cache = taskContext.getBuildVchContext() == null || taskContext.getBuildVchContext().isCacheParseFormula();
        this.script = cache ? PARSED.computeIfAbsent(text.toString(), FormulaMode::parse) : parse(text.toString());
        HashSet<String> names = new HashSet<>();
        for (JexlScript s : scripts()) {
            for (List<String> path : s.getVariables()) {
                String var = String.join(".", path);
                if (!var.startsWith("_call") && names.add(var)) {
                    vars.add(new SourceBillFieldMode(taskContext, var));
                }
            }
        }
    }

    private static JexlScript parse(String text) {
        return ENGINE.createScript(text);
    }

    private List<JexlScript> scripts() {
        List<JexlScript> all = new ArrayList<>();
        all.add(script);
        calls.values().forEach(c -> all.addAll(Arrays.asList((JexlScript[]) c[1])));
        return all;
    }

    /**
     * The value of a variable on the row; a field of a custom entity row is read from extRow.
     */
    static Object getVarValue(Map<String, DynamicProperty> fldProperties, String var, DynamicObject row, DynamicObject extRow) {
        DynamicProperty property = fldProperties.get(var);
        if (property == null) {
            return null;
        }
        boolean inRow = row.getDataEntityType().getProperty(property.getName()) != null;
        return inRow || extRow == null ? property.getValueFast(row) : property.getValueFast(extRow);
    }

    private MapContext context(Map<String, DynamicProperty> fldProperties, DynamicObject row, DynamicObject extRow) {
        MapContext context = new MapContext();
        for (IVariableMode var : vars) {
            context.set(var.getVar(), getVarValue(fldProperties, var.getVar(), row, extRow));
        }
        return context;
    }

    private Object callKey(Object[] call, MapContext context) {
        JexlScript[] argScripts = (JexlScript[]) call[1];
        Object[] args = new Object[argScripts.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = argScripts[i].execute(context);
        }
        return (Boolean) call[2] ? new Function((String) call[0], Arrays.asList(args)) : new BatchFuncRunParam((String) call[0], args);
    }

    /**
     * Registers the formula's batch calls on this row with the task, to be computed before the
     * values are read.
     */
    public void matchBatchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject row) {
        MapContext context = context(fldProperties, row, null);
        for (Object[] call : calls.values()) {
            Object key = callKey(call, context);
            if (key instanceof Function) {
                taskContext.addBatchFunVars(Collections.singleton((Function) key));
            } else {
                taskContext.addBosBatchFunVars(Collections.singleton((BatchFuncRunParam) key));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, DynamicObject extRow) {
        MapContext context = context(fldProperties, row, extRow);
        for (Map.Entry<String, Object[]> call : calls.entrySet()) {
            Object key = callKey(call.getValue(), context);
            context.set(call.getKey(), key instanceof Function ? taskContext.getBatchFunValues().get(key)
                    : taskContext.getBosBatchFunValues().get(key));
        }
        return (T) script.execute(context);
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    public String getFormula() {
        return formula;
    }
}
