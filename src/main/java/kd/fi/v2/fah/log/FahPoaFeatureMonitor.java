package kd.fi.v2.fah.log;

import java.util.Map;

import kd.bos.logging.Log;

/**
 * Writes the performance figures of a feature to the log.
 */
public class FahPoaFeatureMonitor {

    public static void output(Log log, String feature, int dataCount, long cost, String billType, Map<String, String> vars) {
        log.info(String.format("--POA--%s: billType=%s, dataCount=%s, cost=%sms, %s", feature, billType, dataCount, cost, vars));
    }
}
