/*
 * Converts loosely typed values to BigDecimal or Long. The one-argument forms turn null into zero
 * and parse other values from their text. The two-argument getLong returns a default instead of
 * failing.
 */
package kd.fi.v2.fah.converters.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取值转换；空值转为 0
 */
public class ObjectConverterFactory {

    public static BigDecimal getBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Any other value is parsed from its text; text that is not a number, such as "abc",
        // throws NumberFormatException.
        return null == value ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public static Long getLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Numbers are cut to a long, so 2.9 gives 2, while the text "2.9" throws
        // NumberFormatException.
        return null == value ? 0L : Long.parseLong(value.toString());
    }

    /**
     * A number, the text of one, or a base data object (its id) as a long; anything else gives the
     * default.
     */
    public static Long getLong(Object value, Long defaultValue) {
        if (value instanceof DynamicObject) {
            // The object's primary key value replaces it, and is then handled as a number or as
            // text.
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
