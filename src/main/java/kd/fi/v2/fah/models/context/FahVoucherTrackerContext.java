/*
 * Per-request record, kept during merging, of which XLA ids fed each voucher and which XLA entry
 * ids fed each voucher entry, plus voucher ids that may need no push and merge-rule-to-voucher
 * lists. Callers fill it through the put methods or by mutating the returned maps directly.
 */
package kd.fi.v2.fah.models.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 合并时记下的凭证与XLA、凭证分录与XLA分录的对应，及可能不需推送的凭证
 */
public class FahVoucherTrackerContext {

    private final Long requestId;
    /**
     * Insertion-ordered by voucher id; each voucher holds a set, so adding the same XLA id twice
     * keeps it once.
     */
    private final Map<Long, Set<Long>> voucherIdAndXlaIdMap = new LinkedHashMap<>();
    /**
     * Plain HashMap, so unlike the voucher map, the iteration order of entry ids is not defined.
     */
    private final Map<Long, Set<Long>> vchEntryIDAndXlaEntryIdMap = new HashMap<>();
    /**
     * A list, so a voucher id added twice appears twice.
     */
    private final List<Long> notPushVoucherIds = new ArrayList<>();
    private final Map<Long, List<Long>> mergeIdAndVoucherIdMap = new HashMap<>();

    public FahVoucherTrackerContext(Long requestId) {
        this.requestId = requestId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public Map<Long, Set<Long>> getVoucherIdAndXlaIdMap() {
        return voucherIdAndXlaIdMap;
    }

    public void putVoucherIdAndXlaIdMap(Long voucherId, Long xlaId) {
        voucherIdAndXlaIdMap.computeIfAbsent(voucherId, k -> new HashSet<>()).add(xlaId);
    }

    public Map<Long, Set<Long>> getVchEntryIDAndXlaEntryIdMap() {
        return vchEntryIDAndXlaEntryIdMap;
    }

    public void putVchEntryIDAndXlaEntryIdMap(Long vchEntryId, Long xlaEntryId) {
        vchEntryIDAndXlaEntryIdMap.computeIfAbsent(vchEntryId, k -> new HashSet<>()).add(xlaEntryId);
    }

    public void putNotPushVoucherIds_maybe(Long voucherId) {
        notPushVoucherIds.add(voucherId);
    }

    public List<Long> getNotPushVoucherIds_maybe() {
        return notPushVoucherIds;
    }

    /**
     * 合并规则 -> 需再次合并的凭证
     */
    public Map<Long, List<Long>> getMergeIdAndVoucherIdMap() {
        // Returned live and empty at start; callers both fill and read it.
        return mergeIdAndVoucherIdMap;
    }
}
