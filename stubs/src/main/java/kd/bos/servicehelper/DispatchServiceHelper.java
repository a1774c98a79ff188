// Stand-in for the platform class: kd.bos.servicehelper.DispatchServiceHelper
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

/**
 * Calls a service of another app. No other app's service is deployed beside this module: a call
 * fails, naming the service.
 */
public class DispatchServiceHelper {

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        throw new KDBizException("The service " + cloudId + "." + appId + "." + serviceName + "." + methodName + " is not available.");
    }
}
