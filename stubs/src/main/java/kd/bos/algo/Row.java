// Stand-in for the platform interface: one row of a data set; the getters convert the stored value.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    default Long getLong(String field) {
        Object v = get(field);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    default Integer getInteger(String field) {
        Object v = get(field);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }
}
