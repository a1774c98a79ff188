/*
 * Carries the measure unit setting as plain data with no defaults, so a new instance has every
 * field null, including the source type that picks between the constant and the field.
 */
package kd.fi.ai;

/**
 * How a template entry gets its measure unit: "fix" a constant, "bill" a source field.
 */
public class VchTplMeasureUnit {

    private String sourcetype;
    private String sourcefield;
    /**
     * Boxed, so an unset constant reads as null rather than 0.
     */
    private Long constid;
    private String description;

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public String getSourcefield() {
        return sourcefield;
    }

    public void setSourcefield(String sourcefield) {
        this.sourcefield = sourcefield;
    }

    public Long getConstid() {
        return constid;
    }

    public void setConstid(Long constid) {
        this.constid = constid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
