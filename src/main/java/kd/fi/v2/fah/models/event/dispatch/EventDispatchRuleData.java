/*
 * Immutable rule data matched during dispatch: its effective and expiry dates, whether to generate
 * events, and the rule group to run.
 */
package kd.fi.v2.fah.models.event.dispatch;

import java.io.Serializable;
import java.util.Date;

/**
 * 分流规则数据：生效、失效日期，是否生成事件，命中的规则组
 */
public class EventDispatchRuleData implements Serializable {

    /**
     * The Date objects are stored as passed, not copied, so a caller that mutates one also changes
     * this rule data.
     */
    private final Date effectDate;
    private final Date expireDate;
    private final String needGenEvt;
    private final EventGenRuleGrp eventGenRuleGrp;

    public EventDispatchRuleData(Date effectDate, Date expireDate, String needGenEvt, EventGenRuleGrp eventGenRuleGrp) {
        this.effectDate = effectDate;
        this.expireDate = expireDate;
        this.needGenEvt = needGenEvt;
        this.eventGenRuleGrp = eventGenRuleGrp;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public String getNeedGenEvt() {
        return needGenEvt;
    }

    public EventGenRuleGrp getEventGenRuleGrp() {
        return eventGenRuleGrp;
    }
}
