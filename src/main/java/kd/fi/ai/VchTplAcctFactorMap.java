package kd.fi.ai;

/**
 * A factor of an account mapping: the entity of its values (an assistant data group id when
 * numeric), and the source field or the formula that gives its value on the row.
 */
public class VchTplAcctFactorMap {

    private String factor;
    private String sourceField;
    private String expression;

    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
