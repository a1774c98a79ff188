package kd.fi.ai.mservice.builder.buildresult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.ai.DapTracker;

/**
 * The vouchers of a task's book gathered for saving: new and earlier business vouchers, the GL
 * vouchers by group key, and which business voucher went into which GL voucher.
 */
public class BookTasksResult {

    private final Map<String, BizVoucher> newBizVouchers = new HashMap<>();
    private final Map<Object, BizVoucher> histBizVouchers = new HashMap<>();
    private final Map<GLVoucherGroupKey, GLVoucher> glVouchers = new HashMap<>();
    private final Set<Long> delBizVoucherIds = new HashSet<>();
    private final Map<Long, DapTracker> dapTrackers = new HashMap<>();
    private final Map<Object, List<Long>> secondBillId = new HashMap<>();
    private final Map<String, Map<String, Object>> customKey = new HashMap<>();
    /**
     * The temporary id of a business voucher to the temporary id of the GL voucher it went into.
     */
    private final Map<String, String> bizGroupToGlMap = new HashMap<>();
    /**
     * The temporary id of a GL voucher to that of the GL voucher it was merged into.
     */
    private final Map<String, String> glGroupToGlMap = new HashMap<>();

    public Map<String, BizVoucher> getNewBizVouchers() {
        return newBizVouchers;
    }

    public Map<Object, BizVoucher> getHistBizVouchers() {
        return histBizVouchers;
    }

    public Map<GLVoucherGroupKey, GLVoucher> getGlVouchers() {
        return glVouchers;
    }

    public Set<Long> getDelBizVoucherIds() {
        return delBizVoucherIds;
    }

    public Map<Long, DapTracker> getDapTrackers() {
        return dapTrackers;
    }

    public Map<Object, List<Long>> getSecondBillId() {
        return secondBillId;
    }

    public Map<String, Map<String, Object>> getCustomKey() {
        return customKey;
    }

    public Map<String, String> getBizGroupToGlMap() {
        return bizGroupToGlMap;
    }

    public Map<String, String> getGlGroupToGlMap() {
        return glGroupToGlMap;
    }
}
