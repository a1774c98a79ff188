package kd.fi.ai.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The blocks of accounting events (ai_eventblock): an event waits for the voucher of a source
 * bill or event before its own voucher is built.
 */
public class AiEventUtil {

    /**
     * Block id to blocked event id, for the blocks that wait on the given events.
     */
    public static Map<Long, Long> getEventBlockEventInfo(List<Object> srcEventIds) {
        return srcEventIds.isEmpty() ? new HashMap<>() : queryBlocks(new QFilter("srcbilltype", "=", "ai_event")
                .and(new QFilter("srcbillid", "in", srcEventIds)));
    }

    /**
     * Block id to blocked event id, for the blocks that wait on the given bills, by bill type.
     */
    public static Map<Long, Long> getEventBlockEventInfoV2(Map<String, List<Long>> srcBills) {
        Map<Long, Long> result = new HashMap<>();
        srcBills.forEach((type, ids) -> result.putAll(queryBlocks(new QFilter("srcbilltype", "=", type).and(new QFilter("srcbillid", "in", ids)))));
        return result;
    }

    private static Map<Long, Long> queryBlocks(QFilter filter) {
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ai_eventblock", "id,eventid", filter.toArray())) {
            result.put(row.getLong("id"), row.getLong("eventid"));
        }
        return result;
    }

    public static boolean deleteEventBlock(Set<Long> blockIds) {
        return DeleteServiceHelper.delete("ai_eventblock", new QFilter("id", "in", blockIds).toArray()) > 0;
    }
}
