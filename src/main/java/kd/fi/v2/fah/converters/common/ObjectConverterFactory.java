package kd.fi.v2.fah.converters.common;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Converts values read from bills to plain types.
 */
public class ObjectConverterFactory {

    /**
     * A number, the text of one, or a base data object (its id) as a long; anything else gives the
     * default.
     */
    public static Long getLong(Object value, Long defaultValue) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof CharSequence) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
