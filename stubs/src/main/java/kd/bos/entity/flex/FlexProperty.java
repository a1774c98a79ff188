// Stand-in for the platform class: the definition of one flex field (its value source entity and org function).
package kd.bos.entity.flex;

public class FlexProperty {

    private String flexField;
    private String valueSource;
    private String valueType;
    private Long orgFunc;
    private String orgFuncNumber;

    public FlexProperty(String flexField, String valueSource, String valueType, Long orgFunc, String orgFuncNumber) {
        this.flexField = flexField;
        this.valueSource = valueSource;
        this.valueType = valueType;
        this.orgFunc = orgFunc;
        this.orgFuncNumber = orgFuncNumber;
    }

    public String getFlexField() {
        return flexField;
    }

    public String getValueSource() {
        return valueSource;
    }

    public String getValueType() {
        return valueType;
    }

    public Long getOrgFunc() {
        return orgFunc;
    }

    public Object getOrgFuncNumber() {
        return orgFuncNumber;
    }
}
