/*
 * Measures elapsed time per thread: each cost() call returns the milliseconds since that thread's
 * previous call.
 */
package kd.fi.v2.fah.utils;

/**
 * 计时：当前线程自上次取耗时以来的毫秒数
 */
public class DateValueUtils {

    private static final ThreadLocal<Long> START = ThreadLocal.withInitial(System::currentTimeMillis);

    public static long cost() {
        long now = System.currentTimeMillis();
        long cost = now - START.get();
        // Resetting the start makes each result a lap since the last call, not a running total.
        START.set(now);
        return cost;
    }
}
