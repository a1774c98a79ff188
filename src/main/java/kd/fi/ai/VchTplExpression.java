package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;

/**
 * A condition of a template on the source bill: a formula, and a condition set with it (both
 * formulas on the bill's fields); the bill meets it when both hold.
 */
public class VchTplExpression {

    private String expression;
    private String filterCondition;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * The whole condition as one formula; null when neither part is set.
     */
    public String buildFullFormula(MainEntityType entityType) {
        List<String> parts = new ArrayList<>(2);
        for (String part : new String[]{filterCondition, expression}) {
            if (StringUtils.isNotBlank(part)) {
                parts.add("(" + part + ")");
            }
        }
        return parts.isEmpty() ? null : String.join(" && ", parts);
    }
}
