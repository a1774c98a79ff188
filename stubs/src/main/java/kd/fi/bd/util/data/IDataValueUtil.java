// Stand-in for the finance base data class: converts parameter values.
package kd.fi.bd.util.data;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class IDataValueUtil {

    /**
     * A date written yyyy-MM-dd (a time after it is ignored).
     */
    public static Date getDate(String value) {
        return Date.from(LocalDate.parse(value.trim().substring(0, 10)).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * true for Boolean true, "true" or "1".
     */
    public static boolean getBoolean(Object value) {
        return null != value && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
