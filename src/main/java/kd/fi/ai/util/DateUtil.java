/*
 * Truncates a Date to local midnight, keeping null as null.
 */
package kd.fi.ai.util;

import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    /**
     * 去掉时分秒
     */
    public static Date dateTruncate_YYYY_MM_DD(Date date) {
        if (null == date) {
            return null;
        }
        // The JVM default zone decides where the day boundary falls.
        ZoneId zone = ZoneId.systemDefault();
        // For example, 14:30 on a day becomes 00:00 of that same day.
        return Date.from(date.toInstant().atZone(zone).toLocalDate().atStartOfDay(zone).toInstant());
    }
}
