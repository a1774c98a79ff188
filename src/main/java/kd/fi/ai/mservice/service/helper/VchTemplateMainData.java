/*
 * Pairs one voucher template with a set of matching source bill ids; the id, event class and
 * filter getters read the template on every call, while the id set is held here and can be swapped
 * out.
 */
package kd.fi.ai.mservice.service.helper;

import java.util.HashSet;
import java.util.Set;

import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplExpression;

/**
 * A template with the bills found to meet its condition.
 */
public class VchTemplateMainData {

    private final VCHTemplate vchTemplate;
    /**
     * Starts empty; the setter swaps the whole set.
     */
    private Set<Long> matchSourcebillid = new HashSet<>();

    public VchTemplateMainData(VCHTemplate vchTemplate) {
        this.vchTemplate = vchTemplate;
    }

    public VCHTemplate getVchTemplate() {
        return vchTemplate;
    }

    public Long getTemId() {
        return Long.valueOf(vchTemplate.getId());
    }

    public long getEventClassId() {
        return vchTemplate.getEventClassId();
    }

    public VchTplExpression getFilterExpress() {
        return vchTemplate.getFilterSet();
    }

    public Set<Long> getMatchSourcebillid() {
        return matchSourcebillid;
    }

    public void setMatchSourcebillid(Set<Long> matchSourcebillid) {
        this.matchSourcebillid = matchSourcebillid;
    }
}
