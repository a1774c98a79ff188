/*
 * Tests whether any object's string form is null or empty, and joins arrays by delegating to the
 * platform StringUtils.
 */
package kd.fi.v2.fah.utils;

public class StringUtils {

    /**
     * null，或其字符串形式为空
     */
    public static boolean isEmpty(Object value) {
        // Only zero length counts as empty; a string of spaces is not empty here.
        return null == value || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String join(Object[] values, String separator) {
        return kd.bos.dataentity.utils.StringUtils.join(values, separator);
    }
}
