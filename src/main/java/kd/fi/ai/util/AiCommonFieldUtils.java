package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Related bills of a source bill: their types and the vouchers already built for them.
 */
public class AiCommonFieldUtils {

    /** Cache keys of the bills whose vouchers were saved, and of those whose vouchers wait for the final merge. */
    public static final String has_save_voucher = "has_save_voucher";
    public static final String wait_merge_voucher = "wait_merge_voucher";

    /**
     * The related bill ids grouped by the related bill type that holds them.
     */
    public static Map<String, Set<Long>> multiRelationGroupMap(Map<Object, List<Long>> secondBillId, List<String> billTypes) {
        Set<Long> ids = new HashSet<>();
        secondBillId.values().forEach(ids::addAll);
        Map<String, Set<Long>> result = new HashMap<>();
        if (ids.isEmpty()) {
            return result;
        }
        for (String billType : new HashSet<>(billTypes)) {
            for (Object pk : QueryServiceHelper.queryPrimaryKeys(billType, new QFilter("id", "in", ids).toArray(), null, -1)) {
                result.computeIfAbsent(billType, k -> new HashSet<>()).add(((Number) pk).longValue());
            }
        }
        return result;
    }

    /**
     * Related bill id to the GL vouchers already built for it (ai_daptracker).
     */
    public static Map<Long, List<Long>> getBuildVchIds(String billType, List<Long> billIds) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid",
                new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("sourcebillid", "in", billIds)})) {
            result.computeIfAbsent(row.getLong("sourcebillid"), k -> new ArrayList<>()).add(row.getLong("voucherid"));
        }
        return result;
    }

    /**
     * Source bill id to its locked related bills that still need a voucher in the book type: those
     * without a tracker of one of the related bill types; all of them when check is off.
     */
    public static Map<Long, List<Long>> checkNeedBuildVoucherBillStatus(Map<Long, Set<Long>> lockedIds, List<String> billTypes,
            Long bookTypeId, boolean check) {
        Set<Long> built = new HashSet<>();
        if (check) {
            Set<Long> all = new HashSet<>();
            lockedIds.values().forEach(all::addAll);
            for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "sourcebillid", new QFilter[]{new QFilter("billtype", "in", billTypes),
                    new QFilter("sourcebillid", "in", all), new QFilter("booktype", "=", bookTypeId)})) {
                built.add(row.getLong("sourcebillid"));
            }
        }
        Map<Long, List<Long>> result = new HashMap<>();
        lockedIds.forEach((id, reIds) -> reIds.stream().filter(r -> !built.contains(r))
                .forEach(r -> result.computeIfAbsent(id, k -> new ArrayList<>()).add(r)));
        return result;
    }
}
