package kd.fi.ai.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;

/**
 * The variables of formulas.
 */
public class FormulaEngineUtil {

    private static final JexlEngine ENGINE = new JexlBuilder().strict(false).safe(true).create();
    private static final Map<String, String[]> VARIABLES = new ConcurrentHashMap<>();

    /**
     * The variables of a formula, a field path like "entryentity.qty" each; kept by the formula's
     * text when cache is on.
     */
    public static String[] extractVariablesFromCache(String formula, boolean cache) {
        return cache ? VARIABLES.computeIfAbsent(formula, FormulaEngineUtil::extractVariables) : extractVariables(formula);
    }

    private static String[] extractVariables(String formula) {
        Set<String> vars = new LinkedHashSet<>();
        for (List<String> path : ENGINE.createScript(formula).getVariables()) {
            vars.add(String.join(".", path));
        }
        return vars.toArray(new String[0]);
    }
}
