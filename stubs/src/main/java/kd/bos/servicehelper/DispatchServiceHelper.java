// Stand-in for the platform class: kd.bos.servicehelper.DispatchServiceHelper
package kd.bos.servicehelper;

/**
 * Calls a service of another app. No other app's service is deployed beside this module, so a
 * call finds no data and returns null, which its callers take as "nothing from that app".
 */
public class DispatchServiceHelper {

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return null;
    }
}
