/*
 * Immutable item of a value setting, holding the text that names the field to read.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

/**
 * 取值设置的一项：取值字段
 */
public class DynamicExtractFieldValueSet implements Serializable {

    private final String textValue;

    public DynamicExtractFieldValueSet(String textValue) {
        this.textValue = textValue;
    }

    public String getTextValue() {
        return textValue;
    }
}
