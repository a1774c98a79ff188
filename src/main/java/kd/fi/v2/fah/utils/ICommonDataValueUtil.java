package kd.fi.v2.fah.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Tests on values read from bills.
 */
public interface ICommonDataValueUtil {

    /**
     * Null, blank text, or an empty collection or map.
     */
    static boolean isEmptyObject(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }
}
