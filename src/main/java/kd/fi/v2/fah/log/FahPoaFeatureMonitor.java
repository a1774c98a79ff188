/*
 * Writes one info line per feature call, with feature code, bill type, data count, cost in
 * milliseconds and the extra variables.
 */
package kd.fi.v2.fah.log;

import java.util.Map;

import kd.bos.logging.Log;

/**
 * 功能调用的监控日志：功能编码、数据量、耗时、单据类型与附加变量
 */
public class FahPoaFeatureMonitor {

    public static void output(Log log, String featureCode, int dataCount, long cost, String billType, Map<String, String> varMap) {
        // String.format prints a null varMap or billType as "null".
        log.info(String.format("feature %s, billType: %s, dataCount: %d, cost: %d ms, %s", featureCode, billType, dataCount, cost, varMap));
    }
}
