/*
 * Rule group chosen by dispatch, holding its own id, the dispatch it belongs to and the event
 * generation rules to run.
 */
package kd.fi.v2.fah.models.event.dispatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 事件生成规则组：分流命中后要执行的事件生成规则
 */
public class EventGenRuleGrp implements Serializable {

    private final Long id;
    private final Long dispatchId;
    /**
     * ArrayList, so rule ids keep the order they were added and a duplicate is kept twice.
     */
    private final Collection<Long> targetEvtGenRules = new ArrayList<>();

    public EventGenRuleGrp(Long id, Long dispatchId) {
        this.id = id;
        this.dispatchId = dispatchId;
    }

    public Long getId() {
        return id;
    }

    public Long getDispatchId() {
        return dispatchId;
    }

    public Collection<Long> getTargetEvtGenRules() {
        return targetEvtGenRules;
    }
}
