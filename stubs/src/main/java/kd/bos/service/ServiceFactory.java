// Stand-in for the platform class: finds the implementation of a platform service interface.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.impl.CodeRuleServiceImpl;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) new CodeRuleServiceImpl();
        }
        throw new IllegalArgumentException("No service for " + type.getName());
    }
}
