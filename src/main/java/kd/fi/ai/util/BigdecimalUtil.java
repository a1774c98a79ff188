/*
 * One numeric comparison helper.
 */
package kd.fi.ai.util;

import java.math.BigDecimal;

public class BigdecimalUtil {

    /**
     * 数值相等（不比较精度）
     */
    public static boolean isEquals(BigDecimal a, BigDecimal b) {
        // compareTo ignores scale, so 1.0 and 1.00 match; a null a throws.
        return a.compareTo(b) == 0;
    }
}
