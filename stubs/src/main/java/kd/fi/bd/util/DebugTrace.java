// Stand-in for the fi-bd module class: debug tracing, on when the system property fi.debug.trace is true.
package kd.fi.bd.util;

public class DebugTrace {

    public static boolean enable() {
        return Boolean.getBoolean("fi.debug.trace");
    }
}
