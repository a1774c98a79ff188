/*
 * Collects what one dispatch of a rule group matched. The dispatch, group, bill type, rule ids and
 * source entry are fixed at construction. Bill ids, entry ids and the bill-to-entries map are
 * filled by callers through the getters, which return the live collections.
 */
package kd.fi.v2.fah.event;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个规则组的分流结果：命中的单据与分录
 */
public class EventDispatchResult {

    private final Long dispatchId;
    private final Long grpId;
    private final String billType;
    private final Collection<Long> genRuleIds;
    private final String sourceEntry;
    /**
     * LinkedHashSet drops duplicate ids and keeps the order in which each id was first added.
     */
    private final Set<Long> billIds = new LinkedHashSet<>();
    private final Set<Long> billEntryIds = new LinkedHashSet<>();
    /**
     * A plain HashMap, so its iteration order does not follow the insertion order kept by billIds.
     */
    private final Map<Long, List<Long>> billEntryIdMap = new HashMap<>();

    public EventDispatchResult(Long dispatchId, Long grpId, String billType, Collection<Long> genRuleIds, String sourceEntry) {
        this.dispatchId = dispatchId;
        this.grpId = grpId;
        this.billType = billType;
        this.genRuleIds = genRuleIds;
        this.sourceEntry = sourceEntry;
    }

    public Long getDispatchId() {
        return dispatchId;
    }

    public String getBillType() {
        return billType;
    }

    public Collection<Long> getGenRuleIds() {
        return genRuleIds;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public Set<Long> getBillEntryIds() {
        return billEntryIds;
    }

    public Map<Long, List<Long>> getBillEntryIdMap() {
        return billEntryIdMap;
    }
}
