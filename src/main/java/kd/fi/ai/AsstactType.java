/*
 * Describes one assist dimension type as plain fields: its id and name, value source and value
 * type, a linked type id, and a precision and display format. Nothing is derived or checked here.
 */
package kd.fi.ai;

/**
 * An assist dimension type (bd_asstacttype, or ai_asstacttype for business dimensions).
 */
public class AsstactType {

    private Long id;
    private String name;
    private String flexField;
    /**
     * Held as a String, unlike the Long ids beside it.
     */
    private String valuesourceID;
    private String valueType;
    private Long assistanttypeID;
    /**
     * As a primitive int, percision reads 0 when never set, whereas the boxed ids and the strings
     * read null.
     */
    private int percision;
    private String showformat;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getValuesourceID() {
        return valuesourceID;
    }

    public void setValuesourceID(String valuesourceID) {
        this.valuesourceID = valuesourceID;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public Long getAssistanttypeID() {
        return assistanttypeID;
    }

    public void setAssistanttypeID(Long assistanttypeID) {
        this.assistanttypeID = assistanttypeID;
    }

    public int getPercision() {
        return percision;
    }

    public void setPercision(int percision) {
        this.percision = percision;
    }

    /**
     * Stored and returned as given; no formatting is applied here.
     */
    public String getShowformat() {
        return showformat;
    }

    public void setShowformat(String showformat) {
        this.showformat = showformat;
    }
}
