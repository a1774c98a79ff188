package kd.fi.ai;

/**
 * A common dimension of a template entry: the entity of its values ("2": the assistant data of
 * that group) and the formula that gives the value on the source row.
 */
public class CommonAssistItem {

    private String valuesource;
    private String valuesourcetype;
    private String formula;

    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    public String getValuesourcetype() {
        return valuesourcetype;
    }

    public void setValuesourcetype(String valuesourcetype) {
        this.valuesourcetype = valuesourcetype;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
