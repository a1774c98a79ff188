package kd.fi.v2.fah.converters.common;

import java.math.BigDecimal;

/**
 * 取值转换；空值转为 0
 */
public class ObjectConverterFactory {

    public static BigDecimal getBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return null == value ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public static Long getLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return null == value ? 0L : Long.parseLong(value.toString());
    }
}
