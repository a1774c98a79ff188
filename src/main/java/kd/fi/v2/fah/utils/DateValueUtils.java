package kd.fi.v2.fah.utils;

/**
 * Time measures for the performance log.
 */
public class DateValueUtils {

    private static final ThreadLocal<Long> MARK = ThreadLocal.withInitial(System::currentTimeMillis);

    /**
     * The milliseconds since the last call on this thread, or since its first use.
     */
    public static long cost() {
        long now = System.currentTimeMillis();
        long cost = now - MARK.get();
        MARK.set(now);
        return cost;
    }
}
