/*
 * Builds business dimension data for a set of event ids by handing the call and the shared
 * operation result to BuildEventBizDataServiceImpl3, then logs how many milliseconds the delegated
 * call took.
 */
package kd.fi.v2.fah.event.mservice.service;

import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BuildEventBizDataService {

    private static final Log logger = LogFactory.getLog(BuildEventBizDataService.class);

    /**
     * The caller's result object is passed by reference to each delegate created in
     * buildEventBizDimData.
     */
    private final OperationResult opResult;

    public BuildEventBizDataService(OperationResult opResult) {
        this.opResult = opResult;
    }

    public void buildEventBizDimData(Set<Long> eventIds) {
        long startTime = System.currentTimeMillis();
        new BuildEventBizDataServiceImpl3(opResult).buildEventBizDimData(eventIds);

        long endTime = System.currentTimeMillis();
        logger.info("buildEventData_cost_bizData: " + (endTime - startTime) + " ms;");
    }

}
